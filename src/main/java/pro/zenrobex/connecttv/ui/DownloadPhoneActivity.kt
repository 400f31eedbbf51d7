/*
 * Shows a QR code for the download link held in the string resources, requested from qrBitmap at
 * size 512, so a phone camera can open it.
 */
package pro.zenrobex.connecttv.ui

import android.os.Bundle
import android.widget.ImageView
import pro.zenrobex.connecttv.R

/** A QR of the Android app's download link for the phone, and the site's address. */
class DownloadPhoneActivity : TvBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_phone)
        findViewById<ImageView>(R.id.qr_image).setImageBitmap(qrBitmap(getString(R.string.download_phone_apk_url), 512))
    }
}

/*
 * Renders text as a square ARGB bitmap by asking ZXing for a QR module matrix and painting each
 * set cell black and every other cell white.
 */
package pro.zenrobex.connecttv.ui

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** A black-on-white QR code of [content], [size] pixels square; payment and download screens show it. */
fun qrBitmap(content: String, size: Int): Bitmap {
    val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    // The array is row-major: index `it` maps to column `it % width` and row `it / width`, so with
    // width 200 index 201 is cell (1, 1).
    val px = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
}

/*
 * Shows the user's own promo code with referral figures and lets them share or copy it. The code
 * cached in Session appears at once. The invite call then replaces it unless the server's code is
 * blank, caches it, fills in the invited count and earnings, and sets the rules text when the
 * server sends any. The discount from that call picks the share message, so a share made before
 * the call answers uses the message without a discount.
 */
package pro.zenrobex.connecttv.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Api
import pro.zenrobex.connecttv.data.Session

/** The user's own promo code, referral stats and rules; share the code or copy it. */
class InviteActivity : TvBaseActivity() {
    /**
     * Holds the cached code until the server answers; share and copy always use the latest value.
     */
    private var promo = ""
    private var discountPercent = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)
        val promoView = findViewById<TextView>(R.id.promo)
        promo = Session.getPromo().orEmpty()
        promoView.text = promo
        findViewById<View>(R.id.submit_btn).setOnClickListener { share() }
        findViewById<View>(R.id.apply_btn).setOnClickListener { copy() }
        lifecycleScope.launch {
            try {
                val info = Api.invite()
                // A blank server code keeps the cached one, and only a non-blank result is written
                // back to Session.
                promo = info.promo.ifBlank { promo }
                discountPercent = info.discountPercent
                if (promo.isNotBlank()) Session.setPromo(promo)
                promoView.text = promo
                // Two lines: the invited count, then the earnings through formatAmount, so 1250.0
                // shows as 1250.
                findViewById<TextView>(R.id.stats).text = getString(R.string.invite_stats_invited, info.invited) +
                    "\n" + getString(R.string.invite_stats_earned, formatAmount(info.earned))
                // The layout shows the default rules until the server sends its own.
                if (info.rules.isNotBlank()) {
                    findViewById<TextView>(R.id.referral_rules).text = getString(R.string.invite_referral_rules_dynamic, info.rules)
                }
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.server_connection_error))
            }
        }
    }

    private fun share() {
        val message = if (discountPercent > 0) {
            getString(R.string.invite_share_message_with_discount, promo, discountPercent)
        } else {
            getString(R.string.invite_share_message_no_discount, promo)
        }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message)
        // A TV often has no app that sends text.
        if (send.resolveActivity(packageManager) == null) {
            toast(getString(R.string.invite_share_failed))
            return
        }
        // The chooser asks the user to pick the sending app each time instead of using a saved
        // default.
        startActivity(Intent.createChooser(send, getString(R.string.invite_share_chooser)))
    }

    private fun copy() {
        val clipboard = getSystemService(ClipboardManager::class.java)
        // The clip label is the localized promo title, and the clip content is the bare code.
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.your_promo), promo))
        toast(getString(R.string.copied))
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

/*
 * Redeems a promo code and then leads to Home. Apply sends the trimmed code, stores the expiry and
 * balance from the returned profile, shows the server's message and reveals Continue. The button
 * stays disabled while the call runs and is re-enabled on every outcome. Continue opens Home with
 * the stored expiry, clearing the screens above it, and closes this screen.
 */
package pro.zenrobex.connecttv.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Api
import pro.zenrobex.connecttv.data.Session

/** Applies a promo code; the server's message is shown and the new expiry kept. */
class PromoActivity : TvBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo)
        val code = findViewById<EditText>(R.id.code)
        val applyBtn = findViewById<MaterialButton>(R.id.apply_btn)
        val status = findViewById<TextView>(R.id.status)
        val continueBtn = findViewById<MaterialButton>(R.id.continue_btn)

        applyBtn.setOnClickListener {
            val value = code.text?.toString()?.trim().orEmpty()
            // An empty code is stopped here without a server call.
            if (value.isEmpty()) {
                Toast.makeText(this, R.string.promo_code_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            applyBtn.isEnabled = false
            lifecycleScope.launch {
                try {
                    val r = Api.applyPromo(value)
                    Session.subExpiryMs = r.profile.subExpiryMs
                    Session.setBalance(r.profile.balance)
                    status.text = r.message
                    status.visibility = View.VISIBLE
                    continueBtn.visibility = View.VISIBLE
                    // Continue stays hidden until a code succeeds, then takes focus so the remote
                    // lands on it.
                    continueBtn.requestFocus()
                } catch (e: Exception) {
                    Toast.makeText(
                        this@PromoActivity,
                        e.message ?: getString(R.string.server_connection_error),
                        Toast.LENGTH_LONG
                    ).show()
                } finally {
                    applyBtn.isEnabled = true
                }
            }
        }

        continueBtn.setOnClickListener {
            // Session.subExpiryMs is read at click time, so Home gets the expiry from the latest
            // successful apply.
            startActivity(
                Intent(this, HomeActivity::class.java)
                    .putExtra(HomeActivity.EXTRA_SUB_EXPIRY_MS, Session.subExpiryMs)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            finish()
        }
    }
}

/*
 * Confirms the account's email with a mailed code. A code is requested when the screen first
 * opens, and a restored instance skips that so recreation does not mail another one. Resend asks
 * again and repeats the hint as a toast. Confirm sends the trimmed entry to verifyEmail and closes
 * the screen on success, while Skip closes it after a notice. Every server failure shows the
 * exception's message or a generic connection error.
 */
package pro.zenrobex.connecttv.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Api
import pro.zenrobex.connecttv.data.Session

/** The server mails a code to the account's email; entering it confirms the email. */
class EmailVerifyActivity : TvBaseActivity() {
    /**
     * Bound in onCreate before any click listener can run.
     */
    private lateinit var code: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_verify)
        code = findViewById(R.id.code)
        findViewById<TextView>(R.id.hint).text = getString(R.string.email_verify_hint, Session.getEmail().orEmpty())

        findViewById<View>(R.id.confirm_btn).setOnClickListener { confirm() }
        findViewById<View>(R.id.resend_btn).setOnClickListener { sendCode(true) }
        findViewById<View>(R.id.skip_btn).setOnClickListener {
            toast(getString(R.string.email_verify_skip_toast))
            finish()
        }
        if (savedInstanceState == null) sendCode(false)
    }

    private fun sendCode(resend: Boolean) {
        lifecycleScope.launch {
            try {
                Api.sendEmailCode()
                // Only a manual resend toasts; the first automatic send relies on the hint already
                // on screen.
                if (resend) toast(getString(R.string.email_verify_hint, Session.getEmail().orEmpty()))
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.server_connection_error))
            }
        }
    }

    private fun confirm() {
        val value = code.text?.toString()?.trim().orEmpty()
        lifecycleScope.launch {
            try {
                Api.verifyEmail(value)
                toast(getString(R.string.email_verify_confirmed))
                finish()
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.server_connection_error))
            }
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

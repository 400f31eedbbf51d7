/*
 * Resets a forgotten password across three panels shown one at a time: email, code and new
 * password. Requesting a code sends the email to the server, which replies with the minimum
 * password length, and then moves to the code panel. The code is only kept locally and checked for
 * emptiness. Confirm checks the password locally and then sends the email, code and password
 * together. Back returns to the previous panel or leaves from the first, and each server call goes
 * through call, which shows a spinner and toasts failures.
 */
package pro.zenrobex.connecttv.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Api

/**
 * Password reset in three steps: the email (the server mails a code), the code, the new password
 * twice. Success returns to sign-in.
 */
class PasswordResetActivity : TvBaseActivity() {
    /**
     * The three panels in step order; an index here equals the value of step.
     */
    private lateinit var steps: List<View>
    private var step = 0
    private var email = ""
    private var code = ""
    /**
     * Used until requestCode gets the server's own minimum.
     */
    private var minLength = 6

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset)
        steps = listOf(R.id.step_email, R.id.step_code, R.id.step_password).map { findViewById(it) }

        findViewById<MaterialButton>(R.id.back).setOnClickListener {
            if (step > 0) showStep(step - 1) else finish()
        }
        findViewById<MaterialButton>(R.id.submit_btn).setOnClickListener { requestCode() }
        findViewById<MaterialButton>(R.id.continue_btn).setOnClickListener {
            // The code is stored here without being verified, so a wrong code fails only at the
            // final confirm.
            code = text(R.id.code).trim()
            if (code.isEmpty()) toast(getString(R.string.password_reset_code_hint)) else showStep(2)
        }
        findViewById<MaterialButton>(R.id.confirm_btn).setOnClickListener { confirm() }
    }

    private fun requestCode() {
        email = text(R.id.email).trim()
        if (email.isEmpty()) {
            toast(getString(R.string.password_reset_email_hint))
            return
        }
        call {
            // showStep runs only if the request succeeded, because an exception skips the rest of
            // the block and lands in call's catch.
            minLength = Api.requestPasswordReset(email)
            toast(getString(R.string.password_reset_code_sent))
            showStep(1)
        }
    }

    private fun confirm() {
        val pass = text(R.id.password)
        when {
            pass.isEmpty() -> toast(getString(R.string.password_reset_new_hint))
            // With the default of 6, "abc12" (five characters) is rejected, and the minimum is
            // given in the message.
            pass.length < minLength -> toast(getString(R.string.password_reset_too_short, minLength))
            // The confirmation field is compared untrimmed, like the password itself.
            pass != text(R.id.password_confirm) -> toast(getString(R.string.password_reset_mismatch))
            else -> call {
                Api.confirmPasswordReset(email, code, pass)
                toast(getString(R.string.password_reset_done))
                finish()
            }
        }
    }

    /** Runs a server call with the spinner shown; its error is toasted. */
    private fun call(block: suspend () -> Unit) {
        val loading = findViewById<View>(R.id.loading)
        loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                block()
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.server_connection_error))
            } finally {
                // The spinner hides whether the block succeeds or fails.
                loading.visibility = View.GONE
            }
        }
    }

    private fun showStep(n: Int) {
        step = n
        // Every other panel is GONE, so only panel n takes up space and can take focus.
        steps.forEachIndexed { i, v -> v.visibility = if (i == n) View.VISIBLE else View.GONE }
    }

    private fun text(id: Int) = findViewById<TextInputEditText>(id).text?.toString().orEmpty()

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}

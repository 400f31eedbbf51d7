/*
 * Shows the signed-in account's email and whether it is verified, links to email verification, and
 * saves a phone number with a dialling prefix taken from a fixed list. Each onResume calls load,
 * which fetches the account through Api.me and fills the views. savePhone strips separators,
 * checks the digits locally, then posts them with the chosen prefix. Both network calls run in
 * lifecycleScope and report any failure as a toast.
 */
package pro.zenrobex.connecttv.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Api
import pro.zenrobex.connecttv.databinding.ActivitySettingsBinding

/** The account's email and its status, email verification, and a phone with its country code. */
class SettingsActivity : TvBaseActivity() {
    private lateinit var b: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.countryInput.setAdapter(ArrayAdapter(this, R.layout.item_dropdown_menu, COUNTRY_CODES))
        // The first prefix is preselected, and load may replace it with the account's own country
        // code.
        b.countryInput.setText(COUNTRY_CODES[0], false)
        // A D-pad click on the field opens the list as a touch would.
        b.countryInput.setOnClickListener { b.countryInput.showDropDown() }
        b.verifyEmailBtn.setOnClickListener { startActivity(Intent(this, EmailVerifyActivity::class.java)) }
        b.savePhoneBtn.setOnClickListener { savePhone() }
        b.backBtn.setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on return, so a verification done meanwhile shows.
        load()
    }

    private fun load() {
        b.loading.visibility = View.VISIBLE
        // The finally block hides the spinner whether the fetch succeeds or throws, and
        // lifecycleScope ties the coroutine to the activity's lifetime.
        lifecycleScope.launch {
            try {
                val me = Api.me()
                b.emailValue.text = getString(R.string.settings_email, me.email)
                b.emailStatus.setText(if (me.emailVerified) R.string.settings_email_verified else R.string.settings_email_unverified)
                b.verifyEmailBtn.visibility = if (me.emailVerified) View.GONE else View.VISIBLE
                // The account's phone is filled in only while the field is empty, so a reload on
                // resume does not overwrite a number the user has started typing.
                if (b.phoneInput.text.isNullOrEmpty()) {
                    // A blank country code from the server keeps the current selection, which
                    // starts as the first list entry.
                    if (me.countryCode.isNotBlank()) b.countryInput.setText(me.countryCode, false)
                    b.phoneInput.setText(me.phone)
                }
            } catch (e: Exception) {
                // If the exception carries no message, a generic connection error is shown
                // instead.
                toast(e.message ?: getString(R.string.server_connection_error))
            } finally {
                b.loading.visibility = View.GONE
            }
        }
    }

    private fun savePhone() {
        val code = b.countryInput.text.toString().trim()
        // Spaces, parentheses and hyphens are removed before the check, so "555 123 456" becomes
        // "555123456".
        val phone = b.phoneInput.text.toString().replace(SEPARATORS, "")
        // The whole string must be 6 to 15 digits. For example, "12-34" becomes "1234", which has
        // four digits, so it is refused here and nothing is sent.
        if (!PHONE.matches(phone)) {
            toast(getString(R.string.settings_phone_invalid))
            return
        }
        // The button is disabled until the request ends either way, so while a save is in flight
        // further clicks do nothing.
        b.savePhoneBtn.isEnabled = false
        lifecycleScope.launch {
            try {
                Api.savePhone(code, phone)
                toast(getString(R.string.settings_phone_saved))
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.server_connection_error))
            } finally {
                b.savePhoneBtn.isEnabled = true
            }
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        private val COUNTRY_CODES = listOf("+7", "+996", "+998", "+992", "+374", "+995", "+375")
        private val PHONE = Regex("""\d{6,15}""")
        private val SEPARATORS = Regex("""[\s()-]""")
    }
}

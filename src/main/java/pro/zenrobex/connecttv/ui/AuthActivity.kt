/*
 * Signs a user in or registers them on one form that toggles between the two modes, then opens
 * payment for a chosen plan or the home screen. The starting mode comes from the login-mode extra
 * and otherwise from whether a plan extra arrived. On submit, the form calls the login or register
 * Api call inside lifecycleScope, and setLoading locks the button until the call ends. Support
 * links load in the background and replace the defaults only with nonblank values. The support
 * dialog turns each link into a web URL, and for Telegram it tries a tg: deep link before falling
 * back to a browser.
 */
package pro.zenrobex.connecttv.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Api
import pro.zenrobex.connecttv.databinding.ActivityAuthBinding

class AuthActivity : TvBaseActivity() {
    private lateinit var b: ActivityAuthBinding
    /**
     * When non-null after a successful auth, goNext sends the user to PaymentActivity with this
     * plan instead of home.
     */
    private var selectedPlan: String? = null
    private var loginMode = true
    /**
     * Both URLs keep their defaults until loadSupportLinks succeeds, so the dialog works even
     * while the fetch is pending or after it fails.
     */
    private var supportSiteUrl: String = DEFAULT_SUPPORT_SITE_URL
    private var supportTelegramUrl: String = DEFAULT_SUPPORT_TELEGRAM_URL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(b.root)

        selectedPlan = intent.getStringExtra(EXTRA_PLAN)
        // For example, a launch with a plan and no mode extra starts in login mode, and a launch
        // with neither extra starts in registration.
        loginMode = intent.getBooleanExtra(EXTRA_MODE_LOGIN, selectedPlan != null)

        // Runs before any input so the title, buttons and forgot link match the starting mode.
        applyModeUi()

        b.submit.setOnClickListener { submit() }
        b.switchBtn.setOnClickListener {
            loginMode = !loginMode
            applyModeUi()
        }
        b.forgotBtn.setOnClickListener {
            startActivity(Intent(this, PasswordResetActivity::class.java))
        }
        b.supportBtn.setOnClickListener { showSupportDialog() }
        b.back.setOnClickListener { finish() }
        b.languageBtn.setOnClickListener { LanguageManager.showPicker(this) }
        // onResume repeats this, so the button refreshes after the user returns from a language
        // change.
        updateLanguageButton()
        loadSupportLinks()
    }

    override fun onResume() {
        super.onResume()
        updateLanguageButton()
    }

    private fun loadSupportLinks() {
        lifecycleScope.launch {
            // A thrown error or null result ends the coroutine and leaves the default links in
            // place.
            val links = runCatching { Api.supportLinks() }.getOrNull() ?: return@launch
            supportSiteUrl = links.siteUrl.ifBlank { DEFAULT_SUPPORT_SITE_URL }
            supportTelegramUrl = links.telegramUrl.ifBlank { DEFAULT_SUPPORT_TELEGRAM_URL }
        }
    }

    private fun submit() {
        // The email is trimmed but the password is not, so spaces typed in the password are kept.
        val email = b.email.text?.toString()?.trim().orEmpty()
        val pass = b.password.text?.toString().orEmpty()
        if (email.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "Заполните email и пароль", Toast.LENGTH_SHORT).show()
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            try {
                // Only a normal return counts as success; any exception jumps to the catch branch,
                // which shows its message and keeps the form open.
                if (loginMode) Api.login(email, pass) else Api.register(email, pass)
                setLoading(false)
                goNext()
            } catch (e: Exception) {
                setLoading(false)
                Toast.makeText(this@AuthActivity, e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun applyModeUi() {
        if (loginMode) {
            b.title.setText(R.string.login_to_use)
            b.submit.setText(R.string.login)
            b.switchBtn.setText(R.string.register)
            b.forgotBtn.visibility = View.VISIBLE
        } else {
            b.title.setText(R.string.register_to_use)
            b.submit.setText(R.string.register)
            b.switchBtn.setText(R.string.have_account)
            b.forgotBtn.visibility = View.GONE
        }
    }

    private fun goNext() {
        // With a plan set, payment opens with renew set to false; otherwise home opens.
        val intent = if (selectedPlan != null) {
            Intent(this, PaymentActivity::class.java)
                .putExtra(EXTRA_PLAN, selectedPlan)
                .putExtra("renew", false)
        } else {
            Intent(this, HomeActivity::class.java)
        }
        // finish removes this form so Back cannot return to it, and CLEAR_TOP clears any
        // activities above an existing instance of the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    private fun setLoading(v: Boolean) {
        b.loading.visibility = if (v) View.VISIBLE else View.GONE
        // Disabling submit while a request runs stops a second tap from starting a duplicate call.
        b.submit.isEnabled = !v
    }

    private fun showSupportDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_support_options, null)
        val telegramBtn = view.findViewById<MaterialButton>(R.id.support_telegram_btn)
        val siteBtn = view.findViewById<MaterialButton>(R.id.support_site_btn)
        val closeBtn = view.findViewById<MaterialButton>(R.id.support_close_btn)

        val dialog = MaterialAlertDialogBuilder(
            this,
            R.style.ThemeOverlay_ConnectVPN_AlertDialog
        )
            .setView(view)
            .create()

        // Each link button starts its intent first and then closes the dialog.
        telegramBtn.setOnClickListener {
            openTelegramSupport()
            dialog.dismiss()
        }
        siteBtn.setOnClickListener {
            openSiteSupport()
            dialog.dismiss()
        }
        closeBtn.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    private fun openTelegramSupport() {
        val normalized = normalizeWebUrl(supportTelegramUrl, DEFAULT_SUPPORT_TELEGRAM_URL)
        val username = extractTelegramUsername(normalized)
        if (!username.isNullOrBlank()) {
            val tgUri = "tg://resolve?domain=$username"
            // The official Telegram app is tried first, then any app that handles tg:, and then
            // the web URL.
            val tgIntent = Intent(Intent.ACTION_VIEW, Uri.parse(tgUri)).setPackage("org.telegram.messenger")
            if (tgIntent.resolveActivity(packageManager) != null) {
                startActivity(tgIntent)
                return
            }
            val tgAnyIntent = Intent(Intent.ACTION_VIEW, Uri.parse(tgUri))
            if (tgAnyIntent.resolveActivity(packageManager) != null) {
                startActivity(tgAnyIntent)
                return
            }
        }
        // This is reached when there is no username (such as an invite link or another host) or
        // when no app claims the tg: URI.
        openExternal(normalized)
    }

    private fun openSiteSupport() {
        val normalized = normalizeWebUrl(supportSiteUrl, DEFAULT_SUPPORT_SITE_URL)
        openExternal(normalized)
    }

    private fun openExternal(url: String) {
        // resolveActivity guards startActivity, so a device without a matching app shows a toast
        // instead of throwing.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(this, getString(R.string.support_open_failed), Toast.LENGTH_LONG).show()
        }
    }

    private fun normalizeWebUrl(raw: String, fallback: String): String {
        val v = raw.trim().ifBlank { fallback }
        val withHost = if (v.startsWith("@")) "https://t.me/${v.removePrefix("@")}" else v
        return if (withHost.startsWith("http://", ignoreCase = true) || withHost.startsWith("https://", ignoreCase = true)) {
            withHost
        } else {
            "https://$withHost"
        }
    }

    private fun extractTelegramUsername(url: String): String? {
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase() ?: return null
        if (!host.contains("t.me") && !host.contains("telegram.me")) return null
        val segment = uri.pathSegments.firstOrNull()?.trim().orEmpty().removePrefix("@")
        if (segment.isBlank()) return null
        // Invite and private channel links carry no username
        if (segment.equals("joinchat", ignoreCase = true) || segment.equals("c", ignoreCase = true)) return null
        return segment
    }

    private fun updateLanguageButton() {
        LanguageManager.applyToButton(b.languageBtn)
    }

    companion object {
        /**
         * This key is read here and also passed on to PaymentActivity as its plan extra.
         */
        const val EXTRA_PLAN = "plan"
        const val EXTRA_MODE_LOGIN = "login_mode"
        private const val DEFAULT_SUPPORT_SITE_URL = "https://helpdesk.example"
        private const val DEFAULT_SUPPORT_TELEGRAM_URL = "t.me/HelpdeskExample"
    }
}

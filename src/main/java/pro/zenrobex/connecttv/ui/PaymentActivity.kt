/*
 * Starts a purchase for the plan in the extras and waits until it is paid. The purchase call
 * either reports the plan paid, which goes straight to onPaid, or returns a result that is stored
 * and shown as a QR code and waiting panel. From then on a loop checks the payment every five
 * seconds while the screen is started, and Check now checks on demand. Both stop once done is set.
 * onPaid refreshes the profile, opens Home with the screens above it cleared and closes this
 * screen, while a failed purchase call toasts and closes.
 */
package pro.zenrobex.connecttv.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Api
import pro.zenrobex.connecttv.data.PurchaseResult
import pro.zenrobex.connecttv.data.Session

/**
 * Buys the plan from the extras `plan`, `renew`, `use_balance`. Paid at once -> Home; otherwise
 * shows the payment QR and waits, checking the status every few seconds and on request.
 */
class PaymentActivity : TvBaseActivity() {
    private lateinit var loading: View
    private lateinit var qrImage: ImageView
    private lateinit var qrHint: View
    private lateinit var waitingPanel: View
    /**
     * Null until the server answers with an unpaid purchase; check and openPaymentUrl do nothing
     * while it is null.
     */
    private var purchase: PurchaseResult? = null
    /**
     * Set by the first onPaid, so a manual check and a periodic check that both see the payment
     * open Home only once.
     */
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        loading = findViewById(R.id.loading)
        qrImage = findViewById(R.id.qr_image)
        qrHint = findViewById(R.id.qr_hint)
        waitingPanel = findViewById(R.id.waiting_panel)

        val plan = intent.getStringExtra("plan")
        // Without a plan there is nothing to buy, so the screen closes before any listener or call
        // is set up.
        if (plan == null) {
            finish()
            return
        }
        findViewById<TextView>(R.id.title).text = PlanUi.title(this, plan)
        findViewById<MaterialButton>(R.id.check_now_btn).setOnClickListener {
            lifecycleScope.launch { check(manual = true) }
        }
        findViewById<MaterialButton>(R.id.reopen_payment_btn).setOnClickListener { openPaymentUrl() }

        lifecycleScope.launch {
            try {
                // renew and use_balance default to false when the caller leaves them out.
                val result = Api.purchase(plan, intent.getBooleanExtra("renew", false), intent.getBooleanExtra("use_balance", false))
                if (result.paid) {
                    onPaid()
                } else {
                    purchase = result
                    showWaiting(result)
                }
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.server_connection_error))
                finish()
            }
        }
        // Periodic status check while the screen is visible.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the loop when the screen stops and restarts it on return,
            // so the first check after resuming comes five seconds later.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    delay(5000L)
                    // Until the purchase result arrives, the loop only waits.
                    if (purchase != null) check(manual = false)
                }
            }
        }
    }

    private fun showWaiting(p: PurchaseResult) {
        loading.visibility = View.GONE
        // The QR content takes priority over the payment URL; with neither, the QR and its hint
        // stay hidden.
        val content = p.qrContent ?: p.paymentUrl
        if (content != null) {
            qrImage.setImageBitmap(qrBitmap(content, 512))
            qrImage.visibility = View.VISIBLE
            qrHint.visibility = View.VISIBLE
        }
        findViewById<View>(R.id.reopen_payment_btn).visibility = if (p.paymentUrl != null) View.VISIBLE else View.GONE
        waitingPanel.visibility = View.VISIBLE
        // Focus goes to Check now so a D-pad press acts on it.
        findViewById<View>(R.id.check_now_btn).requestFocus()
    }

    private suspend fun check(manual: Boolean) {
        val p = purchase ?: return
        if (done) return
        try {
            if (Api.paymentPaid(p.paymentId)) onPaid()
        } catch (e: Exception) {
            // Periodic checks stay quiet; a failed manual one is told.
            if (manual) toast(e.message ?: getString(R.string.server_connection_error))
        }
    }

    /** Stores the new expiry and balance from the profile and opens Home with the expiry. */
    private suspend fun onPaid() {
        if (done) return
        done = true
        // CLEAR_TOP closes the screens above an existing Home in the task.
        val home = Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        try {
            val me = Api.me()
            Session.subExpiryMs = me.subExpiryMs
            Session.setBalance(me.balance)
            // Home gets the expiry extra only when the profile came back; otherwise it is left
            // out.
            home.putExtra(HomeActivity.EXTRA_SUB_EXPIRY_MS, me.subExpiryMs)
        } catch (e: Exception) {
            // Paid but the profile did not come: Home fetches the subscription itself.
            toast(e.message ?: getString(R.string.server_connection_error))
        }
        startActivity(home)
        finish()
    }

    private fun openPaymentUrl() {
        val url = purchase?.paymentUrl ?: return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            // When no app can open the link, the toast shows the exception text, or the URL itself
            // if there is none.
            toast(e.message ?: url)
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}

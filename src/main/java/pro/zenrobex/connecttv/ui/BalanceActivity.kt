/*
 * Shows the user's balance with the server's minimum withdrawal and fee, and sends a withdrawal
 * request. The screen first draws the balance cached in Session with a zero minimum and fee. Once
 * withdrawInfo returns, it replaces all three and caches the new balance. The chosen method's
 * index drives both which extra field is visible (card holder, bank or network) and which one
 * submit reads. Each edit of the amount recomputes what is received after the fee, and submit
 * validates locally before a single server call.
 */
package pro.zenrobex.connecttv.ui

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Api
import pro.zenrobex.connecttv.data.ApiException
import pro.zenrobex.connecttv.data.Session

/** Balance and a withdrawal request by card, SBP or crypto, within the server's minimum and fee. */
class BalanceActivity : TvBaseActivity() {
    /**
     * Starts from the cached Session value and is overwritten by every server reply; submit checks
     * the amount against it.
     */
    private var balance = 0.0
    /**
     * Zero until withdrawInfo answers, so until then any positive amount passes the minimum check
     * and the received amount equals the entered one.
     */
    private var minAmount = 0.0
    private var feePercent = 0.0
    /**
     * Server name of the chosen method; its index in METHODS lines up with METHOD_LABELS and
     * DESTINATION_HINTS.
     */
    private var method = METHODS[0]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance)
        balance = Session.getBalance()
        val labels = METHOD_LABELS.map { getString(it) }
        val methodInput = findViewById<MaterialAutoCompleteTextView>(R.id.method_input)
        methodInput.setAdapter(ArrayAdapter(this, R.layout.item_dropdown_menu, labels))
        // Passing false skips filtering, so the dropdown keeps all three labels instead of
        // narrowing to the text just set.
        methodInput.setText(labels[0], false)
        methodInput.setOnItemClickListener { _, _, pos, _ -> selectMethod(pos) }
        // A D-pad click on the field opens the list as a touch would.
        methodInput.setOnClickListener { methodInput.showDropDown() }
        // Applies the first method's hint and field visibility to match the label shown above.
        selectMethod(0)

        findViewById<EditText>(R.id.amount_input).doAfterTextChanged { renderReceive() }
        findViewById<View>(R.id.submit_btn).setOnClickListener { submit() }
        renderRules()
        // The rules were drawn from the cached balance just above and are redrawn here; on failure
        // the cached balance and the zero minimum and fee stay in force.
        lifecycleScope.launch {
            try {
                val info = Api.withdrawInfo()
                balance = info.balance
                minAmount = info.minAmount
                feePercent = info.feePercent
                Session.setBalance(balance)
                renderRules()
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.server_connection_error))
            }
        }
    }

    private fun selectMethod(pos: Int) {
        method = METHODS[pos]
        findViewById<TextInputLayout>(R.id.destination_input_layout).hint = getString(DESTINATION_HINTS[pos])
        show(R.id.cardholder_input_layout, method == "card")
        show(R.id.bank_input_layout, method == "sbp")
        show(R.id.network_input_layout, method == "crypto")
    }

    private fun show(id: Int, visible: Boolean) {
        findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setText(id: Int, text: String) {
        findViewById<TextView>(id).text = text
    }

    private fun renderRules() {
        setText(R.id.balance_value, getString(R.string.withdraw_balance_label, formatAmount(balance)))
        setText(R.id.min_amount, getString(R.string.withdraw_min_amount, formatAmount(minAmount)))
        setText(R.id.fee_text, getString(R.string.withdraw_fee_value, formatAmount(feePercent)))
        renderReceive()
    }

    private fun renderReceive() {
        val amount = amount() ?: 0.0
        // Received amount is the amount minus the fee percent: 1000 at a fee of 2.5 gives 1000 *
        // 0.975 = 975. An empty or unparsable field counts as zero.
        setText(R.id.receive_text, getString(R.string.withdraw_receive_value, formatAmount(amount * (1 - feePercent / 100))))
    }

    private fun input(id: Int) = findViewById<EditText>(id).text.toString().trim()

    /**
     * A comma is accepted as the decimal separator, so "12,5" parses as 12.5; anything else that
     * does not parse yields null.
     */
    private fun amount(): Double? = input(R.id.amount_input).replace(',', '.').toDoubleOrNull()

    private fun submit() {
        val destination = input(R.id.destination_input)
        // Only the chosen method's field is read; the other two go to the server as empty strings.
        val bank = if (method == "sbp") input(R.id.bank_input) else ""
        val cardholder = if (method == "card") input(R.id.cardholder_input) else ""
        val network = if (method == "crypto") input(R.id.network_input) else ""
        val amount = amount()
        // Checks run in order and the first failure wins: required fields, then an amount above
        // zero and at least the minimum, then not above the balance, then for SBP a phone number,
        // then a bank.
        val error = when {
            input(R.id.amount_input).isEmpty() || destination.isEmpty() -> getString(R.string.withdraw_fill_required)
            amount == null || amount <= 0 || amount < minAmount -> getString(R.string.withdraw_amount_invalid)
            amount > balance -> getString(R.string.withdraw_max_amount, formatAmount(balance))
            // Spaces, brackets and hyphens are stripped first, so "+7 (900) 123-45-67" becomes
            // "+79001234567", eleven digits, which matches.
            method == "sbp" && !PHONE.matches(destination.replace(SEPARATORS, "")) ->
                getString(R.string.withdraw_phone_invalid)
            method == "sbp" && bank.isEmpty() -> getString(R.string.withdraw_bank_required)
            else -> null
        }
        // toast returns Unit, so this leaves submit right after showing the error.
        if (error != null) return toast(error)
        val submitBtn = findViewById<View>(R.id.submit_btn)
        // Disabled so repeated clicks cannot send a second request while one is pending; finally
        // re-enables it on every outcome.
        submitBtn.isEnabled = false
        lifecycleScope.launch {
            try {
                // amount cannot be null here because validation stopped the null case. The
                // server's reply becomes the new balance.
                balance = Api.withdraw(amount!!, method, destination, bank, cardholder, network)
                Session.setBalance(balance)
                // Clearing the field also fires doAfterTextChanged, so the received amount drops
                // to zero.
                findViewById<EditText>(R.id.amount_input).setText("")
                renderRules()
                toast(getString(R.string.withdraw_created))
            } catch (e: ApiException) {
                toast(getString(R.string.withdraw_unavailable))
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.server_connection_error))
            } finally {
                submitBtn.isEnabled = true
            }
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        private val METHODS = listOf("card", "sbp", "crypto")
        private val METHOD_LABELS = listOf(R.string.withdraw_method_card, R.string.withdraw_method_sbp, R.string.withdraw_method_crypto)
        private val DESTINATION_HINTS = listOf(
            R.string.withdraw_destination_card_hint,
            R.string.withdraw_destination_sbp_hint,
            R.string.withdraw_destination_crypto_hint,
        )
        // An optional leading plus followed by 10 to 15 digits; matches requires the whole string
        // to fit.
        private val PHONE = Regex("""\+?\d{10,15}""")
        private val SEPARATORS = Regex("""[\s()-]""")
    }
}

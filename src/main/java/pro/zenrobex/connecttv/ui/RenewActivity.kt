/*
 * Shows the user's balance and the list of plans, then opens PaymentActivity for the plan that is
 * tapped. onCreate inflates the binding, picks the title from renewFlow and calls load. load
 * fetches the account and then the plans one after the other, each through retryApi, and hands the
 * plans to renderPlansGrid. That method lays the plans out two per row with planButton. Each
 * button reads renewFlow and the useBalance checkbox only when it is tapped.
 */
package pro.zenrobex.connecttv.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Api
import pro.zenrobex.connecttv.data.Plan
import pro.zenrobex.connecttv.databinding.ActivityRenewBinding

class RenewActivity : TvBaseActivity() {
    companion object {
        const val EXTRA_RENEW_FLOW = "renew_flow"
    }

    /**
     * Set in onCreate before load runs; every other method reads it, so none may run earlier.
     */
    private lateinit var b: ActivityRenewBinding
    private var renewFlow = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityRenewBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Without the extra, the screen stays in renew mode.
        renewFlow = intent.getBooleanExtra(EXTRA_RENEW_FLOW, true)
        b.screenTitle.setText(if (renewFlow) R.string.renew else R.string.buy_subscription)

        b.backBtn.setOnClickListener { finish() }

        load()
    }

    /**
     * The balance request runs first, and if it fails after its retries the plans are never
     * requested. The catch hides the spinner and shows the exception message, or the fallback
     * string when the message is null.
     */
    private fun load() {
        b.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val me = retryApi { Api.me() }
                b.balance.text =
                    getString(R.string.renew_balance_label, fmt(me.balance))

                val p = retryApi { Api.plans() }
                // The spinner stays visible until both calls have succeeded.
                b.loading.visibility = View.GONE
                renderPlansGrid(p.plans)
            } catch (e: Exception) {
                b.loading.visibility = View.GONE
                Toast.makeText(
                    this@RenewActivity,
                    e.message ?: getString(R.string.server_connection_error),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun renderPlansGrid(plans: List<Plan>) {
        // Clearing first keeps a second render from adding the rows again.
        b.plansContainer.removeAllViews()
        val gap = dp(12)
        var index = 0
        // Steps two plans per row: with 5 plans the rows are (0,1), (2,3) and (4).
        while (index < plans.size) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = gap }
            }
            val first = plans[index]
            val second = plans.getOrNull(index + 1)

            if (second != null) {
                // The left button gets half the gap as its end margin and the right one gets half
                // as its start margin, so together they leave the full gap between them. Integer
                // division: at density 1.5 the gap is 18 px and half is 9.
                val half = gap / 2
                row.addView(planButton(first, weight = 1f, marginStart = 0, marginEnd = half))
                row.addView(planButton(second, weight = 1f, marginStart = half, marginEnd = 0))
            } else {
                row.gravity = Gravity.CENTER_HORIZONTAL
                // Out of a weight sum of 1, the plan's 0.5 is half the row.
                row.weightSum = 1f
                // The weight of 0 passed here is overwritten below, which makes the lone button
                // half the row and centred.
                val single = planButton(first, weight = 0f)
                with(single.layoutParams as LinearLayout.LayoutParams) {
                    width = 0
                    weight = 0.5f
                }
                row.addView(single)
            }
            b.plansContainer.addView(row)
            index += 2
        }
    }

    private fun planButton(plan: Plan, weight: Float, marginStart: Int = 0, marginEnd: Int = 0): MaterialButton {
        return MaterialButton(this).apply {
            text = "${PlanUi.title(this@RenewActivity, plan.plan)}\n${PlanUi.priceLabel(plan)}"
            gravity = Gravity.CENTER
            isAllCaps = false
            textSize = 15f
            minHeight = dp(64)
            insetTop = 0
            insetBottom = 0
            strokeWidth = dp(2)
            strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.fuchsia_600))
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            cornerRadius = dp(14)
            // A width of 0 with a weight lets the row share its space between the buttons by
            // weight.
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                weight
            ).also {
                it.marginStart = marginStart
                it.marginEnd = marginEnd
            }
            // Extras are read at tap time, so the checkbox state sent is the current one.
            setOnClickListener {
                startActivity(
                    Intent(this@RenewActivity, PaymentActivity::class.java)
                        .putExtra("plan", plan.plan)
                        .putExtra("renew", renewFlow)
                        .putExtra("use_balance", b.useBalance.isChecked)
                )
            }
        }
    }

    /**
     * Truncates after scaling: 12 at density 2.0 gives 24, and 14 at 1.33 gives 18 (18.62).
     */
    private fun dp(value: Int): Int {
        val d = resources.displayMetrics.density
        return (value * d).toInt()
    }

    /**
     * Whole amounts lose the ".0": 150.0 gives "150", while 150.5 stays "150.5".
     */
    private fun fmt(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

    // Two attempts with a 12 s timeout each; waits 900 ms after the first failure.
    private suspend fun <T> retryApi(block: suspend () -> T): T {
        var last: Exception? = null
        val attempts = 2
        repeat(attempts) { attempt ->
            try {
                // Returning here leaves retryApi on the first success. A timeout throws an
                // Exception subclass, so it is caught and retried like any other failure.
                return withTimeout(12000L) { block() }
            } catch (e: Exception) {
                last = e
                // The wait follows only the first failure, so a second failure falls straight
                // through to the throw.
                if (attempt == 0) delay(900L)
            }
        }
        // Rethrows the last failure, whose message load then shows.
        throw last ?: RuntimeException("network error")
    }
}

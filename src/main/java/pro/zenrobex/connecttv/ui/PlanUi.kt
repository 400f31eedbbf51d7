/*
 * Turns plan data into display text. title maps a plan code to its localized name, and priceLabel
 * joins the formatted price with the rouble sign. The top-level formatAmount is shared by the
 * other screens for balances, fees and prices, and it formats with Locale.US, so fractional
 * amounts always use a dot.
 */
package pro.zenrobex.connecttv.ui

import android.content.Context
import java.util.Locale
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Plan

/** How a plan is shown on the start and renew screens. */
object PlanUi {
    /** The plan's title from its code (`1m`, `3m`, ...); an unknown code is shown as it is. */
    fun title(context: Context, planCode: String): String {
        val res = when (planCode) {
            "1m" -> R.string.plan_1m
            "3m" -> R.string.plan_3m
            "6m" -> R.string.plan_6m
            "12m" -> R.string.plan_12m
            "lifetime" -> R.string.plan_lifetime
            "test_hour" -> R.string.plan_test_hour
            else -> return planCode
        }
        return context.getString(res)
    }

    /**
     * A price of 299.0 reads "299 ₽", and 149.5 reads "149.50 ₽".
     */
    fun priceLabel(plan: Plan): String = formatAmount(plan.price) + " ₽"
}

/** Whole amounts drop the decimal part: 199.0 shows as "199", 99.5 as "99.50". */
fun formatAmount(v: Double): String =
    if (v % 1.0 == 0.0) v.toLong().toString() else String.format(Locale.US, "%.2f", v)

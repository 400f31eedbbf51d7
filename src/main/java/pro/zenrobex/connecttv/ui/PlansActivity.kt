/*
 * The start screen: it lists the server's plans as buttons and offers sign-in, registration and
 * language picking. Plans load once in onCreate. onResume refreshes the language flag and the hint
 * text, because a session or language can change on screens opened from here. A plan button goes
 * to payment when the user is logged in, and otherwise to sign-in with the plan attached.
 */
package pro.zenrobex.connecttv.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Api
import pro.zenrobex.connecttv.data.Plan
import pro.zenrobex.connecttv.data.Session

/**
 * Start screen: the plans, log in / register and the language. A chosen plan leads to sign-in when
 * logged out, to payment when logged in.
 */
class PlansActivity : TvBaseActivity() {
    private lateinit var languageBtn: MaterialButton
    private lateinit var plansContainer: LinearLayout
    private lateinit var loading: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plans)
        languageBtn = findViewById(R.id.language_btn)
        plansContainer = findViewById(R.id.plans_container)
        loading = findViewById(R.id.loading)

        // submit opens AuthActivity with the login flag set; switch_btn opens it without that
        // extra.
        findViewById<MaterialButton>(R.id.submit).setOnClickListener {
            startActivity(Intent(this, AuthActivity::class.java).putExtra(AuthActivity.EXTRA_MODE_LOGIN, true))
        }
        findViewById<MaterialButton>(R.id.switch_btn).setOnClickListener {
            startActivity(Intent(this, AuthActivity::class.java))
        }
        languageBtn.setOnClickListener { LanguageManager.showPicker(this) }
        LanguageManager.applyToButton(languageBtn)
        loadPlans()
    }

    override fun onResume() {
        super.onResume()
        // Repeated here so the flag matches a language changed on another screen.
        LanguageManager.applyToButton(languageBtn)
        // A session may begin or end on the screens above this one.
        val email = Session.getEmail()
        findViewById<TextView>(R.id.start_hint).text = if (Session.isLoggedIn()) {
            getString(R.string.start_screen_hint_logged_in) + "\n" + getString(R.string.logged_in_as, email.orEmpty())
        } else {
            getString(R.string.start_screen_hint)
        }
    }

    private fun loadPlans() {
        loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val plans = Api.plans().plans
                loading.visibility = View.GONE
                // The container is emptied before the buttons are added, in the server's order.
                plansContainer.removeAllViews()
                plans.forEach { plansContainer.addView(planButton(it)) }
                // Focus goes to the first plan so the D-pad starts there; with no plans getChildAt
                // returns null and nothing is focused.
                plansContainer.getChildAt(0)?.requestFocus()
            } catch (e: Exception) {
                loading.visibility = View.GONE
                // This toast always shows the generic connection error, never the exception's
                // text.
                Toast.makeText(this@PlansActivity, R.string.server_connection_error, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun planButton(plan: Plan) = MaterialButton(this).apply {
        text = "${PlanUi.title(this@PlansActivity, plan.plan)}\n${PlanUi.priceLabel(plan)}"
        isAllCaps = false
        // Width 0 with weight 1 splits the row equally among the buttons; the end margin is 8 dp
        // in pixels, 16 px at density 2.0.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also {
            it.marginEnd = (8 * resources.displayMetrics.density).toInt()
        }
        setOnClickListener { choose(plan.plan) }
    }

    private fun choose(plan: String) {
        val intent = if (Session.isLoggedIn()) {
            // renew is false and use_balance is left out, so PaymentActivity treats it as false.
            Intent(this, PaymentActivity::class.java).putExtra("plan", plan).putExtra("renew", false)
        } else {
            Intent(this, AuthActivity::class.java).putExtra(AuthActivity.EXTRA_PLAN, plan)
        }
        startActivity(intent)
    }
}

/*
 * Robolectric tests of the renewal, payment and promo screens against a FakeServer, each starting
 * logged in with token "t" and no other Session state. payment builds PaymentActivity for the 1m
 * plan as a renewal, with or without the balance. paidProfile queues a profile with balance 20 and
 * the fixed expiry. assertHomeWithExpiry checks that a finished payment opened home carrying that
 * expiry, stored the expiry and balance in Session, and finished the payment screen. Tests queue
 * replies, act, and wait with idleUntil for the screen to change.
 */
package pro.zenrobex.connecttv.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pro.zenrobex.connecttv.FakeServer
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Session
import pro.zenrobex.connecttv.idleUntil
import pro.zenrobex.connecttv.qrText

@RunWith(RobolectricTestRunner::class)
class PaymentFlowTest {
    private lateinit var fake: FakeServer
    /**
     * A getter, so every use asks RuntimeEnvironment for the application again instead of keeping
     * one from an earlier test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * A fixed expiry in milliseconds that the fake server reports; the tests check it is passed on
     * unchanged.
     */
    private val expiry = 1_900_000_000_000L

    @Before
    fun setUp() {
        fake = FakeServer().start()
        Session.clear()
        Session.setToken("t")
    }

    @After
    fun tearDown() = fake.stop()

    private fun payment(useBalance: Boolean) = Robolectric.buildActivity(
        PaymentActivity::class.java,
        Intent(ctx, PaymentActivity::class.java).putExtra("plan", "1m").putExtra("renew", true)
            .putExtra("use_balance", useBalance)
    ).setup().get()

    private fun paidProfile() = fake.reply("me", """{"balance":20,"sub_expiry_ms":$expiry}""")

    private fun assertHomeWithExpiry(activity: PaymentActivity) {
        // Waits for the start, because home opens only once the server has answered.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        assertEquals(expiry, next.getLongExtra(HomeActivity.EXTRA_SUB_EXPIRY_MS, -1))
        assertEquals(expiry, Session.subExpiryMs)
        // The 20 comes from paidProfile, and the 0.001 delta absorbs floating-point error.
        assertEquals(20.0, Session.getBalance(), 0.001)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun renewListsPlansInPairsAndOpensPayment() {
        // A balance of 150 is expected in the label as "150", with no decimals.
        fake.reply("me", """{"balance":150}""")
        fake.reply("plans", """{"plans":[{"plan":"1m","price":199},{"plan":"3m","price":499},{"plan":"12m","price":1490}]}""")
        val activity = Robolectric.buildActivity(RenewActivity::class.java).setup().get()
        val container = activity.findViewById<LinearLayout>(R.id.plans_container)
        idleUntil { container.childCount > 0 }

        // Three plans are laid out two per row: row 0 holds 1m and 3m, and row 1 holds 12m alone.
        assertEquals(2, container.childCount)
        assertEquals(2, (container.getChildAt(0) as LinearLayout).childCount)
        assertEquals(1, (container.getChildAt(1) as LinearLayout).childCount)
        assertEquals(ctx.getString(R.string.renew_balance_label, "150"),
            activity.findViewById<android.widget.TextView>(R.id.balance).text.toString())

        // Switching use_balance on before choosing a plan must make the payment intent carry
        // use_balance true.
        activity.findViewById<View>(R.id.use_balance).performClick()
        (container.getChildAt(0) as LinearLayout).getChildAt(1).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, next.component?.className)
        // Row 0, child 1 is the second plan, 3m.
        assertEquals("3m", next.getStringExtra("plan"))
        assertTrue(next.getBooleanExtra("renew", false))
        assertTrue(next.getBooleanExtra("use_balance", false))
    }

    @Test
    fun paymentPaidFromBalanceOpensHome() {
        // A purchase answered paid must lead straight to home with the refreshed profile, and the
        // request body must carry the use_balance flag.
        fake.reply("purchase", """{"paid":true,"method":"balance","payment_id":5}""")
        paidProfile()
        val activity = payment(useBalance = true)
        assertHomeWithExpiry(activity)
        assertTrue(fake.sent("purchase")!!.contains("\"use_balance\":true"))
    }

    @Test
    fun unpaidPaymentShowsQrThenHomeOncePaid() {
        // An unpaid purchase with a QR payload: the waiting panel must appear, and the QR image
        // must encode the qr_content string exactly.
        fake.reply("purchase", """{"paid":false,"method":"card","payment_id":7,"payment_url":"http://127.0.0.1/pay/7",
            "qr_content":"ST00012|Name=ConnectVPN|Sum=19900"}""")
        fake.reply("payment/7", """{"paid":false}""")
        val activity = payment(useBalance = false)
        val panel = activity.findViewById<View>(R.id.waiting_panel)
        idleUntil { panel.visibility == View.VISIBLE }
        assertEquals("ST00012|Name=ConnectVPN|Sum=19900", qrText(activity.findViewById<ImageView>(R.id.qr_image)))

        // A manual check while still unpaid. Once the payment/7 request is seen, ten 20 ms idles
        // give the answer time to be handled, and no activity may start.
        activity.findViewById<View>(R.id.check_now_btn).performClick()
        idleUntil { fake.requests.any { it.first.path == "/app/api/payment/7" } }
        repeat(10) { Thread.sleep(20); shadowOf(android.os.Looper.getMainLooper()).idle() }
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // With the reply switched to paid and the profile queued, the next manual check must lead
        // home with the new expiry.
        fake.reply("payment/7", """{"paid":true}""")
        paidProfile()
        activity.findViewById<View>(R.id.check_now_btn).performClick()
        assertHomeWithExpiry(activity)
    }

    @Test
    fun promoAppliedUpdatesExpiryEmptyAndRefusedAreTold() {
        val activity = Robolectric.buildActivity(PromoActivity::class.java).setup().get()
        val code = activity.findViewById<EditText>(R.id.code)
        val apply = activity.findViewById<View>(R.id.apply_btn)

        // An empty code is refused on the device with a toast and sends no request.
        apply.performClick()
        assertEquals(ctx.getString(R.string.promo_code_required), ShadowToast.getTextOfLatestToast())
        assertTrue(fake.requests.isEmpty())

        // The error text of a 400 answer is toasted as the server sent it.
        fake.reply("promo", """{"error":"Code not found"}""", code = 400)
        code.setText("NOPE")
        apply.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Code not found" }

        // A success carries a message and a profile. The profile's expiry must go into Session,
        // the message into the status view, and the continue button must appear.
        fake.reply("promo", """{"message":"+30 days","profile":{"balance":0,"sub_expiry_ms":$expiry}}""")
        code.setText("GIFT30")
        apply.performClick()
        val continueBtn = activity.findViewById<View>(R.id.continue_btn)
        idleUntil { continueBtn.visibility == View.VISIBLE }
        assertEquals(expiry, Session.subExpiryMs)
        assertEquals("+30 days", activity.findViewById<android.widget.TextView>(R.id.status).text.toString())
        assertTrue(fake.sent("promo")!!.contains("GIFT30"))

        // Continue opens home with the new expiry as an extra.
        continueBtn.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        assertEquals(expiry, next.getLongExtra(HomeActivity.EXTRA_SUB_EXPIRY_MS, -1))
    }
}

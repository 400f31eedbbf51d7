/*
 * Robolectric tests of the splash, plans, login, registration, support and password-reset screens
 * against a FakeServer. Each test queues canned answers by API path with fake.reply, drives an
 * activity by typing and clicking, then reads the next started intent and Session to see where the
 * flow went. setUp clears Session, so every test starts logged out, and sends the splash's update
 * check to the same server. apiCalls then drops those update requests, so a test counts only app
 * API calls. Screens that wait on the server are awaited with idleUntil before asserting.
 */
package pro.zenrobex.connecttv.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pro.zenrobex.connecttv.FakeServer
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Session
import pro.zenrobex.connecttv.idleUntil

@RunWith(RobolectricTestRunner::class)
class LaunchFlowTest {
    private val fake = FakeServer()

    @Before fun setUp() {
        fake.start()
        // The splash's update check goes to the same server, which answers it 404 (no update).
        System.setProperty("connecttv.updates", fake.server.url("/").toString())
        Session.clear()
    }

    @After fun tearDown() = fake.stop()

    /**
     * Builds the activity and takes it through setup() (create, start, resume). extras lets a test
     * add intent extras, such as the login mode or a plan, before creation.
     */
    private fun <T : Activity> start(cls: Class<T>, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls).apply(extras)).setup().get()

    /**
     * Waits until the activity has asked to start another, then removes that intent from the
     * shadow's queue with nextStartedActivity, so a second call on the same activity sees only
     * later starts.
     */
    private fun next(a: Activity): Intent {
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Request paths the fake server saw, minus those of the update check (version-tv), which the
     * splash makes on its own.
     */
    private fun apiCalls() = fake.requests.map { it.first.path.orEmpty() }.filterNot { it.contains("version-tv") }

    @Test fun splashLoggedOutOpensPlansWithoutApiCall() {
        assertEquals(PlansActivity::class.java.name, next(start(SplashActivity::class.java)).component?.className)
        // A logged-out splash must open the plans without any API request, which the empty list
        // proves.
        assertEquals(emptyList<String>(), apiCalls())
    }

    @Test fun splashLoggedInStoresExpiryAndOpensHome() {
        // The profile answer carries sub_expiry_ms 1234, and the splash is expected to copy it
        // into Session before opening home.
        fake.reply("me", """{"email":"a@b.c","sub_expiry_ms":1234}""")
        Session.setToken("t")
        assertEquals(HomeActivity::class.java.name, next(start(SplashActivity::class.java)).component?.className)
        assertEquals(1234L, Session.subExpiryMs)
    }

    @Test fun splash401ClearsSessionAndOpensPlans() {
        // A 401 on the profile means the saved token is refused, so the splash is expected to drop
        // the session and open the plans as for a logged-out user.
        fake.reply("me", """{"error":"unauthorized"}""", code = 401)
        Session.setToken("t")
        assertEquals(PlansActivity::class.java.name, next(start(SplashActivity::class.java)).component?.className)
        assertFalse(Session.isLoggedIn())
    }

    @Test fun leavingTheSplashDuringTheProfileFetchOpensNothing() {
        // The profile answer is held back 300 ms, so the splash can be destroyed while the request
        // is still in flight.
        fake.replies["me"] = MockResponse().setBody("""{"email":"a@b.c"}""").setHeadersDelay(300, TimeUnit.MILLISECONDS)
        Session.setToken("t")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idleUntil { fake.sent("me") != null }
        // Destroys the splash before the answer arrives. Sleeping 600 ms, twice the delay, lets
        // the answer land, and idling runs anything it queued; a destroyed splash must start
        // nothing.
        splash.pause().stop().destroy()
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(splash.get()).peekNextStartedActivity())
    }

    @Test fun splashOfflineKeepsSessionAndOpensHome() {
        // Points the site at port 1 on the loopback address, where the test expects no server, so
        // the profile fetch fails as if offline. The splash must then keep the token and the saved
        // expiry of 99 instead of logging out.
        System.setProperty("connecttv.site", "http://127.0.0.1:1/")
        Session.setToken("t")
        Session.subExpiryMs = 99L
        assertEquals(HomeActivity::class.java.name, next(start(SplashActivity::class.java)).component?.className)
        assertTrue(Session.isLoggedIn())
        assertEquals(99L, Session.subExpiryMs)
    }

    @Test fun planChosenLoggedOutOpensAuthWithPlan() {
        // Two plans priced 199.0 and 1490.5. The first button is expected to show the plan label,
        // a line break, and the price 199.0 written as 199 ₽.
        fake.reply("plans", """{"plans":[{"plan":"1m","price":199.0},{"plan":"12m","price":1490.5}]}""")
        val a = start(PlansActivity::class.java)
        val box = a.findViewById<LinearLayout>(R.id.plans_container)
        idleUntil { box.childCount == 2 }
        assertEquals(a.getString(R.string.plan_1m) + "\n199 ₽", (box.getChildAt(0) as Button).text.toString())
        box.getChildAt(1).performClick()
        // Logged out, choosing the second plan, 12m, opens AuthActivity with the plan passed along
        // as EXTRA_PLAN.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, next.component?.className)
        assertEquals("12m", next.getStringExtra(AuthActivity.EXTRA_PLAN))
    }

    @Test fun planChosenLoggedInOpensPayment() {
        // The price here is the integer 499, unlike the 199.0 above, so the plan list must accept
        // both number forms.
        fake.reply("plans", """{"plans":[{"plan":"3m","price":499}]}""")
        Session.setToken("t")
        val a = start(PlansActivity::class.java)
        val box = a.findViewById<LinearLayout>(R.id.plans_container)
        idleUntil { box.childCount == 1 }
        box.getChildAt(0).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, next.component?.className)
        assertEquals("3m", next.getStringExtra("plan"))
        // The default of true makes the false read back an explicit extra: a purchase from the
        // plans list is not a renewal.
        assertFalse(next.getBooleanExtra("renew", true))
    }

    @Test fun plansLoadFailureIsToasted() {
        // No plans reply is queued, so the fake server gives its default non-success answer, which
        // the screen must show as the connection-error toast.
        start(PlansActivity::class.java)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_connection_error), ShadowToast.getTextOfLatestToast())
    }

    @Test fun loginStoresTokenAndOpensHomeOrPaymentWithPlan() {
        fake.reply("login", """{"token":"tok","email":"a@b.c"}""")
        // Login mode without a plan: after the login answer the token is stored and home opens,
        // and the typed password must appear in the request body.
        val a = start(AuthActivity::class.java) { putExtra(AuthActivity.EXTRA_MODE_LOGIN, true) }
        a.type(R.id.email, "a@b.c")
        a.type(R.id.password, "secret1")
        a.click(R.id.submit)
        assertEquals(HomeActivity::class.java.name, next(a).component?.className)
        assertEquals("tok", Session.getToken())
        assertTrue(fake.sent("login")!!.contains("secret1"))

        // Started with only a plan extra, a successful submit must open payment for that plan (6m)
        // instead of home.
        val b = start(AuthActivity::class.java) { putExtra(AuthActivity.EXTRA_PLAN, "6m") }
        b.type(R.id.email, "a@b.c")
        b.type(R.id.password, "secret1")
        b.click(R.id.submit)
        val pay = next(b)
        assertEquals(PaymentActivity::class.java.name, pay.component?.className)
        assertEquals("6m", pay.getStringExtra("plan"))
    }

    @Test fun registerToastsServerErrorThenOpensHome() {
        // A 409 carrying an error text: the screen must toast the server's text as it came, start
        // nothing, and store no token.
        fake.reply("register", """{"error":"Email занят"}""", code = 409)
        val a = start(AuthActivity::class.java)
        a.type(R.id.email, "new@b.c")
        a.type(R.id.password, "secret1")
        a.click(R.id.submit)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Email занят" }
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(Session.isLoggedIn())

        // Replacing the reply and clicking again on the same screen must succeed, which shows the
        // failure left the form usable.
        fake.reply("register", """{"token":"tok2","email":"new@b.c"}""")
        a.click(R.id.submit)
        assertEquals(HomeActivity::class.java.name, next(a).component?.className)
        assertEquals("tok2", Session.getToken())
    }

    @Test fun supportDialogOpensTheServersSiteLink() {
        // The server's site link has no scheme, and the test expects it to be opened with https in
        // front.
        fake.reply("support", """{"site_url":"help.connect.test","telegram_url":"@connect_help"}""")
        val a = start(AuthActivity::class.java)
        val browser = ComponentName("web.browser", "web.browser.Browser")
        // Registers a browser activity for https VIEW intents, so the site intent has an activity
        // to resolve to.
        shadowOf(a.packageManager).addActivityIfNotPresent(browser)
        shadowOf(a.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // Until the server's links arrive, the dialog's site button opens the built-in site.
        idleUntil {
            // The dialog is reopened and clicked on every pass, so each pass uses whatever links
            // have arrived by then.
            a.click(R.id.support_btn)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.support_site_btn).performClick()
            shadowOf(a).nextStartedActivity?.dataString == "https://help.connect.test"
        }
    }

    @Test fun passwordResetThroughThreeStepsRefusesMismatch() {
        // The request step answers with a minimum length of 8, which the password step then checks
        // on the device.
        fake.reply("password-reset/request", """{"min_length":8}""")
        fake.reply("password-reset/confirm", "{}")
        val a = start(PasswordResetActivity::class.java)
        fun toast() = ShadowToast.getTextOfLatestToast()
        a.type(R.id.email, "a@b.c")
        a.click(R.id.submit_btn)
        idleUntil { a.findViewById<View>(R.id.step_code).visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.password_reset_code_sent), toast())
        a.type(R.id.code, "123456")
        a.click(R.id.continue_btn)
        // The password step is checked right after the click with no wait, so continuing from the
        // code step is expected to make no server call.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.step_password).visibility)

        a.type(R.id.password, "longpass1")
        a.type(R.id.password_confirm, "longpass2")
        a.click(R.id.confirm_btn)
        // Both entries are 9 characters, well over 8, so only the mismatch check can produce this
        // toast.
        assertEquals(a.getString(R.string.password_reset_mismatch), toast())
        a.type(R.id.password, "short12")
        a.type(R.id.password_confirm, "short12")
        a.click(R.id.confirm_btn)
        // short12 has 7 characters, one under the server's 8, so the too-short toast is formatted
        // with 8.
        assertEquals(a.getString(R.string.password_reset_too_short, 8), toast())
        // Neither refused attempt may reach the server.
        assertNull(fake.sent("password-reset/confirm"))

        a.type(R.id.password, "longpass1")
        a.type(R.id.password_confirm, "longpass1")
        a.click(R.id.confirm_btn)
        // Success finishes the screen, and the confirm body must carry both the code from the code
        // step and the new password.
        idleUntil { a.isFinishing }
        assertEquals(a.getString(R.string.password_reset_done), toast())
        val sent = fake.sent("password-reset/confirm")!!
        assertTrue(sent.contains("\"code\":\"123456\"") && sent.contains("\"password\":\"longpass1\""))
    }
}

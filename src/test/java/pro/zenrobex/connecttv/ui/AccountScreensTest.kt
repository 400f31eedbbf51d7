/*
 * Drives the balance, invite, settings, email verification and phone download screens under
 * Robolectric against FakeServer, checking both the requests they send and what they show. Each
 * test sets replies before building the activity, waits with idleUntil for the asynchronous load
 * to land, then clicks views and reads texts and toasts. The helpers find views, type text, count
 * POSTs to an exact path and compare the latest toast.
 */
package pro.zenrobex.connecttv.ui

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import org.json.JSONObject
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pro.zenrobex.connecttv.FakeServer
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Session
import pro.zenrobex.connecttv.idleUntil
import pro.zenrobex.connecttv.qrText

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val fake = FakeServer()

    @Before fun setUp() {
        fake.start()
        Session.clear()
        // Any non-empty token works here, because FakeServer answers without looking at headers.
        Session.setToken("t")
    }

    @After fun tearDown() = fake.stop()

    private fun <T : View> android.app.Activity.view(id: Int): T = findViewById(id)
    private fun android.app.Activity.text(id: Int) = view<TextView>(id).text.toString()
    private fun android.app.Activity.type(id: Int, s: String) = view<EditText>(id).setText(s)
    /**
     * Compares the whole path, so a POST whose path includes a query string is not counted.
     */
    private fun posts(path: String) = fake.requests.count { it.first.method == "POST" && it.first.path == "/app/api/$path" }
    /**
     * Only the latest toast is compared, so each check has to follow the action that shows it.
     */
    private fun toastIs(s: String) = ShadowToast.getTextOfLatestToast()?.toString() == s

    /**
     * Waits until the balance 1000 from the first withdraw reply is shown; every caller must have
     * set that reply beforehand.
     */
    private fun openBalance() = Robolectric.buildActivity(BalanceActivity::class.java).setup().get().also { a ->
        idleUntil { a.text(R.id.balance_value) == a.getString(R.string.withdraw_balance_label, "1000") }
    }

    @Test fun cardWithdrawalIsSentAndLowersTheBalance() {
        // This first reply serves the screen's load: balance 1000, minimum 100 and a 5% fee.
        fake.reply("withdraw", """{"balance":1000,"min_amount":100,"fee_percent":5}""")
        val a = openBalance()
        a.type(R.id.amount_input, "400")
        // With a 5% fee, 400 minus 20 gives 380 to receive.
        assertEquals(a.getString(R.string.withdraw_receive_value, "380"), a.text(R.id.receive_text))
        a.type(R.id.destination_input, "4111 1111 1111 1111")
        a.type(R.id.cardholder_input, "IVAN PETROV")
        // The reply is replaced before submitting, so the POST comes back with the new balance of
        // 600.
        fake.reply("withdraw", """{"balance":600}""")
        a.view<View>(R.id.submit_btn).performClick()
        idleUntil { toastIs(a.getString(R.string.withdraw_created)) }

        val body = JSONObject(fake.sent("withdraw")!!)
        assertEquals(400.0, body.getDouble("amount"), 0.0)
        assertEquals("card", body.getString("method"))
        assertEquals("4111 1111 1111 1111", body.getString("destination"))
        assertEquals("IVAN PETROV", body.getString("cardholder"))
        // A card withdrawal carries no bank field.
        assertFalse(body.has("bank"))
        assertEquals(a.getString(R.string.withdraw_balance_label, "600"), a.text(R.id.balance_value))
        // The new balance reaches Session as well as the label.
        assertEquals(600.0, Session.getBalance(), 0.0)
    }

    @Test fun withdrawalRulesRefuseBeforeTheServerAndServerRefusalIsShown() {
        fake.reply("withdraw", """{"balance":1000,"min_amount":100,"fee_percent":5}""")
        val a = openBalance()
        val submit = a.view<View>(R.id.submit_btn)
        a.type(R.id.destination_input, "4111111111111111")
        // 1500 is above the balance of 1000, so it is refused with 1000 in the message.
        a.type(R.id.amount_input, "1500")
        submit.performClick()
        assertTrue(toastIs(a.getString(R.string.withdraw_max_amount, "1000")))
        // 50 is below the minimum of 100.
        a.type(R.id.amount_input, "50")
        submit.performClick()
        assertTrue(toastIs(a.getString(R.string.withdraw_amount_invalid)))

        // SBP takes a phone and a bank.
        a.view<MaterialAutoCompleteTextView>(R.id.method_input).onItemClickListener.onItemClick(null, null, 1, 1L)
        // Choosing item 1 of the method list shows the bank field.
        assertEquals(View.VISIBLE, a.view<View>(R.id.bank_input_layout).visibility)
        a.type(R.id.amount_input, "500")
        // 500 passes the amount rules, so the card number still in the destination field now fails
        // the phone check.
        submit.performClick()
        assertTrue(toastIs(a.getString(R.string.withdraw_phone_invalid)))
        a.type(R.id.destination_input, "+7 (900) 123-45-67")
        submit.performClick()
        // A valid phone without a bank is refused next.
        assertTrue(toastIs(a.getString(R.string.withdraw_bank_required)))
        // Every refusal so far was local, and no withdraw POST reached the server.
        assertEquals(0, posts("withdraw"))

        a.type(R.id.bank_input, "Tinkoff")
        // A 403 must be shown as withdraw_unavailable rather than the server's text, and the
        // balance must stay at 1000.
        fake.reply("withdraw", """{"error":"withdrawals paused"}""", 403)
        submit.performClick()
        idleUntil { toastIs(a.getString(R.string.withdraw_unavailable)) }
        assertEquals("sbp", JSONObject(fake.sent("withdraw")!!).getString("method"))
        assertEquals(a.getString(R.string.withdraw_balance_label, "1000"), a.text(R.id.balance_value))
    }

    @Test fun inviteShowsTheServersCodeSharesAndCopies() {
        fake.reply("invite", """{"promo":"FRIEND10","invited":3,"earned":150.5,"discount_percent":10,"rules":"10% of payments"}""")
        val a = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        idleUntil { a.text(R.id.promo) == "FRIEND10" }
        // The earned amount of 150.5 is shown with two decimals as 150.50, on a separate line
        // after the invited count.
        assertEquals(
            a.getString(R.string.invite_stats_invited, 3) + "\n" + a.getString(R.string.invite_stats_earned, "150.50"),
            a.text(R.id.stats),
        )
        assertEquals(a.getString(R.string.invite_referral_rules_dynamic, "10% of payments"), a.text(R.id.referral_rules))

        val share = a.view<View>(R.id.submit_btn)
        // With no app able to receive a text/plain send, sharing shows a failure toast and starts
        // nothing.
        share.performClick()
        assertTrue(toastIs(a.getString(R.string.invite_share_failed)))
        assertNull(shadowOf(a).nextStartedActivity)

        val target = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "mail.app.Send" } }
        // Once one receiver is registered, the share goes out as a chooser wrapping the send
        // intent, whose text includes the promo and the 10% discount.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), target)
        share.performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(a.getString(R.string.invite_share_message_with_discount, "FRIEND10", 10), sent.getStringExtra(Intent.EXTRA_TEXT))

        // apply_btn copies the promo to the clipboard and confirms with a toast.
        a.view<View>(R.id.apply_btn).performClick()
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("FRIEND10", clip.getItemAt(0).text.toString())
        assertTrue(toastIs(a.getString(R.string.copied)))
    }

    @Test fun settingsSavesAPhoneWithItsCountryCodeAndRefusesAnInvalidOne() {
        fake.reply("me", """{"email":"u@mail.test","email_verified":false,"phone":"","country_code":""}""")
        fake.reply("phone", "{}")
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Waits for the unverified status, which means the me reply has been applied.
        idleUntil { a.text(R.id.email_status) == a.getString(R.string.settings_email_unverified) }
        assertEquals(a.getString(R.string.settings_email, "u@mail.test"), a.text(R.id.email_value))
        val verify = a.view<View>(R.id.verify_email_btn)
        // The verify button is visible only because email_verified is false in the reply.
        assertEquals(View.VISIBLE, verify.visibility)
        verify.performClick()
        assertEquals(EmailVerifyActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // Passing false as the filter argument sets the prefix without filtering the dropdown
        // list.
        a.view<MaterialAutoCompleteTextView>(R.id.country_input).setText("+996", false)
        // "12-34" strips to four digits, below the six required, so no POST is made.
        a.type(R.id.phone_input, "12-34")
        a.view<View>(R.id.save_phone_btn).performClick()
        assertTrue(toastIs(a.getString(R.string.settings_phone_invalid)))
        assertEquals(0, posts("phone"))

        // The separators are stripped before sending, so "555 123 456" goes out as 555123456 with
        // +996.
        a.type(R.id.phone_input, "555 123 456")
        a.view<View>(R.id.save_phone_btn).performClick()
        idleUntil { toastIs(a.getString(R.string.settings_phone_saved)) }
        val body = JSONObject(fake.sent("phone")!!)
        assertEquals("+996", body.getString("country_code"))
        assertEquals("555123456", body.getString("phone"))
    }

    @Test fun emailVerificationSendsACodeAndConfirmsIt() {
        fake.reply("email/send-code", "{}")
        // The first verify is refused with a 400. The test expects the server's error text in the
        // toast and expects the screen to stay open.
        fake.reply("email/verify", """{"error":"wrong code"}""", 400)
        val a = Robolectric.buildActivity(EmailVerifyActivity::class.java).setup().get()
        // The screen asks the server for a code by itself when it opens.
        idleUntil { posts("email/send-code") == 1 }
        a.type(R.id.code, "111111")
        a.view<View>(R.id.confirm_btn).performClick()
        idleUntil { toastIs("wrong code") }
        assertFalse(a.isFinishing)

        // After the reply is swapped to success, the screen finishes, and the last verify body
        // holds the second code.
        fake.reply("email/verify", "{}")
        a.type(R.id.code, "123456")
        a.view<View>(R.id.confirm_btn).performClick()
        idleUntil { a.isFinishing }
        assertEquals("123456", JSONObject(fake.sent("email/verify")!!).getString("code"))
        assertTrue(toastIs(a.getString(R.string.email_verify_confirmed)))
    }

    @Test fun downloadOnPhoneShowsTheQrOfItsUrl() {
        val a = Robolectric.buildActivity(DownloadPhoneActivity::class.java).setup().get()
        // The image must decode to the apk URL string resource.
        assertEquals(a.getString(R.string.download_phone_apk_url), qrText(a.view(R.id.qr_image)))
    }
}

/*
 * Tests the home screen and ConnectVpnService together under Robolectric. It covers connecting and
 * disconnecting through the service, cancelling while the subscription link is fetched, refusing
 * without a subscription, picking and keeping a location, refreshing the time left, and logging
 * out. ShadowTunBuilder replaces the VPN builder so establish hands out a temp-file descriptor and
 * records it, which lets tests count tunnels and check that they were closed. setUp resets
 * VpnController state, the opened list and Session, because all three outlive a single test.
 */
package pro.zenrobex.connecttv.ui

import android.app.Application
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.job
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import pro.zenrobex.connecttv.FakeServer
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Session
import pro.zenrobex.connecttv.data.SubscriptionEndpoint
import pro.zenrobex.connecttv.idleUntil
import pro.zenrobex.connecttv.vpn.ConnectVpnService
import pro.zenrobex.connecttv.vpn.VpnController
import pro.zenrobex.connecttv.vpn.VpnState

/** The device's side of the TUN: the address calls need the device's network stack, establish() its descriptor. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /**
     * The real builder is returned from each shadowed call, so chained builder calls keep working.
     */
    @RealObject private lateinit var builder: VpnService.Builder

    /**
     * Address, route and DNS calls do nothing except return the builder.
     */
    @Implementation fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation fun addRoute(address: String, prefixLength: Int) = builder

    @Implementation fun addDnsServer(address: String) = builder

    /**
     * Each call opens a new read-write descriptor on a temp file and adds it to opened.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE).also { opened += it }

    /**
     * opened lives on the class, so it is shared by every test and cleared in setUp.
     */
    companion object {
        /** Every descriptor establish() handed out. */
        val opened = mutableListOf<ParcelFileDescriptor>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class HomeActivityTest {
    private lateinit var fake: FakeServer
    /**
     * Read on each use, since Robolectric gives each test its own application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Each endpoint's label matches its link fragment, and both endpoints are reused in
     * subscription replies and in Session.
     */
    private val fra = SubscriptionEndpoint("vless://id1@fra.test:443?security=tls#Frankfurt", "Frankfurt")
    private val ams = SubscriptionEndpoint("vless://id2@ams.test:443?security=tls#Amsterdam", "Amsterdam")

    @Before
    fun setUp() {
        fake = FakeServer().start()
        System.setProperty("connecttv.updates", fake.server.url("/").toString())
        // VpnController state is global, so every test starts from DISCONNECTED.
        VpnController.setState(VpnState.DISCONNECTED)
        ShadowTunBuilder.opened.clear()
        Session.clear()
        Session.setToken("t")
    }

    @After
    fun tearDown() = fake.stop()

    /**
     * Builds the subscription JSON. The given endpoints become an array of link and label objects,
     * which is empty when none are passed.
     */
    private fun replySubscription(active: Boolean, expiryMs: Long, vararg links: SubscriptionEndpoint) =
        fake.reply(
            "subscription",
            """{"active":$active,"lifetime":false,"expiry_ms":$expiryMs,"link":"https://sub.test/s/1",
               "link_type":"sub","links":[${links.joinToString(",") { """{"link":"${it.link}","label":"${it.label}"}""" }}]}""",
        )

    /** Home once its start-up fetches have landed, so none lands after a step of the test; only the state loop runs on. */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        .also { h -> idleUntil { h.lifecycleScope.coroutineContext.job.children.count { it.isActive } == 1 } }

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Runs a depth-first search for the first TextView whose text matches exactly, and is used to
     * find a row in a dialog.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /**
     * For 2 days and 3 hours this is now + (51 × 60 + 30) minutes = now + 3090 minutes. The extra
     * 30 minutes keeps the time left from dropping under 2 days 3 hours while the test runs.
     */
    private fun daysFromNow(days: Int, hours: Int) =
        System.currentTimeMillis() + ((days * 24L + hours) * 60 + 30) * 60_000L

    @Test
    fun toggleConnectsThroughServiceAndCoreThenDisconnects() {
        ShadowVpnService.setPrepareResult(null) // consent given earlier
        replySubscription(true, daysFromNow(5, 0), fra)
        val home = home()
        idleUntil { home.findViewById<View>(R.id.connect_btn).isEnabled }

        // Because prepare returns null, the click starts the service directly and opens no consent
        // screen.
        home.findViewById<View>(R.id.connect_btn).performClick()
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        assertEquals(ConnectVpnService.ACTION_CONNECT, start.action)
        // The service is built from the recorded intent and given onStartCommand by hand, because
        // Robolectric records started services without running them.
        val service = Robolectric.buildService(ConnectVpnService::class.java, start).create().startCommand(0, 1)
        idleUntil { home.text(R.id.status) == home.getString(R.string.connected) }
        assertEquals(VpnState.CONNECTED, VpnController.state.value)
        // While connected, the service must be in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        // A second connect while connected is dropped: no second tunnel.
        service.withIntent(start).startCommand(0, 2)
        assertEquals(VpnState.CONNECTED, VpnController.state.value)

        home.findViewById<View>(R.id.connect_btn).performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(ConnectVpnService.ACTION_DISCONNECT, stop.action)
        // The disconnect is delivered to the same service instance that handled both connects.
        service.withIntent(stop).startCommand(0, 3)
        idleUntil { home.text(R.id.status) == home.getString(R.string.disconnected) }
        assertEquals(VpnState.DISCONNECTED, VpnController.state.value)
        // Exactly one tunnel was opened across both connects, and its descriptor is closed after
        // the disconnect.
        assertEquals(1, ShadowTunBuilder.opened.size)
        assertFalse(ShadowTunBuilder.opened[0].fileDescriptor.valid())
    }

    @Test
    fun disconnectWhileTheLinkResolvesStartsNoTunnel() {
        // The service is started here with no activity, and Session points at a sub link on the
        // fake server.
        Session.subLink = fake.server.url("/app/api/sub").toString()
        Session.subLinkType = "sub"
        // The base64 body is held back for 300 ms, so the disconnect arrives while the link is
        // still being resolved.
        fake.replies["sub"] = MockResponse().setBody(Base64.encodeToString(fra.link.toByteArray(), Base64.NO_WRAP))
            .setHeadersDelay(300, TimeUnit.MILLISECONDS)
        val connect = Intent(app, ConnectVpnService::class.java).setAction(ConnectVpnService.ACTION_CONNECT)
        val service = Robolectric.buildService(ConnectVpnService::class.java, connect).create().startCommand(0, 1)
        // Disconnects only after the fetch has reached the server but before its reply comes back.
        idleUntil { fake.sent("sub") != null }
        service.withIntent(Intent(connect).setAction(ConnectVpnService.ACTION_DISCONNECT)).startCommand(0, 2)

        // 600 ms outlasts the 300 ms delay, so the late reply has arrived and idle() runs whatever
        // it posted to the main thread.
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VpnState.DISCONNECTED, VpnController.state.value)
        // No tunnel was opened even though the link did resolve.
        assertEquals(0, ShadowTunBuilder.opened.size)
    }

    @Test
    fun withoutSubscriptionToggleRefusesToStartButStillStops() {
        ShadowVpnService.setPrepareResult(null)
        // An inactive subscription with expiry -1 and no links.
        replySubscription(false, -1)
        val home = home()
        home.findViewById<View>(R.id.connect_btn).performClick()
        // The refusal happens at once: the toast is checked right after the click, with no wait.
        assertEquals(home.getString(R.string.no_subscription), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).peekNextStartedService())

        VpnController.setState(VpnState.CONNECTED) // connected before the subscription ended
        // With state CONNECTED, the toggle sends a disconnect even though there is no
        // subscription.
        home.findViewById<View>(R.id.connect_btn).performClick()
        assertEquals(ConnectVpnService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun pickedLocationIsKeptAndShown() {
        replySubscription(true, daysFromNow(5, 0), fra, ams)
        val home = home()
        // The first link's label is shown before any pick.
        idleUntil { home.text(R.id.location_display) == "Frankfurt" }

        home.findViewById<View>(R.id.location_pick_btn).performClick()
        // The picker lists labels. Clicking the Amsterdam row stores its link in Session and shows
        // its label.
        ShadowDialog.getLatestDialog().window!!.decorView.withText("Amsterdam")!!.performClick()
        assertEquals(ams.link, Session.selectedSubLink)
        assertEquals("Amsterdam", home.text(R.id.location_display))
    }

    @Test
    fun refreshShowsServersNewTimeLeft() {
        replySubscription(true, daysFromNow(2, 3), fra)
        val home = home()
        // 2 days 3 hours plus the 30-minute cushion is shown as 2 дн. 3 ч.
        idleUntil { home.text(R.id.time_left) == "2 дн. 3 ч." }

        // A later expiry is served, and the refresh must pick it up.
        replySubscription(true, daysFromNow(10, 1), fra)
        home.findViewById<View>(R.id.refresh_btn).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == home.getString(R.string.subscription_updated) }
        assertEquals("10 дн. 1 ч.", home.text(R.id.time_left))
    }

    @Test
    fun logoutFromMenuClearsSessionAndOpensPlans() {
        replySubscription(true, daysFromNow(5, 0), fra)
        fake.reply("logout", "{}")
        val home = home()

        home.findViewById<View>(R.id.menu_btn).performClick()
        // The menu opens as a popup ListView of MenuItems, and the logout row is found by its id
        // rather than its position.
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        val logout = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == R.id.action_logout }
        list.performItemClick(null, logout, 0)
        // Logging out must end on PlansActivity after calling the server and clearing the token.
        idleUntil { shadowOf(home).peekNextStartedActivity()?.component?.className == PlansActivity::class.java.name }
        assertNotNull(fake.sent("logout"))
        assertNull(Session.getToken())
    }

    /** A refresh keeps the chosen location: it follows a new link under the same label, and stays when the server drops it. */
    @Test
    fun refreshKeepsChosenLocation() {
        Session.setSubscriptionLinks(listOf(fra, ams))
        Session.selectedSubLink = ams.link
        // Same label with a different link, so the chosen link has to move to it on the first
        // load.
        val amsNew = SubscriptionEndpoint("vless://id3@ams2.test:443#Amsterdam", "Amsterdam")
        replySubscription(true, daysFromNow(5, 0), fra, amsNew)
        val home = home()
        idleUntil { Session.selectedSubLink == amsNew.link }

        // This refresh drops Amsterdam from the server's list entirely.
        replySubscription(true, daysFromNow(5, 0), fra)
        home.findViewById<View>(R.id.refresh_btn).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == home.getString(R.string.subscription_updated) }
        assertEquals(amsNew.link, Session.selectedSubLink)
        // The chosen endpoint the server dropped stays in the list, ahead of the server's own fra.
        assertEquals(listOf(amsNew, fra), Session.subscriptionLinks())
        assertEquals("Amsterdam", home.text(R.id.location_display))
    }
}

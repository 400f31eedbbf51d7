package pro.zenrobex.connecttv.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Session
import pro.zenrobex.connecttv.ui.SplashActivity

/**
 * VPN foreground service.
 *
 * Flow: the subscription link and its type are read from Session and resolved
 * to a vless link; XrayCore (if available) runs on top of the TUN interface.
 */
class ConnectVpnService : VpnService() {

    companion object {
        const val ACTION_CONNECT = "pro.zenrobex.connecttv.CONNECT"
        const val ACTION_DISCONNECT = "pro.zenrobex.connecttv.DISCONNECT"
        private const val CHANNEL = "connectvpn_vpn"
        private const val NOTIF_ID = 1001
    }

    private var tun: ParcelFileDescriptor? = null
    private var connectJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var disconnecting = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Session.ensureInit(this)
        when (intent?.action) {
            ACTION_CONNECT -> connect()
            ACTION_DISCONNECT -> disconnect()
        }
        // After a restart the intent may be null, so neither branch runs.
        return START_STICKY
    }

    private fun connect() {
        // A connect that arrives while a disconnect is still stopping the core, or while already
        // connecting or connected, is dropped, not queued.
        if (disconnecting || VpnController.state.value != VpnState.DISCONNECTED) return

        // Clear any stale disconnecting flag from a previous disconnect() cycle.
        disconnecting = false

        // Enter CONNECTING immediately.
        Session.vpnConnected = false
        VpnController.setState(VpnState.CONNECTING)
        startForeground(NOTIF_ID, buildNotification())

        val link = Session.subLink
        val type = Session.subLinkType

        connectJob = scope.launch {
            // Prefer the selected vless config; otherwise resolve the subscription link.
            val selectedLink = Session.selectedSubLink?.takeIf { it.startsWith("vless://") }
            // Selected vless link wins; otherwise the resolved link, falling back to the raw link
            // when resolution returns null. No link at all leaves this null.
            val effectiveLink = selectedLink ?: link?.let { VpnController.resolveVlessLink(it, type) ?: it }

            // A missing core or blank link tears the service down instead of leaving it stuck in
            // CONNECTING.
            if (!XrayCore.isAvailable() || effectiveLink.isNullOrBlank()) {
                disconnect()
                return@launch
            }

            // A disconnect meanwhile has cancelled this job: no tunnel or core is started after it.
            ensureActive()
            val fd = establishTun()?.fd
            // The core gets only the raw fd; the descriptor stays in tun so disconnect can close
            // it. A null from establishTun ends in disconnect.
            if (fd != null && isActive && XrayCore.start(effectiveLink, fd)) {
                Session.vpnConnected = true
                VpnController.setState(VpnState.CONNECTED)
            } else {
                disconnect()
            }
        }
    }

    private fun establishTun(): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession("ConnectVPN")
            .addAddress("10.10.0.2", 32)
            .addDnsServer("1.1.1.1")
            .addDnsServer("8.8.8.8")
            .addRoute("0.0.0.0", 0)
            .setMtu(1500)

        // Split tunneling: exclude ConnectVPN and forced bypass apps.
        runCatching { builder.addDisallowedApplication(packageName) }
        // addDisallowedApplication throws for a package that isn't installed; each call is wrapped
        // so one missing package doesn't stop the others being excluded.
        WhitelistApps.forcedBypassPackages(this).forEach { pkg ->
            runCatching { builder.addDisallowedApplication(pkg) }
        }

        return try {
            // establish() returns null when the app lacks VPN permission; exceptions map to null
            // too.
            builder.establish().also { tun = it }
        } catch (e: Exception) {
            null
        }
    }

    private fun disconnect() {
        if (disconnecting) return
        disconnecting = true
        connectJob?.cancel()
        // tun is cleared before closing so onDestroy won't close the same descriptor again.
        val localTun = tun
        tun = null

        // Close the TUN fd first, then stop the core in the background with a timeout.
        runCatching { localTun?.close() }

        Session.vpnConnected = false
        VpnController.setState(VpnState.DISCONNECTED)
        stopForeground(STOP_FOREGROUND_REMOVE)
        scope.launch {
            try {
                // The core gets 4000 ms to stop; after a timeout the service is stopped anyway.
                withTimeoutOrNull(4000L) {
                    runCatching { XrayCore.stop() }
                }
            } finally {
                withContext(Dispatchers.Main) {
                    stopSelf()
                    // The flag is reset only after stopSelf, so connects are ignored until then.
                    disconnecting = false
                }
            }
        }
    }

    private fun buildNotification(): Notification {
        val mgr = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL, "ConnectVPN", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, SplashActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.connected))
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    override fun onDestroy() {
        scope.cancel()
        runCatching { tun?.close() }
        Session.vpnConnected = false
        VpnController.setState(VpnState.DISCONNECTED)
        super.onDestroy()
    }
}

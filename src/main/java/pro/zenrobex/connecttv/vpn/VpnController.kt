package pro.zenrobex.connecttv.vpn

import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * VPN controller. State lives in a process-global StateFlow so any Activity in
 * the task can observe it.
 */
object VpnController {
    /**
     * Begins as DISCONNECTED; setState writes any value directly, with no check on the order of
     * transitions.
     */
    private val _state = MutableStateFlow(VpnState.DISCONNECTED)
    val state: StateFlow<VpnState> = _state

    fun setState(s: VpnState) {
        _state.value = s
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    fun start(context: Context) {
        val intent = Intent(context, ConnectVpnService::class.java)
            .setAction(ConnectVpnService.ACTION_CONNECT)
        // If both launch attempts throw, the errors are swallowed and nothing here changes state.
        runCatching { ContextCompat.startForegroundService(context, intent) }
            .onFailure { runCatching { context.startService(intent) } }
    }

    fun stop(context: Context) {
        val intent = Intent(context, ConnectVpnService::class.java)
            .setAction(ConnectVpnService.ACTION_DISCONNECT)
        runCatching { context.startService(intent) }
            .onFailure { runCatching { ContextCompat.startForegroundService(context, intent) } }
    }

    suspend fun resolveVlessLink(link: String, linkType: String?): String? = withContext(Dispatchers.IO) {
        if (link.isBlank()) return@withContext null
        if (link.startsWith("vless://")) return@withContext link

        // A non-vless link is fetched only when typed "sub" or starting with "http"; any other
        // link yields null.
        val shouldResolveSubscription = linkType == "sub" || link.startsWith("http")
        if (!shouldResolveSubscription) return@withContext null

        try {
            val req = Request.Builder().url(link).get().build()
            val subscription = http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                resp.body?.string()?.trim().orEmpty()
            }

            decodeSubscriptionPayload(subscription)
                .lineSequence()
                .map { it.trim() }
                .firstOrNull { it.startsWith("vless://") }
        } catch (e: Exception) {
            // Bad URLs, timeouts and I/O errors all come back as null, the same as "no vless link
            // found".
            null
        }
    }

    /** Tries several Base64 variants; returns the decoded text if it contains links, otherwise [raw]. */
    private fun decodeSubscriptionPayload(raw: String): String {
        val flags = listOf(
            Base64.DEFAULT,
            Base64.NO_WRAP,
            Base64.URL_SAFE,
            Base64.URL_SAFE or Base64.NO_WRAP
        )
        for (flag in flags) {
            // A decode that throws gives null, so the next flag is tried. Output without "://" is
            // rejected, so plain-text subscriptions fall through to raw.
            val decoded = runCatching { String(Base64.decode(raw, flag), Charsets.UTF_8) }.getOrNull()
            if (decoded != null && decoded.isNotBlank() && decoded.contains("://")) return decoded
        }
        return raw
    }
}

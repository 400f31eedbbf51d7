/*
 * Holds at most one Xray core controller at a time and turns a vless share link into the JSON
 * config that core runs. start stops any previous core, builds the config through config, and
 * hands it to a new controller together with the TUN descriptor. stop ends the loop and drops the
 * reference. Both start and stop are synchronized on the object, so one start cannot interleave
 * with another start or with a stop.
 */
package pro.zenrobex.connecttv.vpn

import android.net.Uri
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the Xray core (libv2ray) for one vless link on the TUN descriptor of ConnectVpnService.
 */
object XrayCore {
    /**
     * Holds the running controller, or null. It is assigned only after startLoop returns, so a
     * start that throws leaves it null.
     */
    private var core: CoreController? = null

    /** The core's callbacks: nothing to do on them, so each answers 0 (no error). */
    private val handler = object : CoreCallbackHandler {
        override fun startup() = 0L
        override fun shutdown() = 0L
        override fun onEmitStatus(code: Long, msg: String?) = 0L
    }

    /** True when the core library's classes are in the build. */
    fun isAvailable(): Boolean = runCatching { Class.forName("libv2ray.Libv2ray") }.isSuccess

    /** Stops a running core, then starts one for [link]; false when the link or the core fails. */
    @Synchronized
    fun start(link: String, fd: Int): Boolean {
        // Ends the previous loop first, so a restart does not leave an old core attached to the
        // descriptor.
        stop()
        // Any exception, including the require failure for a malformed link, comes back as false
        // instead of reaching the caller.
        return runCatching {
            val c = Libv2ray.newCoreController(handler)
            c.startLoop(config(link).toString(), fd)
            core = c
            // Returns whether the controller reports itself running after startLoop, not merely
            // that startLoop returned.
            c.isRunning
        }.getOrDefault(false)
    }

    @Synchronized
    fun stop() {
        // A failing stopLoop is ignored so that the reference is still cleared.
        runCatching { core?.stopLoop() }
        core = null
    }

    /**
     * The core's config for `vless://id@host:port?query#remark`: a TUN inbound (the core takes its
     * descriptor in startLoop), the vless outbound with its stream settings, and a direct outbound.
     */
    fun config(link: String): JSONObject {
        val uri = Uri.parse(link.trim())
        // A link without the vless scheme, without an id before @, or without a host throws
        // IllegalArgumentException, which start turns into false.
        require(uri.scheme == "vless" && !uri.userInfo.isNullOrBlank() && !uri.host.isNullOrBlank()) { "not a vless link" }
        fun q(name: String) = uri.getQueryParameter(name).orEmpty()
        // Missing security and type parameters default to none and tcp. Other values pass through
        // unchanged, and only tls, reality, ws and grpc get extra settings blocks.
        val security = q("security").ifBlank { "none" }
        val network = q("type").ifBlank { "tcp" }

        val stream = JSONObject().put("network", network).put("security", security)
        when (security) {
            "tls" -> stream.put(
                "tlsSettings",
                JSONObject().put("serverName", q("sni").ifBlank { uri.host }).put("fingerprint", q("fp")),
            )
            "reality" -> stream.put(
                "realitySettings",
                JSONObject().put("serverName", q("sni")).put("fingerprint", q("fp"))
                    .put("publicKey", q("pbk")).put("shortId", q("sid")),
            )
        }
        when (network) {
            "ws" -> stream.put(
                "wsSettings",
                JSONObject().put("path", q("path").ifBlank { "/" })
                    .put("headers", JSONObject().put("Host", q("host"))),
            )
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", q("serviceName")))
        }

        val user = JSONObject().put("id", uri.userInfo).put("encryption", q("encryption").ifBlank { "none" })
        // flow is written only when the link carries one, so no empty flow field appears in the
        // user object.
        if (q("flow").isNotBlank()) user.put("flow", q("flow"))
        // Uri reports -1 when the link has no port, and in that case 443 is used.
        val server = JSONObject().put("address", uri.host)
            .put("port", uri.port.takeIf { it > 0 } ?: 443)
            .put("users", JSONArray().put(user))
        val proxy = JSONObject().put("tag", "proxy").put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", stream)
        // The TUN inbound has MTU 1500 and sniffs HTTP and TLS, so the destination can be taken
        // from the domain it reads.
        val tun = JSONObject().put("tag", "tun").put("protocol", "tun")
            .put("settings", JSONObject().put("mtu", 1500))
            .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls")))

        // The fragment after # becomes remarks, or an empty string when absent. The proxy outbound
        // is listed before the freedom outbound tagged direct.
        return JSONObject()
            .put("remarks", uri.fragment.orEmpty())
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(tun))
            .put("outbounds", JSONArray().put(proxy).put(JSONObject().put("tag", "direct").put("protocol", "freedom")))
    }
}

/*
 * Robolectric tests of XrayCore.config, which turns a vless link into an Xray JSON config, of
 * XrayCore.start refusing bad input, and of VpnController.resolveVlessLink, which fetches a
 * subscription. The config tests read the tun inbound and the first outbound and check that each
 * part of the link lands in the right field. The subscription test serves a base64 body once and
 * then a failure, to check both outcomes of one URL.
 */
package pro.zenrobex.connecttv.vpn

import android.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XrayCoreTest {
    private fun outbound(config: JSONObject) = config.getJSONArray("outbounds").getJSONObject(0)

    @Test
    fun realityLinkBecomesTunInboundAndVlessOutbound() {
        // The id before @ becomes the vnext user id, and host and port become the server.
        // security=reality with sni, fp, pbk and sid fills realitySettings, and the decoded
        // fragment becomes remarks.
        val config = XrayCore.config(
            "vless://0b7e-11aa@nl.test:8443?encryption=none&security=reality&sni=www.site.test&fp=chrome" +
                "&pbk=Pk_x-1&sid=ab12&flow=xtls-rprx-vision&type=tcp#Netherlands%201",
        )
        val tun = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("tun", tun.getString("protocol"))
        // The tun inbound has no fd, because start passes the descriptor to the core as a separate
        // argument.
        assertFalse(tun.getJSONObject("settings").has("fd"))
        val out = outbound(config)
        assertEquals("vless", out.getString("protocol"))
        val server = out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("nl.test", server.getString("address"))
        assertEquals(8443, server.getInt("port"))
        val user = server.getJSONArray("users").getJSONObject(0)
        assertEquals("0b7e-11aa", user.getString("id"))
        assertEquals("xtls-rprx-vision", user.getString("flow"))
        val stream = out.getJSONObject("streamSettings")
        assertEquals("tcp", stream.getString("network"))
        assertEquals("reality", stream.getString("security"))
        val reality = stream.getJSONObject("realitySettings")
        assertEquals(listOf("www.site.test", "chrome", "Pk_x-1", "ab12"),
            listOf("serverName", "fingerprint", "publicKey", "shortId").map { reality.getString(it) })
        assertEquals("Netherlands 1", config.getString("remarks"))
    }

    @Test
    fun wsLinkOverTlsGetsPathHostAndServerName() {
        // The percent-encoded path is decoded once, to /ws?ed=2048. host goes into the ws Host
        // header and sni into tlsSettings.
        val stream = outbound(XrayCore.config(
            "vless://u1@ws.test:443?security=tls&sni=cdn.test&type=ws&path=%2Fws%3Fed%3D2048&host=cdn.test#WS",
        )).getJSONObject("streamSettings")
        assertEquals("ws", stream.getString("network"))
        assertEquals("/ws?ed=2048", stream.getJSONObject("wsSettings").getString("path"))
        assertEquals("cdn.test", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        assertEquals("cdn.test", stream.getJSONObject("tlsSettings").getString("serverName"))
        assertFalse(stream.has("realitySettings"))
    }

    @Test
    fun startRefusesALinkThatIsNotVlessOrADescriptorTheCoreRefuses() {
        // An https link is not vless and is refused even with descriptor 3. A vless link with
        // descriptor 0 is refused because CoreController rejects a descriptor of 0 or less.
        assertFalse(XrayCore.start("https://sub.test/s/1", 3))
        assertFalse(XrayCore.start("vless://u1@nl.test:443#NL", 0))
    }

    @Test
    fun subscriptionBodyInBase64ResolvesToItsFirstVlessLink() = runBlocking {
        val server = MockWebServer()
        // The body is base64 of three lines: the vmess line is skipped, and the first vless line
        // is returned whole, fragment included.
        val list = "vmess://skip\nvless://a1@de.test:443?type=grpc&serviceName=g#DE\nvless://a2@fi.test:443#FI"
        server.enqueue(MockResponse().setBody(Base64.encodeToString(list.toByteArray(), Base64.DEFAULT)))
        // The second request gets a 500, so the second resolve must return null instead of a link.
        server.enqueue(MockResponse().setResponseCode(500))
        server.start()
        try {
            val url = server.url("/s/1").toString()
            assertEquals("vless://a1@de.test:443?type=grpc&serviceName=g#DE", VpnController.resolveVlessLink(url, "sub"))
            assertNull(VpnController.resolveVlessLink(url, "sub"))
        } finally {
            server.shutdown()
        }
    }
}

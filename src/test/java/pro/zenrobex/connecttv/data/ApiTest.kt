package pro.zenrobex.connecttv.data

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.zenrobex.connecttv.FakeServer

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val fake = FakeServer()

    @Before fun setUp() {
        fake.start()
        Session.clear()
    }

    @After fun tearDown() = fake.stop()

    @Test fun repliesBecomeProfileAndSubscription() = runBlocking {
        fake.reply("me", """{"email":"a@b.c","balance":150.5,"sub_expiry_ms":0,"email_verified":true}""")
        fake.reply(
            "subscription",
            """{"active":true,"lifetime":false,"expiry_ms":42,"link":"https://s/sub/1","link_type":"sub",
               "links":[{"link":"vless://u@nl.test:443#NL","label":"NL"},{"link":"vless://u@de.test:443","label":""}]}""",
        )
        val me = Api.me()
        assertEquals(0L, me.subExpiryMs)
        assertEquals(150.5, me.balance, 0.0)
        assertTrue(me.emailVerified)
        val sub = Api.subscription()
        assertTrue(sub.active)
        assertEquals(42L, sub.expiryMs)
        assertEquals("sub", sub.linkType)
        assertEquals(listOf("NL", ""), sub.links.map { it.label })
    }

    @Test fun nonSuccessReplyBecomesApiException() = runBlocking {
        fake.reply("promo", """{"error":"Промокод не найден"}""", code = 404)
        try {
            Api.applyPromo("NOPE")
            fail("no exception")
        } catch (e: ApiException) {
            assertEquals(404, e.httpCode)
            assertEquals("Промокод не найден", e.message)
        }
    }

    @Test fun loginKeepsSessionAndSendsTokenAndDeviceId() = runBlocking {
        fake.reply("login", """{"token":"tok1","email":"a@b.c","is_admin":true,"promo":"FRIEND1","balance":20}""")
        fake.reply("me", """{"email":"a@b.c"}""")
        Api.login("a@b.c", "secret1")
        assertTrue(Session.isLoggedIn())
        assertEquals("FRIEND1", Session.getPromo())
        assertTrue(Session.isAdmin())
        assertEquals(20.0, Session.getBalance(), 0.0)
        assertTrue(fake.sent("login")!!.contains("\"password\":\"secret1\""))
        assertNull(fake.requests.first().first.headers["Authorization"])
        Api.me()
        val next = fake.requests.last().first
        assertEquals("Bearer tok1", next.headers["Authorization"])
        assertEquals(Session.deviceId(), next.headers["X-Device-Id"])
    }
}

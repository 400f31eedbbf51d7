/*
 * Checks against FakeServer that Api.login stores the reply's token, promo, admin flag and balance
 * in Session and sends the password in the JSON body. It also checks that later calls carry the
 * token as a bearer header and the device id as a header.
 */
package pro.zenrobex.connecttv.data

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
        // Clearing Session keeps a token from another test from leaking into the login request.
        Session.clear()
    }

    @After fun tearDown() = fake.stop()

    @Test fun loginKeepsSessionAndSendsTokenAndDeviceId() = runBlocking {
        fake.reply("login", """{"token":"tok1","email":"a@b.c","is_admin":true,"promo":"FRIEND1","balance":20}""")
        fake.reply("me", """{"email":"a@b.c"}""")
        Api.login("a@b.c", "secret1")
        assertTrue(Session.isLoggedIn())
        assertEquals("FRIEND1", Session.getPromo())
        assertTrue(Session.isAdmin())
        assertEquals(20.0, Session.getBalance(), 0.0)
        assertTrue(fake.sent("login")!!.contains("\"password\":\"secret1\""))
        // The login request is the first one recorded and must go out without an Authorization
        // header.
        assertNull(fake.requests.first().first.headers["Authorization"])
        Api.me()
        // The last recorded request is the me call, the first made after login.
        val next = fake.requests.last().first
        assertEquals("Bearer tok1", next.headers["Authorization"])
        assertEquals(Session.deviceId(), next.headers["X-Device-Id"])
    }
}

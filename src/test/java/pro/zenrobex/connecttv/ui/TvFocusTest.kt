/*
 * Robolectric test of the focus highlight: a focused view is lifted to translationZ 4 and, unless
 * it has its own focus background, gets a GradientDrawable foreground, and both go away when focus
 * leaves. setUp logs in with a subscription that ends a day from now, so connect_btn on the home
 * screen is enabled and can take focus. focus makes a view focusable in touch mode first, because
 * in touch mode requestFocus refuses a view that is only focusable.
 */
package pro.zenrobex.connecttv.ui

import android.graphics.drawable.GradientDrawable
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pro.zenrobex.connecttv.FakeServer
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Session

@RunWith(RobolectricTestRunner::class)
class TvFocusTest {
    private val fake = FakeServer()

    @Before fun setUp() {
        fake.start()
        Session.clear()
        Session.setToken("t")
        // An active subscription keeps connect_btn enabled, so it can take focus.
        Session.subExpiryMs = System.currentTimeMillis() + 86_400_000L
    }

    @After fun tearDown() = fake.stop()

    private fun View.focus() {
        isFocusableInTouchMode = true
        requestFocus()
    }

    /**
     * Casts the foreground, so it throws on a view without the fill; use it only where a fill is
     * expected.
     */
    private fun shapeOf(v: View) = (v.foreground as GradientDrawable).shape

    @Test fun focusLightsTheViewAndBlurClearsIt() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val connect = home.findViewById<View>(R.id.connect_btn)
        val refresh = home.findViewById<View>(R.id.refresh_btn)
        connect.focus()
        // The fill's shape is expected to differ by view: an oval on connect_btn, a rectangle on
        // submit below.
        assertEquals(GradientDrawable.OVAL, shapeOf(connect))
        assertEquals(4f, connect.translationZ)
        // A view with its own focus background is raised but gets no fill.
        refresh.focus()
        // Moving focus to refresh_btn clears connect_btn's fill and lift.
        assertNull(connect.foreground)
        assertEquals(0f, connect.translationZ)
        assertNull(refresh.foreground)
        assertEquals(4f, refresh.translationZ)

        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        val submit = auth.findViewById<View>(R.id.submit)
        submit.focus()
        assertEquals(GradientDrawable.RECTANGLE, shapeOf(submit))
    }
}

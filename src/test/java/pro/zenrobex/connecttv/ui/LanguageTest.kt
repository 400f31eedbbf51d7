/*
 * Robolectric tests of choosing the app language. They open AuthActivity in login mode, pick a
 * language from the dialog behind language_btn, and check that the choice is stored in Session and
 * that the screen's strings follow it. setUp starts FakeServer and clears Session before each
 * test, so a language saved by one test does not carry into the next.
 * savedLanguageIsAppliedAtStart saves the tag and calls LanguageManager.applySaved before building
 * the activity, so the screen is created under the saved language.
 */
package pro.zenrobex.connecttv.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pro.zenrobex.connecttv.FakeServer
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Session

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    private val server = FakeServer()

    @Before
    fun setUp() {
        server.start()
        Session.clear()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Opens the screen in login mode, because the submit button's text differs by mode and the
     * asserts compare that text.
     */
    private fun authScreen() = Robolectric.buildActivity(
        AuthActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AuthActivity::class.java)
            .putExtra(AuthActivity.EXTRA_MODE_LOGIN, true),
    ).setup()

    private fun submitText(screen: AuthActivity) = screen.findViewById<TextView>(R.id.submit).text.toString()

    @Test
    fun pickingEnglishSavesItAndTheScreenTurnsEnglish() {
        val controller = authScreen()
        // With a cleared Session the test expects the default, Russian, so the login button reads
        // in Russian before any choice is made.
        assertEquals("Войти", submitText(controller.get()))

        controller.get().findViewById<MaterialButton>(R.id.language_btn).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.language_list)
        // The dialog lists eight language rows. The test relies on row 0 being Russian and row 1
        // English.
        assertEquals(8, list.childCount)
        // The current language, Russian, is the one marked.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.lang_selected).visibility)
        list.getChildAt(1).performClick()
        // Runs whatever work the click queued on the main thread, so the tag is saved and the
        // screen redrawn before the asserts read them.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("en", Session.getLanguageTag())
        assertEquals("Log in", submitText(controller.get()))
    }

    @Test
    fun savedLanguageIsAppliedAtStart() {
        Session.setLanguageTag("en")
        LanguageManager.applySaved()

        val screen = authScreen().get()
        assertEquals("Log in", submitText(screen))
        val button = screen.findViewById<MaterialButton>(R.id.language_btn)
        // The language button is checked by its content description and icon, and the description
        // must follow the chosen language too.
        assertEquals("App language", button.contentDescription)
        assertNotNull(button.icon)
    }
}

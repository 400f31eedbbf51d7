package pro.zenrobex.connecttv.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import pro.zenrobex.connecttv.R

/**
 * Common base for TV-shell screens. Applies a cross-cutting focus effect: whichever view currently
 * has focus gets a fill `foreground` highlight **+ 4dp elevation**, cleared when focus leaves it.
 *
 * This is done globally (a [android.view.ViewTreeObserver.OnGlobalFocusChangeListener] on the decor
 * view); text inputs, layout containers and views with their own focus background are handled apart.
 */
abstract class TvBaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One listener on the decor view covers every view in this window, with no per-view setup.
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { old, new ->
            applyFocusEffect(old, false)
            // The old view is cleared before the new one is lit. Either argument may be null, for
            // example when focus enters or leaves the window.
            applyFocusEffect(new, true)
        }
    }

    private fun applyFocusEffect(view: View?, focused: Boolean) {
        // Text inputs never get the fill or the elevation.
        if (view == null || isTextInput(view)) return
        // A non-clickable container with children is a layout, not a focus target.
        if (view is ViewGroup && view.childCount > 0 && !view.isClickable) return
        // Clear lingering selection + press state whenever focus leaves a view.
        if (!focused) { view.isSelected = false; view.isPressed = false }
        if (usesOwnFocusBackground(view)) {
            // Cleared so a fill never covers the view's own focus background.
            view.foreground = null
            view.translationZ = if (focused) FOCUS_ELEVATION else 0f
            return
        }
        // connect_btn gets the oval fill; every other view gets the standard fill.
        val circle = view.id == R.id.connect_btn
        view.foreground = if (focused)
            ContextCompat.getDrawable(this, if (circle) R.drawable.focus_fill_oval else R.drawable.focus_fill)
        else null
        // Reset to 0 on blur so that no view stays raised.
        view.translationZ = if (focused) FOCUS_ELEVATION else 0f
    }

    /** Views that keep their own focus background; only the 4dp elevation is applied via [applyFocusEffect]. */
    private fun usesOwnFocusBackground(v: View): Boolean = v.id == R.id.refresh_btn
        || v.id == R.id.menu_btn || v.id == R.id.language_btn || v.id == R.id.location_pick_btn

    private fun isTextInput(v: View): Boolean = v is EditText || v is TextInputLayout

    companion object {
        private const val FOCUS_ELEVATION = 4f   // dp
    }
}

/*
 * Keeps the app's display language. The tag stored in Session becomes a Locale that is applied to
 * the process default, to the system per-app setting on API 33 and up, and to the application
 * resources. applySaved applies the stored tag through the application instance. The picker lists
 * the eight languages, marking the current one, and choosing another saves it, applies it and
 * recreates the calling activity. applyToButton shows the current flag on a button and must be
 * called again after a change, as the start screen does in onResume.
 */
package pro.zenrobex.connecttv.ui

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import pro.zenrobex.connecttv.ConnectApp
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Session
import pro.zenrobex.connecttv.databinding.DialogLanguagePickerBinding
import pro.zenrobex.connecttv.databinding.ItemLanguageOptionBinding

/**
 * The app's language: saved in [Session], applied app-wide, chosen in a picker dialog.
 */
object LanguageManager {
    /**
     * The order sets the picker's rows and the fallback, since the first entry is used when the
     * stored tag matches none. Each entry pairs a language tag with its flag and its name.
     */
    private val languages = listOf(
        AppLanguage("ru", R.drawable.lang_ru, R.string.language_russian),
        AppLanguage("en", R.drawable.lang_en, R.string.language_english),
        AppLanguage("ky", R.drawable.lang_ky, R.string.language_kyrgyz),
        AppLanguage("kk", R.drawable.lang_kk, R.string.language_kazakh),
        AppLanguage("uz", R.drawable.lang_uz, R.string.language_uzbek),
        AppLanguage("tg", R.drawable.lang_tg, R.string.language_tajik),
        AppLanguage("hy", R.drawable.lang_hy, R.string.language_armenian),
        AppLanguage("ka", R.drawable.lang_ka, R.string.language_georgian),
    )

    /** An unknown saved tag falls back to the first language, Russian. */
    private fun current(): AppLanguage =
        languages.firstOrNull { it.tag == Session.getLanguageTag() } ?: languages[0]

    fun applySaved() = apply(ConnectApp.instance, current().tag)

    private fun apply(context: Context, tag: String) {
        // Every tag is a bare language code, so the locale carries no region.
        val locale = Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        val app = context.applicationContext
        // API 33+: the system keeps the per-app locale and relaunches the app's screens with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val lm = app.getSystemService(LocaleManager::class.java)
            // Set only when it differs, so applying the locale already in place makes no system
            // change.
            if (lm.applicationLocales != LocaleList(locale)) lm.applicationLocales = LocaleList(locale)
        }
        // Older systems (and the app's own resources at once): the configuration's locale.
        val res = app.resources
        // A copy of the current configuration with only the locale changed, so the other settings
        // stay as they were.
        val config = Configuration(res.configuration).apply { setLocale(locale) }
        @Suppress("DEPRECATION")
        res.updateConfiguration(config, res.displayMetrics)
    }

    fun showPicker(activity: Activity) {
        val b = DialogLanguagePickerBinding.inflate(activity.layoutInflater)
        val dialog = MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_ConnectVPN_AlertDialog)
            .setView(b.root)
            .create()
        // Read once, so each row compares against the language in force when the dialog opened.
        val currentTag = current().tag
        for (lang in languages) {
            // attachToParent true adds each row to the list as it is inflated, following the order
            // of languages.
            val row = ItemLanguageOptionBinding.inflate(activity.layoutInflater, b.languageList, true)
            row.langFlag.setImageResource(lang.flagRes)
            row.langTitle.setText(lang.titleRes)
            row.langSelected.visibility = if (lang.tag == currentTag) View.VISIBLE else View.INVISIBLE
            row.root.setOnClickListener {
                // The dialog closes on every choice; picking the current language stops here with
                // nothing saved or recreated.
                dialog.dismiss()
                if (lang.tag == currentTag) return@setOnClickListener
                // Saved first so later applySaved calls use the new tag; apply then changes the
                // resources, and recreate rebuilds this screen's views with them.
                Session.setLanguageTag(lang.tag)
                apply(activity, lang.tag)
                activity.recreate()
            }
        }
        b.languageCloseBtn.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    fun applyToButton(button: MaterialButton) {
        button.icon = ContextCompat.getDrawable(button.context, current().flagRes)
        // Untinted, so the flag keeps its colours.
        button.iconTint = null
        button.contentDescription = button.context.getString(R.string.language_button_desc)
    }
}

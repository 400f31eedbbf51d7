/*
 * Pairs a language tag with its flag drawable and title string.
 */
package pro.zenrobex.connecttv.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class AppLanguage(
    val tag: String,
    @DrawableRes val flagRes: Int,
    @StringRes val titleRes: Int
)

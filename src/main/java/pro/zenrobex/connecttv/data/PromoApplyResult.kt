/*
 * Pairs the message text from applying a promo code with a Profile.
 */
package pro.zenrobex.connecttv.data

data class PromoApplyResult(val message: String, val profile: Profile)

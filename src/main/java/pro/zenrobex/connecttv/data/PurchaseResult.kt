/*
 * Describes a purchase outcome: paid flag, payment details, optional QR and in-app flag.
 */
package pro.zenrobex.connecttv.data

data class PurchaseResult(
    val paid: Boolean,
    val method: String,
    val paymentId: Long,
    val paymentUrl: String?,
    val qrContent: String? = null,
    val inApp: Boolean = false,
)

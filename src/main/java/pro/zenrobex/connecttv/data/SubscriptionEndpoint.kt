/*
 * Holds one subscription link with its display label.
 */
package pro.zenrobex.connecttv.data

data class SubscriptionEndpoint(
    val link: String,
    val label: String,
)

package pro.zenrobex.connecttv.vpn

/**
 * Equality compares title and both package lists.
 */
data class ForcedBypassApp(
    val title: String,
    val packages: List<String>,
    val packageTokens: List<String>,
)

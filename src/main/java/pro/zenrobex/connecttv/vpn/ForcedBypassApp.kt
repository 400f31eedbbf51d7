package pro.zenrobex.connecttv.vpn

/**
 * Equality compares label and both package lists.
 */
data class ForcedBypassApp(
    val label: String,
    val packages: List<String>,
    val packageTokens: List<String>,
)

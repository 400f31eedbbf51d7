/*
 * Connection states that VpnController publishes through its StateFlow.
 */
package pro.zenrobex.connecttv.vpn

enum class VpnState { DISCONNECTED, CONNECTING, CONNECTED }

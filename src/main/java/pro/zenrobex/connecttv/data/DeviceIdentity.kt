/*
 * Returns a fresh random UUID string on each call; nothing here stores it.
 */
package pro.zenrobex.connecttv.data

import java.util.UUID

/** A random id for this install; [Session.deviceId] keeps it. */
object DeviceIdentity {
    fun generateId(): String = UUID.randomUUID().toString()
}

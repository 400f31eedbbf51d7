package pro.zenrobex.connecttv.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Хранилище авторизованной сессии.
 */
object Session {
    private const val PREFS = "connectvpn_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_EMAIL = "email"
    private const val KEY_IS_ADMIN = "is_admin"
    private const val KEY_PROMO = "promo"
    private const val KEY_BALANCE = "balance"
    private const val KEY_VPN_CONNECTED = "vpn_connected"


    private const val KEY_SUB_LINK = "sub_link"
    private const val KEY_SUB_LINKS = "sub_links"
    private const val KEY_SELECTED_SUB_LINK = "selected_sub_link"
    private const val KEY_SUB_LINK_TYPE = "sub_link_type"
    private const val KEY_SUB_EXPIRY = "sub_expiry"

    /**
     * The language sits in its own file so that clear() leaves it in place.
     */
    private const val PREFS_LANG = "connectvpn_language"
    private const val KEY_LANGUAGE = "language"

    /**
     * The device id also sits in its own file, outside the reach of clear().
     */
    private const val PREFS_DEVICE = "connectvpn_device"
    private const val KEY_DEVICE_ID = "device_id"

    private lateinit var prefs: SharedPreferences

    private lateinit var langPrefs: SharedPreferences

    private lateinit var devicePrefs: SharedPreferences

    fun init(context: Context) {
        // Holding the application context keeps this singleton from referencing an Activity.
        val app = context.applicationContext
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        langPrefs = app.getSharedPreferences(PREFS_LANG, Context.MODE_PRIVATE)
        devicePrefs = app.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE)
    }

    /**
     * Idempotent init: инициализирует хранилища, только если какое-либо из них
     * ещё не инициализировано.
     */
    fun ensureInit(context: Context) {
        // All three fields are checked, so a partly assigned state still triggers a full init.
        if (!::prefs.isInitialized || !::langPrefs.isInitialized || !::devicePrefs.isInitialized) {
            init(context)
        }
    }

    /**
     * A blank stored token reads as null, so isLoggedIn treats it as logged out.
     */
    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun setToken(v: String?) {
        // The token is trimmed first, and a null or blank result stores null, which removes the
        // key.
        prefs.edit(commit = true) { putString(KEY_TOKEN, v?.trim()?.takeIf { it.isNotBlank() }) }
    }

    fun getEmail(): String? = prefs.getString(KEY_EMAIL, null)

    fun setEmail(v: String?) {
        prefs.edit(commit = true) { putString(KEY_EMAIL, v) }
    }

    fun isAdmin(): Boolean = prefs.getBoolean(KEY_IS_ADMIN, false)

    fun setAdmin(v: Boolean) {
        prefs.edit(commit = true) { putBoolean(KEY_IS_ADMIN, v) }
    }

    fun getPromo(): String? = prefs.getString(KEY_PROMO, null)

    fun setPromo(v: String?) {
        prefs.edit(commit = true) { putString(KEY_PROMO, v) }
    }

    /**
     * The balance is stored as a Float, so values past about seven significant digits are rounded,
     * for example 1234567.89 becomes 1234567.875.
     */
    fun getBalance(): Double = prefs.getFloat(KEY_BALANCE, 0f).toDouble()

    fun setBalance(v: Double) {
        prefs.edit(commit = true) { putFloat(KEY_BALANCE, v.toFloat()) }
    }

    var subLink: String?
        get() = prefs.getString(KEY_SUB_LINK, null)
        set(v) {
            prefs.edit(commit = true) { putString(KEY_SUB_LINK, v) }
        }

    var subLinkType: String
        get() = prefs.getString(KEY_SUB_LINK_TYPE, "sub") ?: "sub"
        set(v) {
            // A blank type is saved as "sub", matching the getter's default when the key is
            // absent.
            prefs.edit(commit = true) { putString(KEY_SUB_LINK_TYPE, v.ifBlank { "sub" }) }
        }

    var selectedSubLink: String?
        get() = prefs.getString(KEY_SELECTED_SUB_LINK, null)?.takeIf { it.isNotBlank() }
        set(v) {
            // A blank selection is stored as null, which removes the key.
            prefs.edit(commit = true) { putString(KEY_SELECTED_SUB_LINK, v?.takeIf { it.isNotBlank() }) }
        }

    /** -1 — неизвестно, 0 — вечная, >0 — unix ms */
    var subExpiryMs: Long
        get() = prefs.getLong(KEY_SUB_EXPIRY, -1L)
        set(v) {
            prefs.edit(commit = true) { putLong(KEY_SUB_EXPIRY, v) }
        }

    var vpnConnected: Boolean
        get() = prefs.getBoolean(KEY_VPN_CONNECTED, false)
        set(v) {
            prefs.edit(commit = true) { putBoolean(KEY_VPN_CONNECTED, v) }
        }

    /**
     * Falls back to "ru" when the key is missing or the stored value is blank.
     */
    fun getLanguageTag(): String = langPrefs.getString(KEY_LANGUAGE, "ru")?.ifBlank { "ru" } ?: "ru"

    fun setLanguageTag(v: String) {
        langPrefs.edit(commit = true) { putString(KEY_LANGUAGE, v.ifBlank { "ru" }) }
    }

    fun isLoggedIn(): Boolean = !getToken().isNullOrBlank()

    fun hasActiveSubscriptionCached(): Boolean {
        // A logged-out user never counts as subscribed, whatever expiry is cached.
        if (!isLoggedIn()) return false
        val expiry = subExpiryMs
        // Expiry 0 is treated as never expiring, and a positive expiry is compared with the clock,
        // so a past timestamp gives false. The -1 "unknown" value also gives false.
        return when {
            expiry == 0L -> true
            expiry > 0L -> expiry > System.currentTimeMillis()
            else -> false
        }
    }

    fun subscriptionLinks(): List<SubscriptionEndpoint> {
        val raw = prefs.getString(KEY_SUB_LINKS, null).orEmpty()
        if (raw.isBlank()) {
            return fallbackSingleLink()
        }
        // Malformed JSON is treated the same as an empty array and uses the legacy fallback.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return fallbackSingleLink()
        val list = ArrayList<SubscriptionEndpoint>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, and a missing "link" yields an empty
            // string that the prefix check then drops.
            val item = arr.optJSONObject(i) ?: continue
            val link = item.optString("link").trim()
            if (!link.startsWith("vless://")) continue
            val label = item.optString("label").trim()
            list.add(SubscriptionEndpoint(link = link, label = label))
        }
        // On duplicate links the first entry's label wins.
        val distinct = list.distinctBy { it.link }
        return if (distinct.isEmpty()) fallbackSingleLink() else distinct
    }

    fun setSubscriptionLinks(links: List<SubscriptionEndpoint>) {
        // Unlike the reader, links here are not trimmed before the prefix check.
        val clean = links.filter { it.link.startsWith("vless://") }.distinctBy { it.link }
        val arr = JSONArray()
        clean.forEach { item ->
            arr.put(
                JSONObject()
                    .put("link", item.link)
                    .put("label", item.label),
            )
        }
        // The array is written before the selection is adjusted, so the selection is checked
        // against what was stored.
        prefs.edit(commit = true) { putString(KEY_SUB_LINKS, arr.toString()) }
        val current = selectedSubLink
        if (clean.isEmpty()) {
            selectedSubLink = null
        } else if (current.isNullOrBlank() || clean.none { it.link == current }) {
            selectedSubLink = clean.first().link
        }
    }

    private fun fallbackSingleLink(): List<SubscriptionEndpoint> {
        val legacy = subLink?.takeIf { it.startsWith("vless://") } ?: return emptyList()
        return listOf(SubscriptionEndpoint(link = legacy, label = ""))
    }

    /**
     * Idempotent deviceId getter — гарантирует, что в SharedPreferences есть значение,
     * генерит через [DeviceIdentity.generateId] при первом вызове. Сохраняет на устройстве
     * через `commit()`.
     */
    fun deviceId(): String {
        val existing = devicePrefs.getString(KEY_DEVICE_ID, null)
        // A blank stored id counts as missing and is regenerated.
        if (!existing.isNullOrBlank()) return existing
        val fresh = DeviceIdentity.generateId()
        devicePrefs.edit(commit = true) { putString(KEY_DEVICE_ID, fresh) }
        return fresh
    }

    fun clear() {
        // Only the session file is cleared, and the language and device files are left untouched.
        prefs.edit(commit = true) { clear() }
    }
}

/*
 * Turns each account, plan, payment, promo, invite and withdrawal action into one request, and the
 * JSON reply into a Kotlin data class. Every public function goes through call(), which builds the
 * URL from base(), takes headers from Session and returns the parsed reply. Fields are read with
 * opt defaults, so a missing field becomes 0, -1, false or an empty string rather than an error.
 * login and register are the only writers of Session here, through keepSession, so the next call
 * sends their token.
 */
package pro.zenrobex.connecttv.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import pro.zenrobex.connecttv.BuildConfig

/** A non-2xx reply: [httpCode] and the server's error text. */
class ApiException(val httpCode: Int, message: String) : Exception(message)

/** [subExpiryMs]: -1 none, 0 lifetime, >0 unix ms, as in [Session]. */
data class Profile(
    val email: String,
    val balance: Double,
    val subExpiryMs: Long,
    val emailVerified: Boolean,
    val phone: String,
    val countryCode: String,
)

data class Plan(val plan: String, val price: Double)

data class PlansResult(val plans: List<Plan>)

data class SubscriptionInfo(
    val active: Boolean,
    val lifetime: Boolean,
    val expiryMs: Long,
    val link: String,
    val linkType: String,
    val links: List<SubscriptionEndpoint>,
)

data class SupportLinks(val siteUrl: String, val telegramUrl: String)

data class InviteInfo(
    val promo: String,
    val invited: Int,
    val earned: Double,
    val discountPercent: Int,
    val rules: String,
)

/** Withdrawal rules: [feePercent] of the amount is kept, the rest is received. */
data class WithdrawInfo(val balance: Double, val minAmount: Double, val feePercent: Double)

/**
 * The ConnectVPN server: JSON over HTTP under `/app/api/`. Every call sends the session token and
 * the device id, runs on [Dispatchers.IO] and turns a non-2xx reply into [ApiException].
 */
object Api {
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * One client serves every call, so connections are reused. A connect over 15 s or a read stall
     * over 20 s throws IOException from execute, which is not an ApiException.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** The system property `connecttv.site` points runs and tests at another server. */
    private fun base() = (System.getProperty("connecttv.site") ?: BuildConfig.SITE_URL).trimEnd('/')

    /**
     * Without a body the request is a GET. With one, even the empty JSONObject that logout sends,
     * it is a POST of that JSON.
     */
    private suspend fun call(path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("${base()}/app/api/$path")
            .header("Accept", "application/json")
            .header("X-Device-Id", Session.deviceId())
        // With no stored token, as before login or register, no Authorization header is sent.
        Session.getToken()?.let { req.header("Authorization", "Bearer $it") }
        if (body != null) req.post(body.toString().toRequestBody(JSON_TYPE))
        http.newCall(req.build()).execute().use { resp ->
            val json = runCatching { JSONObject(resp.body.string()) }.getOrElse { JSONObject() }
            if (!resp.isSuccessful) {
                // The message is the reply's error field or, for a 503 without one, HTTP 503; use
                // closes the response either way.
                throw ApiException(resp.code, json.optString("error").ifBlank { "HTTP ${resp.code}" })
            }
            json
        }
    }

    /**
     * A missing sub_expiry_ms gives -1, meaning no subscription, and a missing balance gives 0.0.
     */
    private fun profile(j: JSONObject) = Profile(
        email = j.optString("email"),
        balance = j.optDouble("balance", 0.0),
        subExpiryMs = j.optLong("sub_expiry_ms", -1L),
        emailVerified = j.optBoolean("email_verified"),
        phone = j.optString("phone"),
        countryCode = j.optString("country_code"),
    )

    /** Keeps the session that login and register return. */
    private fun keepSession(j: JSONObject) {
        Session.setToken(j.optString("token"))
        Session.setEmail(j.optString("email"))
        Session.setAdmin(j.optBoolean("is_admin"))
        // A blank or absent promo is stored as null, not as an empty string.
        Session.setPromo(j.optString("promo").ifBlank { null })
        Session.setBalance(j.optDouble("balance", 0.0))
    }

    suspend fun login(email: String, password: String) =
        keepSession(call("login", JSONObject().put("email", email).put("password", password)))

    suspend fun register(email: String, password: String) =
        keepSession(call("register", JSONObject().put("email", email).put("password", password)))

    suspend fun logout() {
        call("logout", JSONObject())
    }

    suspend fun me(): Profile = profile(call("me"))

    suspend fun plans(): PlansResult {
        val arr = call("plans").optJSONArray("plans")
        // No plans array gives an empty list, and arr!! is then never reached; each entry needs a
        // plan string, or getString throws JSONException.
        val plans = (0 until (arr?.length() ?: 0)).map {
            val p = arr!!.getJSONObject(it)
            Plan(p.getString("plan"), p.optDouble("price", 0.0))
        }
        return PlansResult(plans)
    }

    suspend fun subscription(): SubscriptionInfo {
        val j = call("subscription")
        val arr = j.optJSONArray("links")
        // Entries that are not JSON objects are dropped.
        val links = (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }
            .map { SubscriptionEndpoint(it.optString("link"), it.optString("label")) }
        return SubscriptionInfo(
            active = j.optBoolean("active"),
            lifetime = j.optBoolean("lifetime"),
            expiryMs = j.optLong("expiry_ms", -1L),
            link = j.optString("link"),
            linkType = j.optString("link_type"),
            links = links,
        )
    }

    suspend fun supportLinks(): SupportLinks {
        val j = call("support")
        return SupportLinks(j.optString("site_url"), j.optString("telegram_url"))
    }

    suspend fun purchase(plan: String, renew: Boolean, useBalance: Boolean): PurchaseResult {
        val j = call("purchase", JSONObject().put("plan", plan).put("renew", renew).put("use_balance", useBalance))
        // payment_id defaults to 0; a blank URL or blank QR content becomes null.
        return PurchaseResult(
            paid = j.optBoolean("paid"),
            method = j.optString("method"),
            paymentId = j.optLong("payment_id"),
            paymentUrl = j.optString("payment_url").ifBlank { null },
            qrContent = j.optString("qr_content").ifBlank { null },
        )
    }

    /** True once the server reports the payment paid. */
    suspend fun paymentPaid(paymentId: Long): Boolean = call("payment/$paymentId").optBoolean("paid")

    suspend fun applyPromo(code: String): PromoApplyResult {
        val j = call("promo", JSONObject().put("code", code))
        // The reply must carry a profile object; without one, getJSONObject throws JSONException.
        return PromoApplyResult(j.optString("message"), profile(j.getJSONObject("profile")))
    }

    suspend fun invite(): InviteInfo {
        val j = call("invite")
        return InviteInfo(
            promo = j.optString("promo"),
            invited = j.optInt("invited"),
            earned = j.optDouble("earned", 0.0),
            discountPercent = j.optInt("discount_percent"),
            rules = j.optString("rules"),
        )
    }

    suspend fun withdrawInfo(): WithdrawInfo {
        // Without a body this is a GET of withdraw; withdraw() below POSTs to the same path.
        val j = call("withdraw")
        return WithdrawInfo(j.optDouble("balance", 0.0), j.optDouble("min_amount", 0.0), j.optDouble("fee_percent", 0.0))
    }

    /** Sends a withdrawal request; returns the balance left. Blank fields are not sent. */
    suspend fun withdraw(
        amount: Double,
        method: String,
        destination: String,
        bank: String = "",
        cardholder: String = "",
        network: String = "",
    ): Double {
        // amount, method and destination are always sent.
        val body = JSONObject().put("amount", amount).put("method", method).put("destination", destination)
        if (bank.isNotBlank()) body.put("bank", bank)
        if (cardholder.isNotBlank()) body.put("cardholder", cardholder)
        if (network.isNotBlank()) body.put("network", network)
        return call("withdraw", body).optDouble("balance", 0.0)
    }

    /** Asks for a reset code by email; returns the server's minimum password length. */
    suspend fun requestPasswordReset(email: String): Int =
        call("password-reset/request", JSONObject().put("email", email)).optInt("min_length", 6)

    /**
     * Returns nothing; a rejected code or password shows up only as ApiException from call.
     */
    suspend fun confirmPasswordReset(email: String, code: String, password: String) {
        call("password-reset/confirm", JSONObject().put("email", email).put("code", code).put("password", password))
    }

    suspend fun sendEmailCode() {
        call("email/send-code", JSONObject())
    }

    suspend fun verifyEmail(code: String) {
        call("email/verify", JSONObject().put("code", code))
    }

    suspend fun savePhone(countryCode: String, phone: String) {
        call("phone", JSONObject().put("country_code", countryCode).put("phone", phone))
    }
}

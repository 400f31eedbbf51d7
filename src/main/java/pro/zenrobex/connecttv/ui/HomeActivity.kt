/*
 * Shows the main TV screen, which holds the subscription status, the location choice, the connect
 * toggle and an overflow menu, and starts or stops the VPN through VpnController. Subscription
 * data arrives from intent extras, from the cached Session values or from Api.subscription(), and
 * all three paths end in updating the fields lastSubActive and hasLifetimeSub and then redrawing
 * through refreshLocationUi and updateActionUi. The location list goes from Session into
 * availableLinks and locationLabels, which are parallel lists indexed together by the picker.
 * While the activity is started, a coroutine tracks VpnController.state and another redraws the
 * remaining time every 30 seconds.
 */
package pro.zenrobex.connecttv.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenrobex.connecttv.R
import pro.zenrobex.connecttv.data.Api
import pro.zenrobex.connecttv.data.Session
import pro.zenrobex.connecttv.data.SubscriptionEndpoint
import pro.zenrobex.connecttv.databinding.ActivityHomeBinding
import pro.zenrobex.connecttv.update.AppUpdater
import pro.zenrobex.connecttv.vpn.VpnController
import pro.zenrobex.connecttv.vpn.VpnState
import pro.zenrobex.connecttv.vpn.XrayCore
import java.util.concurrent.TimeUnit

class HomeActivity : TvBaseActivity() {
    /**
     * Assigned in onCreate before any other method reads it, so every UI method depends on
     * onCreate having run first.
     */
    private lateinit var b: ActivityHomeBinding
    /**
     * Guards manualRefreshSubscription so a second press cannot start another request before the
     * first one finishes.
     */
    private var isManualRefreshing = false
    /**
     * Drives the connect button's enabled state, the text of the renew menu item and whether
     * toggleVpn may start a connection.
     */
    private var lastSubActive = false
    /**
     * True for a lifetime subscription, which hides the renew item and shows the lifetime text
     * instead of a countdown.
     */
    private var hasLifetimeSub = false
    /**
     * Filled only by refreshLocationUi from Session, and always kept the same length as
     * locationLabels so that one index matches across both lists.
     */
    private var availableLinks: List<SubscriptionEndpoint> = emptyList()
    private var locationLabels: List<String> = emptyList()

    /**
     * Registered when the activity is constructed, as the Activity Result API requires. The VPN
     * starts only if the user accepted the system permission dialog.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == RESULT_OK) VpnController.start(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Listeners are wired before the first render, and the cached state is drawn before the
        // network refresh so the screen is filled even when offline.
        b.menuBtn.setOnClickListener { showOverflowMenu(it) }
        b.connectBtn.setOnClickListener { toggleVpn() }
        b.languageBtn.setOnClickListener { LanguageManager.showPicker(this) }
        b.refreshBtn.setOnClickListener { manualRefreshSubscription() }

        setupLocationPicker()
        setupBrandTitle()
        applySubscriptionFromIntent(intent)
        updateLanguageButton()
        renderSubscriptionFromCache()
        observeState()
        refreshSubscription()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later calls to getIntent see the new extras, and not
        // only this call.
        setIntent(intent)
        applySubscriptionFromIntent(intent)
        renderSubscriptionFromCache()
    }

    private fun showOverflowMenu(anchor: View) {
        val popup = PopupMenu(this, anchor, 0, 0, R.style.Widget_ConnectVPN_PopupMenu)
        popup.menuInflater.inflate(R.menu.home_menu, popup.menu)
        // The renew item is hidden for lifetime subscriptions, and its label reads "renew" when a
        // subscription is active and "buy" otherwise.
        popup.menu.findItem(R.id.action_renew)?.let {
            it.isVisible = !hasLifetimeSub
            it.setTitle(if (lastSubActive) R.string.renew else R.string.buy_subscription)
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_balance -> startActivity(Intent(this, BalanceActivity::class.java))
                // Checks hasLifetimeSub again at click time, since the visibility rule above only
                // took effect when the menu was built.
                R.id.action_renew -> { if (!hasLifetimeSub) openRenew() }
                R.id.action_promo -> startActivity(Intent(this, PromoActivity::class.java))
                R.id.action_invite -> startActivity(Intent(this, InviteActivity::class.java))
                R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
                R.id.action_download_phone -> startActivity(Intent(this, DownloadPhoneActivity::class.java))
                R.id.action_logout -> logout()
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        popup.show()
    }

    private fun setupBrandTitle() {
        val full = getString(R.string.app_name)
        val span = SpannableString(full)
        val accentWord = "VPN"
        // indexOf returns -1 when app_name does not contain the accent word, and in that case the
        // title is shown without a coloured span.
        val start = full.indexOf(accentWord)
        if (start >= 0) {
            span.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.fuchsia_300)),
                start,
                start + accentWord.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        b.titleBrand.text = span
    }

    private fun setupLocationPicker() {
        b.locationPickBtn.setOnClickListener { showLocationPicker() }
    }

    private fun showLocationPicker() {
        // With no endpoints there is nothing to pick, so no dialog opens.
        if (availableLinks.isEmpty()) return

        // Build popup manually — plain TextViews, no Material DialogFragment
        val density = resources.displayMetrics.density
        val padPx = (12 * density).toInt()

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_dropdown_popup)
            setPadding(padPx, padPx, padPx, padPx)
        }

        // Header
        val header = TextView(this).apply {
            text = getString(R.string.location_label)
            setTextColor(ContextCompat.getColor(this@HomeActivity, R.color.text_primary))
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            val hp = (8 * density).toInt()
            setPadding(hp, hp, hp, hp)
        }
        container.addView(header)

        val dialog = AppCompatDialog(this).apply {
            setContentView(container)
            window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }

        val currentLink = Session.selectedSubLink
        // Falls back to the raw link when a label is missing for an index, though
        // refreshLocationUi normally builds one label per endpoint.
        availableLinks.forEachIndexed { index, endpoint ->
            val label = locationLabels.getOrNull(index) ?: endpoint.link
            val isSelected = endpoint.link == currentLink

            TextView(this).apply {
                text = label
                textSize = 16f
                // Rows must be focusable so that a TV remote's D-pad can move between them, and
                // focus is shown by the border set below.
                isFocusable = true
                isClickable = true
                setTextColor(
                    ContextCompat.getColor(
                        this@HomeActivity,
                        if (isSelected) R.color.fuchsia_300 else R.color.text_primary,
                    ),
                )
                val pad = (12 * density).toInt()
                setPadding(pad, pad, pad, pad)
                setOnFocusChangeListener { v, hasFocus ->
                    v.foreground = if (hasFocus) {
                        ContextCompat.getDrawable(this@HomeActivity, R.drawable.focus_border)
                    } else null
                }
                setOnClickListener {
                    // Only changes the stored selection. A running tunnel is not switched here, so
                    // when connected the user is told to reconnect.
                    if (Session.selectedSubLink != endpoint.link) {
                        Session.selectedSubLink = endpoint.link
                        b.locationDisplay.text = label
                        if (VpnController.state.value == VpnState.CONNECTED) {
                            Toast.makeText(this@HomeActivity, getString(R.string.location_reconnect_hint), Toast.LENGTH_SHORT).show()
                        }
                    }
                    dialog.dismiss()
                }
            }.also { container.addView(it) }
        }

        // Size: 60% width, wrap height
        val screenWidth = resources.displayMetrics.widthPixels
        // The dialog takes 60% of the screen width, for example 1152 px on a 1920 px wide display,
        // and wraps its content in height.
        dialog.window?.setLayout((screenWidth * 0.6f).toInt(), android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Writes server subscription data into Session and the activity fields, then rebuilds the
     * location list and button state. When preserveSelectedLocation is true, it keeps the user's
     * chosen location even if the server renamed or re-issued that endpoint.
     */
    private fun cacheSubscription(
        active: Boolean,
        lifetime: Boolean,
        expiryMs: Long,
        link: String,
        linkType: String,
        links: List<SubscriptionEndpoint>,
        preserveSelectedLocation: Boolean = false,
    ) {
        // The previous selection is captured before Session is changed, because
        // setSubscriptionLinks below overwrites the list that the selection must be matched
        // against.
        val previousSelectedLink = Session.selectedSubLink
        val previousLinks = Session.subscriptionLinks()
        val previousSelected = previousSelectedLink
            ?.let { selected -> previousLinks.firstOrNull { it.link == selected } }

        // Blank values leave the cached link and type as they were, but the expiry is always
        // overwritten.
        if (link.isNotBlank()) Session.subLink = link
        if (linkType.isNotBlank()) Session.subLinkType = linkType
        Session.subExpiryMs = expiryMs
        lastSubActive = active
        hasLifetimeSub = lifetime
        // When the server sends no list, a single vless link becomes a one-item list with an empty
        // label. Any other link leaves the stored list untouched.
        val incomingLinks = if (links.isNotEmpty()) {
            links
        } else if (link.startsWith("vless://")) {
            listOf(SubscriptionEndpoint(link, ""))
        } else {
            emptyList()
        }
        if (incomingLinks.isNotEmpty()) {
            val mergedLinks = dedupeEndpointsByIdentity(incomingLinks)
            val preferredSelection = if (
                preserveSelectedLocation &&
                !previousSelectedLink.isNullOrBlank() &&
                previousSelected != null
            ) {
                // Prefers an exact link match, then an endpoint with the same identity. For
                // example, a saved "Berlin" endpoint whose link changed is matched through the
                // label "berlin" and the selection moves to its new link.
                val selectedByLink = mergedLinks.firstOrNull { it.link == previousSelectedLink }
                val selectedByIdentity = mergedLinks.firstOrNull { endpointIdentity(it) == endpointIdentity(previousSelected) }
                selectedByLink?.link ?: selectedByIdentity?.link ?: previousSelectedLink
            } else {
                null
            }

            // If no incoming endpoint shares the previous selection's identity, the old endpoint
            // is put first so that the user's choice stays in the list.
            val updatedLinks = if (
                preserveSelectedLocation &&
                !previousSelectedLink.isNullOrBlank() &&
                previousSelected != null &&
                mergedLinks.none { endpointIdentity(it) == endpointIdentity(previousSelected) }
            ) {
                dedupeEndpointsByIdentity(listOf(previousSelected) + mergedLinks)
            } else {
                mergedLinks
            }

            Session.setSubscriptionLinks(updatedLinks)
            // With no preferred selection, refreshLocationUi later checks that the stored
            // selection still exists and otherwise falls back to the first endpoint.
            if (!preferredSelection.isNullOrBlank()) {
                Session.selectedSubLink = preferredSelection
            }
        }
        refreshLocationUi()
        updateActionUi()
    }

    private fun refreshLocationUi() {
        availableLinks = Session.subscriptionLinks()
        // Labels use the 1-based position for the fallback text, so the third unnamed endpoint
        // gets the fallback string with the number 3.
        locationLabels = availableLinks.mapIndexed { index, endpoint ->
            val cleanLabel = sanitizeLocationLabel(endpoint.label)
            when {
                cleanLabel.isNotBlank() -> cleanLabel
                else -> deriveLocationLabel(endpoint.link, index + 1)
            }
        }

        b.locationRow.visibility = if (locationLabels.isEmpty()) View.GONE else View.VISIBLE
        if (locationLabels.isEmpty()) {
            b.locationDisplay.text = "—"
            return
        }

        val selectedLink = Session.selectedSubLink
        // An unknown or null selection falls back to index 0 and is written back to Session, so
        // whenever the list is non-empty the selection points at an endpoint that exists.
        val selectedIndex = availableLinks.indexOfFirst { it.link == selectedLink }
            .takeIf { it >= 0 } ?: 0
        val selected = availableLinks.getOrNull(selectedIndex) ?: return
        Session.selectedSubLink = selected.link
        b.locationDisplay.text = locationLabels[selectedIndex]
    }

    /**
     * Picks a display name in this order: the URI fragment after percent-decoding and sanitizing,
     * then the host, then a numbered fallback string. For example, a link ending in "#Berlin"
     * gives "Berlin".
     */
    private fun deriveLocationLabel(link: String, index: Int): String {
        val uri = runCatching { Uri.parse(link) }.getOrNull()
        val fragment = uri?.fragment?.trim().orEmpty()
        val decodedFragment = sanitizeLocationLabel(Uri.decode(fragment))
        if (decodedFragment.isNotBlank()) {
            return decodedFragment
        }

        val host = uri?.host?.trim().orEmpty()
        if (host.isNotBlank()) {
            return host
        }

        return getString(R.string.location_item_fallback, index)
    }

    /**
     * Strips a trailing server tag: "Germany_app_ab12" becomes "Germany" and "Paris - site_x9"
     * becomes "Paris". The regex needs at least one space, underscore or hyphen before the tag.
     */
    private fun sanitizeLocationLabel(raw: String): String {
        if (raw.isBlank()) return ""
        val normalized = raw.trim()
        val withoutServerTagSuffix = normalized.replace(
            Regex("[\\s_-]+(?:apptv|app|site)_[a-z0-9]+$", RegexOption.IGNORE_CASE),
            "",
        )
        return withoutServerTagSuffix.trim('-', '_', ' ')
    }

    /**
     * Keeps the first endpoint seen for each identity, so list order decides which duplicate
     * survives.
     */
    private fun dedupeEndpointsByIdentity(endpoints: List<SubscriptionEndpoint>): List<SubscriptionEndpoint> =
        endpoints.distinctBy { endpointIdentity(it) }

    /**
     * Builds a case-insensitive key for treating two endpoints as the same location, using the
     * sanitized label, then the decoded fragment, then the host. The "link:" prefix marks the last
     * fallback, which is the raw trimmed link.
     */
    private fun endpointIdentity(endpoint: SubscriptionEndpoint): String {
        val cleanLabel = sanitizeLocationLabel(endpoint.label).lowercase()
        if (cleanLabel.isNotBlank()) {
            return cleanLabel
        }

        val uri = runCatching { Uri.parse(endpoint.link) }.getOrNull()
        val fragment = sanitizeLocationLabel(
            Uri.decode(uri?.fragment?.trim().orEmpty()),
        ).lowercase()
        if (fragment.isNotBlank()) {
            return fragment
        }

        val host = uri?.host?.trim()?.lowercase().orEmpty()
        if (host.isNotBlank()) {
            return host
        }

        return "link:${endpoint.link.trim()}"
    }

    private fun openRenew() {
        // Passes whether a subscription is active now, so RenewActivity can tell renewing apart
        // from a first purchase.
        startActivity(Intent(this, RenewActivity::class.java).putExtra(RenewActivity.EXTRA_RENEW_FLOW, lastSubActive))
    }

    private fun toggleVpn() {
        // Without a subscription a connected VPN can still be stopped; only a new start is refused.
        if (!lastSubActive && VpnController.state.value != VpnState.CONNECTED) {
            Toast.makeText(this, getString(R.string.no_subscription), Toast.LENGTH_SHORT).show()
            return
        }
        if (VpnController.state.value == VpnState.CONNECTED) {
            VpnController.stop(this); return
        }
        // A second press while connecting is refused here. The toast text is a fixed string, not a
        // string resource.
        if (VpnController.state.value == VpnState.CONNECTING) {
            Toast.makeText(this, "Подключение/отключение ещё выполняется, подождите…", Toast.LENGTH_SHORT).show()
            return
        }
        // Asks the server first so that a start uses current keys. If the request fails, the
        // cached subscription is used as long as it is active and has a link.
        lifecycleScope.launch {
            // Перед стартом запрашиваем актуальную подписку с сервера.
            val fresh = runCatching { Api.subscription() }.getOrNull()
            if (fresh == null || !fresh.active || fresh.link.isBlank()) {
                // Сервер не подтвердил подписку — пробуем локальный кэш, а если он пуст, показываем причину.
                if (!Session.hasActiveSubscriptionCached() || Session.subLink.isNullOrBlank()) {
                    Toast.makeText(
                        this@HomeActivity,
                        "Подписка не активна или ключ не получен. Обновите подписку.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@launch
                }
                // Кэш есть — небольшая пауза перед стартом.
                delay(600L)
            } else {
                // Сервер подтверждает — обновляем кэш.
                cacheSubscription(
                    active = fresh.active,
                    lifetime = fresh.lifetime,
                    expiryMs = fresh.expiryMs,
                    link = fresh.link,
                    linkType = fresh.linkType,
                    links = fresh.links,
                    preserveSelectedLocation = true,
                )
            }
            // The core check comes after the subscription refresh, so the cache may be updated
            // even when no connection can be made.
            if (!XrayCore.isAvailable()) {
                Toast.makeText(this@HomeActivity, "В этой сборке не подключено VPN-ядро (libv2ray). Реальное подключение недоступно.", Toast.LENGTH_LONG).show()
                return@launch
            }
            // VpnService.prepare returns null once the user has already granted VPN permission.
            // Otherwise the system consent screen is shown first.
            val prepareIntent = VpnService.prepare(this@HomeActivity)
            if (prepareIntent != null) vpnPermission.launch(prepareIntent) else VpnController.start(this@HomeActivity)
        }
    }

    private fun observeState() {
        lifecycleScope.launch {
            // Both child coroutines are cancelled when the activity stops and started again when
            // it starts, so nothing polls while the screen is hidden.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    VpnController.state.collect { renderConnectionState(it) }
                }
                launch {
                    while (true) {
                        // Reads the current fields on each tick, so changes made by
                        // cacheSubscription also show up here within 30 seconds.
                        b.timeLeft.text = formatTimeLeft(lastSubActive, hasLifetimeSub, Session.subExpiryMs)
                        delay(30_000)
                    }
                }
            }
        }
    }

    private fun refreshSubscription() {
        lifecycleScope.launch {
            // On a network or parse failure the screen is redrawn from cache and the cached values
            // are left unchanged.
            val info = runCatching { Api.subscription() }.getOrElse {
                renderSubscriptionFromCache()
                return@launch
            }
            cacheSubscription(
                active = info.active,
                lifetime = info.lifetime,
                expiryMs = info.expiryMs,
                link = info.link,
                linkType = info.linkType,
                links = info.links,
                preserveSelectedLocation = true,
            )
            b.timeLeft.text = formatTimeLeft(info.active, info.lifetime, info.expiryMs)
        }
    }

    private fun manualRefreshSubscription() {
        if (isManualRefreshing) return
        isManualRefreshing = true
        b.refreshBtn.isEnabled = false
        // The spin is only visual, and the button stays disabled until the request finishes
        // whether it succeeded or failed.
        b.refreshBtn.animate().rotationBy(360f).setDuration(500).start()

        lifecycleScope.launch {
            val info = runCatching { Api.subscription() }.getOrNull()
            if (info != null) {
                cacheSubscription(
                    active = info.active,
                    lifetime = info.lifetime,
                    expiryMs = info.expiryMs,
                    link = info.link,
                    linkType = info.linkType,
                    links = info.links,
                    preserveSelectedLocation = true,
                )
                b.timeLeft.text = formatTimeLeft(info.active, info.lifetime, info.expiryMs)
                Toast.makeText(this@HomeActivity, getString(R.string.subscription_updated), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@HomeActivity, getString(R.string.server_connection_error), Toast.LENGTH_SHORT).show()
            }
            isManualRefreshing = false
            b.refreshBtn.isEnabled = true
        }
    }

    private fun renderSubscriptionFromCache() {
        val expiryMs = Session.subExpiryMs
        // An expiry of 0 in the cache is read as a lifetime subscription.
        hasLifetimeSub = expiryMs == 0L
        lastSubActive = Session.hasActiveSubscriptionCached()
        refreshLocationUi()
        updateActionUi()
        b.timeLeft.text = formatTimeLeft(lastSubActive, hasLifetimeSub, expiryMs)
    }

    private fun applySubscriptionFromIntent(intent: Intent?) {
        // Does nothing unless the expiry extra is present. With only expiry 0 supplied, lifetime
        // and active both default to true, and a future expiry alone gives active true.
        if (intent == null || !intent.hasExtra(EXTRA_SUB_EXPIRY_MS)) return
        val expiryMs = intent.getLongExtra(EXTRA_SUB_EXPIRY_MS, Session.subExpiryMs)
        val lifetime = intent.getBooleanExtra(EXTRA_SUB_LIFETIME, expiryMs == 0L)
        val active = intent.getBooleanExtra(EXTRA_SUB_ACTIVE, lifetime || expiryMs > System.currentTimeMillis())
        Session.subExpiryMs = expiryMs
        hasLifetimeSub = lifetime
        lastSubActive = active
        refreshLocationUi()
        updateActionUi()
    }

    /**
     * Lifetime takes priority over the active flag. Under an hour is rounded up to whole minutes,
     * so 90 seconds shows 2 minutes. Longer times show days and the remaining hours, so 26 hours
     * shows 1 day 2 hours, and 50 minutes shows 50 minutes.
     */
    private fun formatTimeLeft(active: Boolean, lifetime: Boolean, expiryMs: Long): String {
        return when {
            lifetime -> getString(R.string.lifetime_active)
            !active -> getString(R.string.no_subscription)
            else -> {
                val ms = expiryMs - System.currentTimeMillis()
                if (ms <= 0) getString(R.string.no_subscription)
                else if (ms < TimeUnit.HOURS.toMillis(1)) {
                    val minutes = kotlin.math.ceil(ms / 60000.0).toInt().coerceAtLeast(1)
                    "$minutes мин."
                } else {
                    val d = TimeUnit.MILLISECONDS.toDays(ms)
                    val h = TimeUnit.MILLISECONDS.toHours(ms) % 24
                    (if (d > 0) "$d дн. " else "") + "$h ч."
                }
            }
        }
    }

    private fun logout() {
        lifecycleScope.launch {
            // A failed server logout is ignored, and the VPN is still stopped and the session
            // cleared locally.
            runCatching { Api.logout() }
            VpnController.stop(this@HomeActivity)
            Session.clear()
            // Clearing the task means Back cannot return to this screen after logout.
            startActivity(Intent(this@HomeActivity, PlansActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        updateLanguageButton()
        // The cache is drawn first for an immediate display, then refreshed from the server.
        renderSubscriptionFromCache()
        refreshSubscription()
        runCatching { AppUpdater.resumePendingInstall(this) }
        // Фоновая проверка новой версии: если загрузка уже идёт — пропускаем.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                if (!AppUpdater.shouldCheckUpdates()) return@launch
                if (AppUpdater.hasPendingDownload(this@HomeActivity)) return@launch
                val info = AppUpdater.fetchLatestInfo() ?: return@launch
                if (!AppUpdater.updateAvailable(this@HomeActivity, info)) return@launch
                AppUpdater.enqueueDownload(this@HomeActivity, info.downloadUrl, info.sha256)
            }
        }
    }

    private fun updateLanguageButton() {
        LanguageManager.applyToButton(b.languageBtn)
    }

    private fun updateActionUi() {
        renderConnectionState(VpnController.state.value)
    }

    private fun renderConnectionState(state: VpnState) {
        when (state) {
            VpnState.CONNECTED -> {
                b.status.setText(R.string.connected)
                b.status.setTextColor(ContextCompat.getColor(this, R.color.fuchsia_300))
                b.connectBtn.setBackgroundResource(R.drawable.bg_connect_toggle_on)
                b.connectBtn.iconTint = ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.fuchsia_300),
                )
                b.connectBtn.contentDescription = getString(R.string.disconnect)
            }
            VpnState.CONNECTING -> {
                b.status.text = "…"
                b.status.setTextColor(ContextCompat.getColor(this, R.color.text_muted))
                b.connectBtn.setBackgroundResource(R.drawable.bg_connect_toggle_off)
                b.connectBtn.iconTint = ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.text_muted),
                )
                b.connectBtn.contentDescription = getString(R.string.connect)
            }
            VpnState.DISCONNECTED -> {
                b.status.setText(R.string.disconnected)
                b.status.setTextColor(ContextCompat.getColor(this, R.color.text_muted))
                b.connectBtn.setBackgroundResource(R.drawable.bg_connect_toggle_off)
                b.connectBtn.iconTint = ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.text_muted),
                )
                b.connectBtn.contentDescription = getString(R.string.connect)
            }
        }

        // Mirrors toggleVpn: without an active subscription the button stays usable only to
        // disconnect, and is otherwise dimmed and disabled.
        val canConnect = lastSubActive || state == VpnState.CONNECTED
        b.connectBtn.isEnabled = canConnect
        b.connectBtn.alpha = if (canConnect) 1f else 0.75f
    }

    companion object {
        /**
         * Intent extra keys read by applySubscriptionFromIntent.
         */
        const val EXTRA_SUB_ACTIVE = "extra_sub_active"
        const val EXTRA_SUB_EXPIRY_MS = "extra_sub_expiry_ms"
        const val EXTRA_SUB_LIFETIME = "extra_sub_lifetime"
    }
}

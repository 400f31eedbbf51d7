/*
 * Works out which installed packages should bypass the tunnel, using a fixed table of streaming
 * apps. forcedBypassPackages reads the installed package names once. Then, for each table entry,
 * it adds the entry's exact ids that are installed, plus every installed package whose name
 * contains one of the entry's tokens, ignoring case. The result keeps first-match order and holds
 * no duplicates. If listing installed packages throws, the installed set is empty, so the result
 * is empty too.
 */
package pro.zenrobex.connecttv.vpn

import android.content.Context
import android.content.pm.PackageManager

/**
 * Streaming apps that are forced to bypass the tunnel.
 *
 * An installed app matches either by an exact package id or by a package-id
 * substring token (case-insensitive).
 */
object WhitelistApps {

    /**
     * Tokens are plain substring tests, so a broad token matches more than the listed ids. For
     * example, "premier" also matches "gmp.tnt_premier", and "kion" matches any installed package
     * whose name contains those letters.
     */
    val FORCED_BYPASS: List<ForcedBypassApp> = listOf(
        // ── Wink ───────────────────────────────────────────────────────────
        ForcedBypassApp(
            label = "Wink",
            packages = listOf("ru.rt.video.app.tv", "ru.rt.video.app"),
            packageTokens = listOf("rt.video"),
        ),
        // ── Premier ────────────────────────────────────────────────────────
        ForcedBypassApp(
            label = "Premier",
            packages = listOf("gmp.tnt_premier", "ru.tnt_premier.tv"),
            packageTokens = listOf("tnt_premier", "premier"),
        ),
        // ── ivi ────────────────────────────────────────────────────────────
        ForcedBypassApp(
            label = "ivi",
            packages = listOf("ru.ivi.client", "ru.ivi.client.tv"),
            packageTokens = listOf("ivi.client"),
        ),
        // ── Кинопоиск ──────────────────────────────────────────────────────
        ForcedBypassApp(
            label = "Кинопоиск",
            packages = listOf("ru.kinopoisk", "ru.kinopoisk.tv"),
            packageTokens = listOf("kinopoisk"),
        ),
        // ── КИОН ───────────────────────────────────────────────────────────
        ForcedBypassApp(
            label = "KION",
            packages = listOf("ru.mts.mtstv"),
            packageTokens = listOf("mts.mtstv", "kion"),
        ),
        // ── Смотрёшка ──────────────────────────────────────────────────────
        ForcedBypassApp(
            label = "Смотрёшка",
            packages = listOf("tv.lfstrm.smotreshka"),
            packageTokens = listOf("smotreshka", "lfstrm"),
        ),
        // ── Okko ───────────────────────────────────────────────────────────
        ForcedBypassApp(
            label = "Okko",
            packages = listOf("ru.more.play", "ru.okko.tv"),
            packageTokens = listOf("okko", "more.play"),
        ),
        // ── RUTUBE ─────────────────────────────────────────────────────────
        ForcedBypassApp(
            label = "RUTUBE",
            packages = listOf("ru.rutube.app", "rtb.mobile.android", "ru.rutube.player.tv"),
            packageTokens = listOf("rutube"),
        ),
        // ── START ──────────────────────────────────────────────────────────
        ForcedBypassApp(
            label = "START",
            packages = listOf("ru.start.androidmobile", "ru.start.tv"),
            packageTokens = listOf("start.android", "start.tv"),
        ),
        // ── VK Видео ───────────────────────────────────────────────────────
        ForcedBypassApp(
            label = "VK Видео",
            packages = listOf("com.vk.tv", "com.vk.video", "com.vkontakte.android"),
            packageTokens = listOf("vk.tv", "vk.video"),
        ),
        // ── VK Play ────────────────────────────────────────────────────────
        ForcedBypassApp(
            label = "VK Play",
            packages = listOf("live.vkplay.app", "live.vkplay.tv"),
            packageTokens = listOf("vkplay"),
        ),
    )

    fun forcedBypassPackages(context: Context): Set<String> {
        val pm = context.packageManager
        val installed = installedPackageNames(pm)
        // LinkedHashSet keeps insertion order and stores a package once, even when it is hit by an
        // exact id and a token, or by two entries.
        val result = LinkedHashSet<String>()

        for (app in FORCED_BYPASS) {
            for (pkg in app.packages) {
                // Exact-id matching is case-sensitive, unlike the token check below.
                if (pkg in installed) result.add(pkg)
            }
            for (token in app.packageTokens) {
                // Each token scans every installed name, so the work grows with tokens times
                // installed packages.
                for (pkg in installed) {
                    if (pkg.contains(token, ignoreCase = true)) result.add(pkg)
                }
            }
        }

        return result
    }

    private fun installedPackageNames(pm: PackageManager): Set<String> =
        runCatching {
            // Flag 0 requests no extra package details, since only the names are used.
            @Suppress("DEPRECATION")
            pm.getInstalledPackages(0).mapNotNull { it.packageName }.toSet()
        }.getOrDefault(emptySet())
}

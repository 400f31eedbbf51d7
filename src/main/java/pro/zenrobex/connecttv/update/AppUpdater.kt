/*
 * Checks a remote endpoint for a newer build of the app, downloads it with the system
 * DownloadManager, verifies it by SHA-256 and hands it to the package installer. All state lives
 * in one private SharedPreferences file: a cached hash of the running APK, the pending download
 * (its id, the version code it was queued from and the expected hash), and an "accepted" remote
 * hash together with the version code from which it counts as installed. The usual order is
 * fetchLatestInfo, then updateAvailable, enqueueDownload, and finally onDownloadComplete or
 * resumePendingInstall, which ends in installApk. Most entry points first call pendingDownloadId,
 * which drops stale pending state once the app's version code has changed.
 */
package pro.zenrobex.connecttv.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import pro.zenrobex.connecttv.R

object AppUpdater {
    /**
     * A JVM system property overrides the built-in base URL; trailing slashes are trimmed so
     * request paths can be appended with a leading "/".
     */
    private fun base() = (System.getProperty("connecttv.updates") ?: "https://updates.example").trimEnd('/')
    private const val PREFS = "connectvpn_updater"
    private const val KEY_INSTALLED_VC = "installed_vc"
    private const val KEY_INSTALLED_SRC_PATH = "installed_src_path"
    private const val KEY_INSTALLED_SRC_SIZE = "installed_src_size"
    private const val KEY_INSTALLED_SRC_MTIME = "installed_src_mtime"
    private const val KEY_INSTALLED_SHA = "installed_sha"
    private const val KEY_PENDING_DOWNLOAD_ID = "pending_download_id"
    private const val KEY_PENDING_SOURCE_VC = "pending_source_vc"
    private const val KEY_PENDING_EXPECTED_SHA = "pending_expected_sha"
    /**
     * The accepted hash and its version code together stop updateAvailable from offering a build
     * that is already installed, or older than the installed one.
     */
    private const val KEY_ACCEPTED_REMOTE_SHA = "accepted_remote_sha"
    private const val KEY_ACCEPTED_REMOTE_VC = "accepted_remote_vc"
    private const val APK_FILENAME = "TVConnectVPN.apk"

    /**
     * The timeouts bound a single connect and each read, so fetchLatestInfo fails into null rather
     * than hanging on a stalled server.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun currentVersionCode(context: Context): Long {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // From API 28 the full long version code is read; older releases only have the int
        // versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
    }

    /**
     * All three pending keys are removed in one edit, so a later read never sees an id without its
     * source version code and expected hash.
     */
    private fun clearPending(context: Context) {
        prefs(context).edit()
            .remove(KEY_PENDING_DOWNLOAD_ID)
            .remove(KEY_PENDING_SOURCE_VC)
            .remove(KEY_PENDING_EXPECTED_SHA)
            .apply()
    }

    private fun pendingExpectedSha(context: Context): String? =
        prefs(context).getString(KEY_PENDING_EXPECTED_SHA, null)

    /**
     * The hash is trimmed and lowercased before it is stored, so it compares with sha256() output;
     * a blank hash is ignored, which leaves any earlier accepted entry in place.
     */
    private fun markAcceptedRemoteSha(
        context: Context,
        remoteSha256: String,
        installedVersionCode: Long = currentVersionCode(context),
    ) {
        val normalized = remoteSha256.trim().lowercase()
        if (normalized.isEmpty()) return
        prefs(context).edit()
            .putString(KEY_ACCEPTED_REMOTE_SHA, normalized)
            .putLong(KEY_ACCEPTED_REMOTE_VC, installedVersionCode)
            .apply()
    }

    /**
     * Returns true only when the stored hash matches, the stored version code is positive and the
     * app is now at or above it. Example: a hash accepted at version 42 stops counting if the app
     * is downgraded to 41, and it is offered again.
     */
    private fun isAcceptedRemoteSha(context: Context, remoteSha256: String): Boolean {
        val normalized = remoteSha256.trim().lowercase()
        if (normalized.isEmpty()) return false
        val prefs = prefs(context)
        val acceptedSha = prefs.getString(KEY_ACCEPTED_REMOTE_SHA, null)?.trim()?.lowercase()
            ?: return false
        if (!acceptedSha.equals(normalized, ignoreCase = true)) return false
        val acceptedVersionCode = prefs.getLong(KEY_ACCEPTED_REMOTE_VC, -1L)
        if (acceptedVersionCode <= 0) return false
        return currentVersionCode(context) >= acceptedVersionCode
    }

    /**
     * Returns the queued download id, or -1. If the version code has changed since the download
     * was queued, the download is treated as finished. Example: queued at 10, now running 11, so
     * the expected hash is accepted at 11, pending state is cleared and -1 is returned. A missing
     * source version code (-1) leaves the id valid.
     */
    private fun pendingDownloadId(context: Context): Long {
        val prefs = prefs(context)
        val id = prefs.getLong(KEY_PENDING_DOWNLOAD_ID, -1L)
        if (id <= 0L) return -1L
        val sourceVc = prefs.getLong(KEY_PENDING_SOURCE_VC, -1L)
        val currentVc = currentVersionCode(context)
        if (sourceVc > 0L && sourceVc != currentVc) {
            if (currentVc > sourceVc) {
                val expectedSha = prefs.getString(KEY_PENDING_EXPECTED_SHA, null)
                if (!expectedSha.isNullOrBlank()) {
                    markAcceptedRemoteSha(context, expectedSha, currentVc)
                }
            }
            clearPending(context)
            return -1L
        }
        return id
    }

    /**
     * Yields null when the id is not positive or DownloadManager has no row for it, for example
     * after the task was removed; the cursor is closed by use.
     */
    private fun queryDownloadStatus(context: Context, downloadId: Long): Int? {
        if (downloadId <= 0L) return null
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        var status: Int? = null
        dm.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            }
        }
        return status
    }

    /**
     * True while a queued download is pending, running or paused, or has finished with a usable
     * file. A finished file is dropped, and its hash accepted, when it matches the installed APK
     * or is an older build of this package.
     */
    fun hasPendingDownload(context: Context): Boolean {
        val pendingId = pendingDownloadId(context)
        if (pendingId <= 0L) return false
        val status = queryDownloadStatus(context, pendingId)
        if (status == null) {
            clearPending(context)
            return false
        }
        if (status == DownloadManager.STATUS_FAILED) {
            clearPending(context)
            return false
        }
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            if (!apkFile(context).exists()) {
                clearPending(context)
                return false
            }
            // Hashing errors give null, which skips the comparison with the installed hash below
            // rather than throwing.
            val downloadedSha = runCatching { sha256(apkFile(context)) }.getOrNull()
            val installedSha = installedApkSha256(context)
            if (!downloadedSha.isNullOrBlank() && !installedSha.isNullOrBlank() &&
                downloadedSha.equals(installedSha, ignoreCase = true)
            ) {
                markAcceptedRemoteSha(context, downloadedSha)
                clearPending(context)
                return false
            }
            // A null version code (an unparsable file, or another package) skips the age check, so
            // such a file still counts as pending.
            val downloadedVersionCode = apkArchiveVersionCode(context, apkFile(context))
            val installedVersionCode = currentVersionCode(context)
            if (downloadedVersionCode != null && downloadedVersionCode < installedVersionCode) {
                val remoteSha = downloadedSha ?: pendingExpectedSha(context)
                if (!remoteSha.isNullOrBlank()) {
                    markAcceptedRemoteSha(context, remoteSha, installedVersionCode)
                }
                clearPending(context)
                return false
            }
        }
        return true
    }

    /**
     * Runs completion handling again for the stored id, for example once the user comes back after
     * granting install permission; it returns false when nothing is queued.
     */
    fun resumePendingInstall(context: Context): Boolean {
        val pendingId = pendingDownloadId(context)
        if (pendingId <= 0L) return false
        return onDownloadComplete(context, pendingId)
    }

    /**
     * Performs a blocking HTTP call and returns null on any failure: a non-2xx reply, an empty
     * body, an "error" field, malformed JSON, a missing sha256 or download_url, or an I/O error.
     * size and mtime default to 0, and the hash is lowercased to match sha256() output.
     */
    fun fetchLatestInfo(): AppUpdateInfo? {
        return try {
            val req = Request.Builder()
                .url("${base()}/app/api/version-tv")
                .get()
                .header("Accept", "application/json")
                .build()
            // A "return null" inside the lambda returns from fetchLatestInfo itself, and use still
            // closes the response.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val bodyStr = resp.body?.string() ?: return null
                val root = JSONObject(bodyStr)
                if (root.has("error")) return null
                AppUpdateInfo(
                    root.getString("sha256").lowercase(),
                    root.optLong("size", 0L),
                    root.optLong("mtime", 0L),
                    root.getString("download_url"),
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * True, если установленная APK отличается по SHA-256 от серверной.
     *
     * Если уже скачанный файл совпадает с серверным, а установленная APK тоже
     * совпадает с ним — обновление уже применено, и ложного «обновить» не будет.
     */
    fun updateAvailable(context: Context, info: AppUpdateInfo): Boolean {
        // An accepted hash wins before any file is hashed, so after an update is installed the
        // same server build is never offered again.
        if (!shouldCheckUpdates()) return false
        if (isAcceptedRemoteSha(context, info.sha256)) return false

        val file = apkFile(context)
        // When the file already downloaded equals the server build, only the installed hash
        // decides. If it also matches, the update has been applied, so the hash is recorded and
        // pending state cleared; otherwise the update is reported so the file can be installed.
        if (file.exists()) {
            val fileSha = runCatching { sha256(file) }.getOrNull()
            if (!fileSha.isNullOrBlank() && fileSha.equals(info.sha256, ignoreCase = true)) {
                val installedSha = installedApkSha256(context)
                return if (!installedSha.isNullOrBlank() && installedSha.equals(info.sha256, ignoreCase = true)) {
                    markAcceptedRemoteSha(context, info.sha256)
                    clearPending(context)
                    false
                } else {
                    true
                }
            }
        }

        // If the running APK cannot be hashed, an update is reported rather than hidden.
        val installedSha = installedApkSha256(context)
        if (installedSha.isNullOrBlank()) return true
        val sameSha = installedSha.equals(info.sha256, ignoreCase = true)
        if (sameSha) markAcceptedRemoteSha(context, info.sha256)
        return !sameSha
    }

    /**
     * SHA-256 APK, под которой сейчас запущено приложение (ApplicationInfo.sourceDir).
     * Кэшируется в prefs по versionCode, пути, размеру и mtime файла: если что-то
     * из этого изменилось — пересчёт, иначе sha берётся из кэша.
     */
    fun installedApkSha256(context: Context): String? = try {
        // sourceDir is the path of the base APK the process runs from. Hashing it is costly, so
        // the result is cached and reused only while the version code, path, size and mtime all
        // match the stored values. Any exception, including a hashing failure, gives null.
        val apkFile = File(context.applicationInfo.sourceDir)
        if (!apkFile.exists()) null
        else {
            val vc = currentVersionCode(context)
            val path = apkFile.absolutePath
            val size = apkFile.length()
            val mtime = apkFile.lastModified()
            val p = prefs(context)
            val cachedVc = p.getLong(KEY_INSTALLED_VC, -1L)
            val cachedPath = p.getString(KEY_INSTALLED_SRC_PATH, null)
            val cachedSize = p.getLong(KEY_INSTALLED_SRC_SIZE, -1L)
            val cachedMtime = p.getLong(KEY_INSTALLED_SRC_MTIME, -1L)
            val cached = p.getString(KEY_INSTALLED_SHA, null)
            if (cachedVc == vc && cachedPath == path &&
                cachedSize == size && cachedMtime == mtime &&
                !cached.isNullOrEmpty()
            ) {
                cached
            } else {
                val fresh = sha256(apkFile)
                p.edit()
                    .putLong(KEY_INSTALLED_VC, vc)
                    .putString(KEY_INSTALLED_SRC_PATH, path)
                    .putLong(KEY_INSTALLED_SRC_SIZE, size)
                    .putLong(KEY_INSTALLED_SRC_MTIME, mtime)
                    .putString(KEY_INSTALLED_SHA, fresh)
                    .apply()
                fresh
            }
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Streams the file in 64 KiB chunks, so a large APK is never read fully into memory. I/O
     * errors propagate, and callers wrap this in runCatching.
     */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream; stopping on 0 as well also ends the loop.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so a byte of -1 gives "ff" and the digest is
        // 64 characters long.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Reads the version code from the APK's manifest without installing it. Gives null when the
     * file is missing or unparsable, or when it declares another package name, so a foreign APK is
     * never compared by version.
     */
    private fun apkArchiveVersionCode(context: Context, apkFile: File): Long? {
        if (!apkFile.exists()) return null
        return try {
            // API 33 added the PackageInfoFlags overload; older releases use the int-flags form.
            val archiveInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    android.content.pm.PackageManager.PackageInfoFlags.of(0L),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            } ?: return null
            if (archiveInfo.packageName != context.packageName) return null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archiveInfo.longVersionCode
            else archiveInfo.versionCode.toLong()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Ставим скачивание обновления, если в DownloadManager уже нет незавершённой
     * (не упавшей) задачи — тогда возвращаем её id.
     * [expectedSha256] — sha скачиваемого файла (с сервера); сохраняем, чтобы позже
     * отметить его принятым, если файл не удастся прохешировать. Возвращает downloadId.
     */
    fun enqueueDownload(context: Context, downloadUrl: String, expectedSha256: String? = null): Long {
        // Returns -1 without queuing anything when update checks are off.
        if (!shouldCheckUpdates()) return -1L
        val existingId = pendingDownloadId(context)
        // Any non-failed task is reused rather than queued again, and its id returned; a finished
        // one only while it holds the same build (expected hash).
        if (existingId > 0L) {
            val status = queryDownloadStatus(context, existingId)
            // A blank new hash counts as the same build. The stored hash is already lowercased,
            // and ignoreCase covers the server's case. With no stored hash the comparison is
            // false, so a finished task is not reused.
            val sameBuild = expectedSha256.isNullOrBlank() ||
                expectedSha256.trim().equals(pendingExpectedSha(context), ignoreCase = true)
            if (status != null && status != DownloadManager.STATUS_FAILED &&
                (sameBuild || status != DownloadManager.STATUS_SUCCESSFUL)
            ) {
                return existingId
            }
            clearPending(context)
        }
        // При повторном скачивании чистим старый файл, чтобы хэш нового был честный.
        apkFile(context).delete()

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The destination is the same app-specific file that apkFile returns, so the later hash
        // and install steps act on exactly this download. Roaming and metered networks are both
        // allowed.
        val req = DownloadManager.Request(Uri.parse(downloadUrl))
            .setTitle(context.getString(R.string.update_notif_title))
            .setDescription(context.getString(R.string.update_notif_desc))
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, APK_FILENAME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverRoaming(true)
            .setAllowedOverMetered(true)
        val id = dm.enqueue(req)
        // The source version code lets pendingDownloadId tell when this build has been installed.
        // A blank expected hash removes the key, so a hash left from an earlier task is not
        // checked against this file.
        prefs(context).edit().apply {
            putLong(KEY_PENDING_DOWNLOAD_ID, id)
            putLong(KEY_PENDING_SOURCE_VC, currentVersionCode(context))
            expectedSha256?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let {
                putString(KEY_PENDING_EXPECTED_SHA, it)
            } ?: remove(KEY_PENDING_EXPECTED_SHA)
        }.apply()
        return id
    }

    /**
     * The single path shared by the download destination, hashing, the version check and the
     * installer.
     */
    fun apkFile(context: Context): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_FILENAME)

    /**
     * Запускает установщик для скачанного APK через FileProvider.
     * Возвращает true, если установщик запущен.
     *
     * Сначала пробуем ACTION_INSTALL_PACKAGE, если не получилось — ACTION_VIEW.
     */
    fun installApk(context: Context): Boolean {
        val file = apkFile(context)
        if (!file.exists()) return false

        // Android 8+: требуется разрешение «Установка из неизвестных источников».
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            // Without install permission the app's settings page is opened and false is returned;
            // a later resumePendingInstall can retry once permission is granted.
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(settings)
            return false
        }

        // The content URI uses the authority "<packageName>.fileprovider", and the read-grant flag
        // lets the installer open the file behind it.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION

        // Шаг 1: ACTION_INSTALL_PACKAGE.
        val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).setData(uri).addFlags(flags)
        try {
            context.startActivity(installIntent)
            return true
        } catch (_: Exception) {
            // ACTION_INSTALL_PACKAGE недоступен или заблокирован.
        }

        // Шаг 2: ACTION_VIEW с MIME-типом APK.
        val viewIntent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(flags)
        // Reached only when the install action threw; false means no installer activity could be
        // started.
        return try {
            context.startActivity(viewIntent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Обрабатывает завершение загрузки: если SHA-256 скачанной APK не совпадает
     * с ожидаемым от сервера, файл удаляется и ожидание снимается; если скачанная
     * APK старее установленной или совпадает с ней по SHA-256, её хеш отмечается
     * принятым и ожидание снимается; иначе запускается installApk.
     */
    fun onDownloadComplete(context: Context, downloadId: Long): Boolean {
        // Only the id this updater queued is handled, so completion of any other download is
        // ignored.
        val pendingId = pendingDownloadId(context)
        if (pendingId <= 0L || pendingId != downloadId) return false

        val status = queryDownloadStatus(context, downloadId)
        if (status == null) {
            clearPending(context)
            return false
        }

        // Pending, running or paused tasks keep their pending state for a later call; only a
        // failed task clears it.
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            if (status == DownloadManager.STATUS_FAILED) clearPending(context)
            return false
        }

        if (!apkFile(context).exists()) {
            clearPending(context)
            return false
        }

        val downloadedSha = runCatching { sha256(apkFile(context)) }.getOrNull()
        val expectedSha = pendingExpectedSha(context)
        // The hash is enforced only when an expected value was stored; an unreadable or
        // mismatching file is deleted, so it is never installed.
        if (!expectedSha.isNullOrBlank() &&
            (downloadedSha.isNullOrBlank() || !downloadedSha.equals(expectedSha, ignoreCase = true))
        ) {
            apkFile(context).delete()
            clearPending(context)
            return false
        }
        val downloadedVersionCode = apkArchiveVersionCode(context, apkFile(context))
        val installedSha = installedApkSha256(context)
        val installedVersionCode = currentVersionCode(context)
        // Returns true although no installer starts: the download counts as handled, and its hash
        // is accepted so the older build is not offered again.
        if (downloadedVersionCode != null && downloadedVersionCode < installedVersionCode) {
            val remoteSha = downloadedSha ?: pendingExpectedSha(context)
            if (!remoteSha.isNullOrBlank()) {
                markAcceptedRemoteSha(context, remoteSha, installedVersionCode)
            }
            clearPending(context)
            return true
        }

        // A download identical to the installed APK is accepted and cleared without launching the
        // installer.
        if (!downloadedSha.isNullOrBlank() && !installedSha.isNullOrBlank() &&
            downloadedSha.equals(installedSha, ignoreCase = true)
        ) {
            markAcceptedRemoteSha(context, downloadedSha, installedVersionCode)
            clearPending(context)
            return true
        }

        return installApk(context)
    }

    /**
     * Returns true unconditionally, so the gates in updateAvailable and enqueueDownload pass in
     * every case.
     */
    fun shouldCheckUpdates(): Boolean = true
}

package pro.zenrobex.connecttv.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.zenrobex.connecttv.FakeServer

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val server = FakeServer()
    private val app = RuntimeEnvironment.getApplication()
    private val dm get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    private fun sha(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Before
    fun setUp() {
        server.start()
        System.setProperty("connecttv.updates", server.server.url("/").toString())
        // The running APK, as the updater hashes it.
        val installed = File.createTempFile("installed", ".apk").apply { writeText("installed build") }
        app.applicationInfo.sourceDir = installed.path
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Robolectric's ids start at 0, which the updater (as a real DownloadManager's row ids) never sees.
        dm.enqueue(DownloadManager.Request(Uri.parse(server.server.url("/").toString())))
    }

    @After
    fun tearDown() = server.stop()

    private fun manifest(content: String): AppUpdateInfo {
        server.reply("version-tv", """{"sha256":"${sha(content).uppercase()}","size":1,"mtime":2,"download_url":"${server.server.url("/app/TVConnectVPN.apk")}"}""")
        return AppUpdater.fetchLatestInfo()!!
    }

    /** Enqueues the server's build and lets the download manager finish it with [content]. */
    private fun finishedDownload(content: String): Long {
        val info = manifest("new build")
        val id = AppUpdater.enqueueDownload(app, info.downloadUrl, info.sha256)
        AppUpdater.apkFile(app).apply { parentFile!!.mkdirs() }.writeText(content)
        shadowOf(dm).getRequest(id).let { shadowOf(it).setStatus(DownloadManager.STATUS_SUCCESSFUL) }
        return id
    }

    @Test
    fun newerBuildIsReportedAndDownloadedOnce() {
        val info = manifest("new build")
        assertEquals(sha("new build"), info.sha256)
        assertTrue(AppUpdater.updateAvailable(app, info))

        val id = AppUpdater.enqueueDownload(app, info.downloadUrl, info.sha256)
        assertTrue(id > 0)
        assertEquals(id, AppUpdater.enqueueDownload(app, info.downloadUrl, info.sha256))
        assertEquals(2, shadowOf(dm).requestCount)
        assertTrue(AppUpdater.hasPendingDownload(app))
    }

    @Test
    fun verifiedDownloadStartsTheInstaller() {
        finishedDownload("new build")

        assertTrue(AppUpdater.resumePendingInstall(app))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.action)
        assertEquals("content", started.data!!.scheme)
        assertEquals("pro.zenrobex.connecttv.fileprovider", started.data!!.authority)
    }

    @Test
    fun tamperedDownloadIsDeletedAndNotInstalled() {
        val id = finishedDownload("something else")

        assertFalse(AppUpdater.onDownloadComplete(app, id))
        assertFalse(AppUpdater.apkFile(app).exists())
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(AppUpdater.hasPendingDownload(app))
    }

    @Test
    fun installedBuildIsNotOfferedAgain() {
        assertFalse(AppUpdater.updateAvailable(app, manifest("installed build")))
        assertTrue(AppUpdater.updateAvailable(app, manifest("new build")))
    }
}

/*
 * Robolectric tests of self-updating. The splash reads a version-tv manifest (sha256, size, mtime,
 * download_url), queues the APK with DownloadManager when its hash differs from the installed
 * APK's, and on a later launch either installs a finished download whose hash matches or deletes
 * and re-queues one that does not. setUp sends update checks to the FakeServer, fakes the
 * installed APK as a temp file with known contents, allows package installs, and uses up download
 * id 0. launch and launchAfterDownload replay app launches and return the intents started.
 */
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.zenrobex.connecttv.FakeServer
import pro.zenrobex.connecttv.data.Session
import pro.zenrobex.connecttv.idleUntil
import pro.zenrobex.connecttv.ui.PlansActivity
import pro.zenrobex.connecttv.ui.SplashActivity

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val server = FakeServer()
    private val app = RuntimeEnvironment.getApplication()
    private val dm get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * Lowercase hex SHA-256 of the text. offer sends it uppercased, so every manifest in these
     * tests gives its hash in upper case.
     */
    private fun sha(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Before
    fun setUp() {
        server.start()
        Session.clear()
        System.setProperty("connecttv.updates", server.server.url("/").toString())
        // The running APK, as the updater hashes it.
        val installed = File.createTempFile("installed", ".apk").apply { writeText("installed build") }
        app.applicationInfo.sourceDir = installed.path
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Robolectric's ids start at 0, which the updater (as a real DownloadManager's row ids) never sees:
        // the app's first download is 1.
        dm.enqueue(DownloadManager.Request(Uri.parse(server.server.url("/").toString())))
    }

    @After
    fun tearDown() = server.stop()

    private fun offer(content: String) =
        server.reply("version-tv", """{"sha256":"${sha(content).uppercase()}","size":1,"mtime":2,"download_url":"${server.server.url("/app/TVConnectVPN.apk")}"}""")

    /**
     * Queues the manifest and fetches it directly; the !! fails the test if fetchLatestInfo
     * returns null.
     */
    private fun manifest(content: String): AppUpdateInfo {
        offer(content)
        return AppUpdater.fetchLatestInfo()!!
    }

    /** Launches the app as a user does; what the launch started, in order, once the splash has moved on. */
    private fun launch(): List<Intent> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil { splash.isFinishing }
        // Drains the shadow's started intents until one is null, so nothing from this launch is
        // left for the next call.
        return generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
    }

    /** The server offers a new build, a launch queues it, the download manager finishes it with [content]; then the next launch. */
    private fun launchAfterDownload(content: String): List<Intent> {
        offer("new build")
        // The first launch only queues the download, so the splash still opens just the plans. The
        // count of 2 is setUp's request plus the new build.
        assertEquals(listOf(PlansActivity::class.java.name), launch().map { it.component?.className })
        assertEquals(2, shadowOf(dm).requestCount)
        // Writes the downloaded file where apkFile says, then marks request 1, the app's first
        // download, as finished.
        AppUpdater.apkFile(app).apply { parentFile!!.mkdirs() }.writeText(content)
        shadowOf(shadowOf(dm).getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        return launch()
    }

    @Test
    fun splashQueuesTheNewBuildAndTheNextLaunchInstallsIt() {
        // The second launch is expected to start the installer first and then the plans.
        val (install, plans) = launchAfterDownload("new build")
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        assertEquals("content", install.data!!.scheme)
        // The APK is handed to the installer as a content URI of the app's FileProvider, not as a
        // file path.
        assertEquals("pro.zenrobex.connecttv.fileprovider", install.data!!.authority)
        assertEquals(PlansActivity::class.java.name, plans.component?.className)
        // Installing queues no further download.
        assertEquals(2, shadowOf(dm).requestCount)
    }

    @Test
    fun tamperedDownloadIsDeletedNotInstalledAndQueuedAgain() {
        // A download whose contents hash differently from the manifest must be deleted without an
        // installer start, and a third request queues the build again.
        assertEquals(listOf(PlansActivity::class.java.name), launchAfterDownload("something else").map { it.component?.className })
        assertFalse(AppUpdater.apkFile(app).exists())
        assertEquals(3, shadowOf(dm).requestCount)
    }

    @Test
    fun installedBuildIsNotOfferedAgain() {
        // A manifest whose hash matches the installed file means no update, and any other hash
        // means one.
        assertFalse(AppUpdater.updateAvailable(app, manifest("installed build")))
        assertTrue(AppUpdater.updateAvailable(app, manifest("new build")))
    }
}

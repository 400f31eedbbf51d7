package pro.zenrobex.connecttv.ui

import android.content.Intent
import android.os.Bundle
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import pro.zenrobex.connecttv.data.Api
import pro.zenrobex.connecttv.data.ApiException
import pro.zenrobex.connecttv.data.Session
import pro.zenrobex.connecttv.databinding.ActivitySplashBinding
import pro.zenrobex.connecttv.update.AppUpdater

/**
 * Launch screen: optionally checks for an app update, then routes to Home or Plans.
 *
 * Routing:
 *  - not logged in → [PlansActivity];
 *  - logged in → the profile is fetched online; see [decideDestination].
 */
class SplashActivity : TvBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be installed before super.onCreate so the system splash hands over to this screen.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        setContentView(ActivitySplashBinding.inflate(layoutInflater).root)

        lifecycleScope.launch {
            // Opportunistic self-update check, bounded by a timeout. The download is only enqueued here;
            // installing happens later.
            if (AppUpdater.shouldCheckUpdates()) {
                // Runs before and outside the 8-second bound, so the timeout never cuts off
                // resuming a staged install.
                AppUpdater.resumePendingInstall(this@SplashActivity)
                // On timeout this yields null and routing goes ahead, so the splash waits at most
                // 8 seconds for the update check.
                withTimeoutOrNull(8_000) {
                    withContext(Dispatchers.IO) {
                        if (AppUpdater.hasPendingDownload(this@SplashActivity)) return@withContext // deferred-install already staged
                        val remote = AppUpdater.fetchLatestInfo() ?: return@withContext
                        if (!AppUpdater.updateAvailable(this@SplashActivity, remote)) return@withContext
                        AppUpdater.enqueueDownload(this@SplashActivity, remote.downloadUrl, remote.sha256)
                    }
                }
            }

            // Reached whether the update check finished, timed out or was skipped.
            val dest = decideDestination()
            startActivity(Intent(this@SplashActivity, dest))
            // Finishing keeps the splash out of the back stack.
            finish()
        }
    }

    /** Decide the next screen. */
    private suspend fun decideDestination(): Class<*> {
        // A logged-out user triggers no network call.
        if (!Session.isLoggedIn()) return PlansActivity::class.java
        // Logged in → authenticate online. Any API error routes to Plans; a 401 additionally clears the
        // saved session. Any other failure (e.g. offline) routes to Home.
        return try {
            val me = withContext(Dispatchers.IO) { Api.me() }
            // Stored only after a successful fetch; on any failure the previous expiry is kept.
            Session.subExpiryMs = me.subExpiryMs
            HomeActivity::class.java
        } catch (e: ApiException) {
            if (e.httpCode == 401) Session.clear()
            PlansActivity::class.java
        } catch (e: CancellationException) {
            // The splash was left: no screen is opened.
            throw e
        } catch (e: Exception) {
            HomeActivity::class.java
        }
    }
}

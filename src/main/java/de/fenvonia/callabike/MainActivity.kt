/*
 * Entry screen that hosts the Compose UI. onCreate applies the theme, shows the splash screen,
 * starts the update check, booking check and remote config, and logs a deep-link referrer if there
 * is one. onResume checks for updates again and clears notifications, and onPause starts
 * background work. Every service comes from Koin through lazy injection.
 */
package de.fenvonia.callabike

import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.c0_2
import androidx.lifecycle.lifecycleScope

import appupdate.UpdateManager

import bindings.BoundCallback

import callbacks.SimpleCallback

import com.google.android.gms.tasks.TaskExecutors

import core.BookingViewModel

import java.net.URI

import kotlinx.coroutines.launch

import mainscreen.AppUpdateInfoHandler
import mainscreen.OnPauseTask

import notifications.NotificationHelper
import notifications.NotificationService

import org.koin.android.ext.android.inject

import remoteconfig.RemoteConfigService

import settings.Preferences

import theme.ThemeMode

import tracking.DeepLinkTracker

class MainActivity : AppCompatActivity() {

    /**
     * Koin resolves each injected property on first access, not when the activity is built.
     */
    private val preferences by inject<Preferences>()
    private val bookingViewModel by inject<BookingViewModel>()
    private val networkClient by inject<NotificationService>()
    private val notificationHelper by inject<NotificationHelper>()

    private val deepLinkTracker by inject<DeepLinkTracker>()

    private val appUpdateManager by inject<UpdateManager>()
    /**
     * Result launchers have to be registered before the activity reaches STARTED, so they are
     * created as fields.
     */
    private val permissionLauncher = registerForActivityResult(c0_2(4), SimpleCallback(4))

    private val settingsLauncher = registerForActivityResult(c0_2(4), BoundCallback(this, 20))

    /**
     * The success listener runs on the main thread and the failure listener on the default
     * executor, so a failed lookup does not reach AppUpdateInfoHandler.
     */
    fun checkForAppUpdate() {
        val appUpdateInfoTask = appUpdateManager.requestAppUpdateInfo()
        appUpdateInfoTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, BoundCallback(AppUpdateInfoHandler(this, 1), 21))
        appUpdateInfoTask.addOnFailureListener(SimpleCallback(5))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The night mode is set before super.onCreate so the first configuration already uses it.
        // ThemeMode.valueOf throws if the stored theme name has no matching ThemeMode constant.
        AppCompatDelegate.setDefaultNightMode(ThemeMode.valueOf(preferences.theme.name).nightMode)

        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()

        super.onCreate(savedInstanceState)

        checkForAppUpdate()

        bookingViewModel.checkThirdPartyBookingAfterStart()

        // Holding the RemoteConfigService class lock keeps two callers from running the
        // initialisation at the same time.
        synchronized(RemoteConfigService::class.java) {
            RemoteConfigService.initRemoteConfig(applicationContext)
        }

        val deeplinkUri = intent?.data

        if (intent?.action == Intent.ACTION_VIEW && deeplinkUri != null) {
            // value of the first query parameter whose key matches the referrer pattern
            val referrer = URI(deeplinkUri.toString())
                .rawQuery
                ?.split(*charArrayOf())
                ?.map { query ->
                    val keyValue = query.split(*charArrayOf())
                    (keyValue.firstOrNull() ?: "") to (keyValue.drop(1).firstOrNull() ?: "")
                }
                ?.let { queries ->
                    queries.firstOrNull { query ->
                        DeepLinkTracker.referrerPattern in query.first
                    }
                }
                ?.second
            // Nothing is tracked when the URI has no query or no key matches. Otherwise the raw
            // value is added to the event name, so "app" gives "deeplinkReferrer_app".
            referrer?.let {
                deepLinkTracker.analytics.trackEvent("deeplinkReferrer_$referrer")
            }
        }

        // With transparent scrims the content draws under the system bars, and the Scaffold's
        // inner padding then keeps Root out from under them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                lightScrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
        )

        setContent {
            Scaffold { innerPadding ->
                Root(modifier = Modifier.padding(innerPadding))
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The check runs on every resume, so an update that started while the app was in the
        // background is picked up again.
        val appUpdateInfoTask = appUpdateManager.requestAppUpdateInfo()
        appUpdateInfoTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, BoundCallback(AppUpdateInfoHandler(this, 0), 19))
        appUpdateInfoTask.addOnFailureListener(SimpleCallback(3))

        // Clears every notification this app is showing once the user is back in the app.
        networkClient.notificationManager.cancelAll()
    }

    override fun onPause() {
        // lifecycleScope cancels this job when the activity is destroyed.
        lifecycleScope.launch(block = OnPauseTask(this, null))

        // if it's closed permanently
        if (isFinishing) {
            // isFinishing is false when the activity is recreated, for example on rotation, so the
            // flag is reset only on a real close.
            preferences.appClosed = 0
        }
        super.onPause()
    }
}

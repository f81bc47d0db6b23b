/*
 * Sets up the process when the app starts. Koin is started first, and every later step pulls its
 * helpers from that container: logging, crash reporting, activity lifecycle callbacks and
 * notification channels. The whole body sits between the two AppStartMetrics calls, so the
 * app-start span measures all of this setup.
 */
package de.fenvonia.callabike

import android.app.Application
import android.app.NotificationChannel
import android.webkit.WebView

import bindings.BoundCallback

import callbacks.SimpleCallback

import core.AppLifecycleCallbacks

import crashreporting.SentryTree

import io.sentry.android.core.AndroidLogger
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.performance.AppStartMetrics
import io.sentry.o1_2

import logging.Logger

import notifications.NotificationHelper

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

import timber.log.Timber

class BaseApplication : Application() {
    override fun onCreate() {
        // start of the application onCreate span for the app start metrics
        AppStartMetrics.onApplicationCreate(this)
        // Inside the startKoin block `this` is the Koin application rather than this Application,
        // so the context is captured here first.
        val app = this

        super.onCreate()

        // Koin has to start before any koin.get call below, or those lookups fail because nothing
        // is registered yet.
        val koin = startKoin {
            androidContext(app)
            modules(AppModules().modules)
        }.koin

        val logger = koin.get<Logger>()
        // Logs sent through Timber go to this tree, which is built around the Logger resolved from
        // Koin.
        Timber.plant(SentryTree(logger))

        SentryAndroid.init(app, AndroidLogger(), SimpleCallback(1))

        o1_2.c().o(BoundCallback(koin, 18))

        registerActivityLifecycleCallbacks(koin.get<AppLifecycleCallbacks>().register())

        // WebView contents can be inspected remotely only in the alpha build type.
        if (BuildConfig.BUILD_TYPE == "alpha") {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val notificationHelper = koin.get<NotificationHelper>()

        // Every pass of this loop builds the same "currentBookings" channel with importance 3
        // (IMPORTANCE_DEFAULT). Creating a channel whose id already exists updates its name and
        // description and does not add a second channel.
        if (notificationHelper.shouldCreateChannels()) {
            NotificationHelper.channels.forEach {
                val resources = notificationHelper.resources
                val name = resources.getString(2131820959)
                val description = resources.getString(2131820958)
                val channel = notificationHelper.channelFactory.createChannel("currentBookings", name, 3) as NotificationChannel
                channel.description = description
                notificationHelper.notificationManager.createNotificationChannel(channel)
            }
        }

        // end of the application onCreate span
        AppStartMetrics.onApplicationPostCreate(this)
    }
}

/*
 * Plugs into Timber so that any log carrying a Throwable is sent to the analytic manager as a
 * non-fatal exception, and error-level messages without one become crash log lines. Both cases are
 * also printed to Logcat, and lower priorities without a Throwable are ignored.
 */
package de.fenvonia.callabike.analytics

import android.util.Log

import de.fenvonia.callabike.App

import javax.inject.Inject

import timber.log.Timber

/**
 * This Timber tree forwards exceptions and error log statements to the analytic manager.
 */
class AnalyticsLoggingTree : Timber.Tree() {

    @Inject
    @JvmField
    var analyticManager: AnalyticManager? = null

    init {
        App.getComponent().inject(this)
    }

    /**
     * A Throwable is forwarded at any priority, and the tag falls back to "LoggingTree" when
     * absent.
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (t != null) {
            analyticManager?.sendNonFatalException(t)
            Log.e(tag ?: "LoggingTree", message, t)
        } else if (priority >= Log.ERROR) {
            analyticManager?.logCrashInformation(message)
            Log.e(tag ?: "LoggingTree", message)
        }
    }
}

/*
 * Routes screens and events to an analytics controller and exceptions to Firebase Crashlytics,
 * gated by a build resource flag and the user's stored consent. The constructor injects the
 * preferences first, then reads the flag, and only creates the controller when both flag and
 * consent hold; otherwise the controller stays null and every analytics call is dropped. Consent
 * is held in memory and in the "GA_SETTINGS_KEY" preference, and setUsageDataChecked keeps both in
 * step with the controller's collection switch. Exceptions skip the consent check: network
 * failures become analytics events, anything else a Crashlytics record.
 */
package de.fenvonia.callabike.analytics

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import com.google.firebase.crashlytics.FirebaseCrashlytics

import de.fenvonia.callabike.App
import de.fenvonia.callabike.R

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.inject.Inject
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

class AnalyticManagerImpl(context: Context) : AnalyticManager {

    @Inject
    @JvmField
    var settings: SharedPreferences? = null

    override val isAnalyticEnabled: Boolean

    /**
     * Reads the preference on every access and defaults to true when nothing is stored; it throws
     * if injection left settings null.
     */
    override val isUseDataChecked: Boolean
        get() = settings!!.getBoolean("GA_SETTINGS_KEY", true)

    /**
     * Both the build flag and the stored consent must be true.
     */
    private val isAnalyticAvailable: Boolean
        get() = isAnalyticEnabled && isUseDataChecked

    private var analytics: IAnalyticsController? = null

    /**
     * Starts false; setUp sets it from the stored preference, onUsageDataChange from the checkbox.
     */
    private var isUsageDataChecked = false

    private var crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    init {
        // Must run first, because isAnalyticAvailable below reads settings and would throw on
        // null.
        App.getComponent().inject(this)
        isAnalyticEnabled = context.resources.getBoolean(R.bool.analytics_enabled)
        // If consent is off here, analytics stays null, and a later onUsageDataChange(true) turns
        // the flag on without creating a controller, so events stay dropped for this instance.
        if (isAnalyticAvailable) {
            setUp(context)
        }
        // Crashlytics collection is turned on regardless of the flags; sendException and
        // logCrashInformation still check isAnalyticEnabled.
        crashlytics.setCrashlyticsCollectionEnabled(true)
    }

    private fun setUp(context: Context) {
        analytics = FirebaseAnalyticsController(context)
        // Writes the stored value back and syncs both the controller's collection switch and the
        // in-memory flag.
        setUsageDataChecked(isUseDataChecked)
    }


    override fun sendScreen(activity: Activity?, name: String?) {
        if (isAnalyticAvailable && isUsageDataChecked && activity != null) {
            analytics?.setCurrentScreen(activity, name)
        }
    }

    override fun sendEvent(category: String, action: String?) {
        sendEvent(category, action, null)
    }

    override fun sendEvent(category: String, arguments: Bundle) {
        if (isAnalyticAvailable && isUsageDataChecked) {
            analytics?.logEvent(category, arguments)
        }
    }

    /**
     * The "action" key is always written, even with a null value, while "label" is added only when
     * present.
     */
    override fun sendEvent(category: String, action: String?, label: String?) {
        val arguments = Bundle()
        arguments.putString("action", action)
        label?.let { arguments.putString("label", label) }
        sendEvent(category, arguments)
    }

    override fun sendException(ex: Throwable?) {
        if (isAnalyticEnabled) {
            crashlytics.recordException(ex!!)
        }
    }

    /**
     * Recording to Crashlytics happens only in the fallback branch, so a null ex gets there and
     * throws on the !! there.
     */
    override fun sendNonFatalException(ex: Throwable?) {
        if (isAnalyticEnabled) {
            when (ex) {
                is UnknownHostException -> {
                    // Goes through analytics, so nothing is logged when setUp never ran.
                    analytics?.let {
                        val arguments = Bundle()
                        arguments.putString("exception", ex.toString())
                        it.logEvent("api_no_internet", arguments)
                    }
                }
                is SocketException -> { // ~ dropped conenction etc.
                }
                is SSLException, is SSLHandshakeException, is ConnectException, is SocketTimeoutException, is InterruptedIOException -> {
                    analytics?.let {
                        val arguments = Bundle()
                        arguments.putString("exception", ex.toString())
                        it.logEvent("api_slow_internet", arguments)
                    }
                }
                is SSLPeerUnverifiedException -> {
                    analytics?.let {
                        val arguments = Bundle()
                        arguments.putString("exception", ex.toString())
                        it.logEvent("api_unverified_internet", arguments)
                    }
                }
                else -> {
                    crashlytics.recordException(ex!!)
                }
            }
        }
    }

    override fun logCrashInformation(message: String) {
        if (isAnalyticEnabled) {
            crashlytics.log(message)
        }
    }

    override fun onUsageDataChange(value: Boolean) {
        // Collected data is reset only when consent is withdrawn; enabling just turns collection
        // back on.
        if (!value)
            analytics?.resetAnalyticsData()
        setUsageDataChecked(value)
    }

    private fun setUsageDataChecked(value: Boolean) {
        analytics?.setAnalyticsCollectionEnabled(value)
        isUsageDataChecked = value
        settings!!.edit().putBoolean("GA_SETTINGS_KEY", value).apply()
    }
}

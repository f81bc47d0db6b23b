/*
 * Implements IAnalyticsController by forwarding each call to the FirebaseAnalytics instance
 * fetched once for the given context; screen views are logged as ordinary SCREEN_VIEW events.
 */
package de.fenvonia.callabike.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Sends screens and events to Firebase Analytics.
 */
class FirebaseAnalyticsController(context: Context) : IAnalyticsController {

    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    override fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled)
    }

    override fun setCurrentScreen(context: Context, name: String?) {
        val arguments = Bundle()
        arguments.putString(FirebaseAnalytics.Param.SCREEN_NAME, name)
        // The screen class is the simple class name of whatever context the caller passes, for
        // example CABCoreMain for the map activity; a null name goes into the bundle as null.
        arguments.putString(FirebaseAnalytics.Param.SCREEN_CLASS, context.javaClass.simpleName)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, arguments)
    }

    override fun logEvent(eventName: String, arguments: Bundle) {
        firebaseAnalytics.logEvent(eventName, arguments)
    }

    override fun resetAnalyticsData() {
        firebaseAnalytics.resetAnalyticsData()
    }
}

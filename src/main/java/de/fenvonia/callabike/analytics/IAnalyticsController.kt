/*
 * Abstracts the analytics back end that AnalyticManagerImpl drives: collection switch, screens,
 * events and data reset.
 */
package de.fenvonia.callabike.analytics

import android.content.Context
import android.os.Bundle

interface IAnalyticsController {

    fun setAnalyticsCollectionEnabled(enabled: Boolean)

    fun setCurrentScreen(context: Context, name: String?)

    fun logEvent(eventName: String, arguments: Bundle)

    fun resetAnalyticsData()
}

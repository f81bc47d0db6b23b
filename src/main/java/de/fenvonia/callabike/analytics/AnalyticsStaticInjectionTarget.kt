/*
 * Lets code without its own injection fetch the AnalyticManager by building a throwaway instance
 * that the app component fills in.
 */
package de.fenvonia.callabike.analytics

import de.fenvonia.callabike.App

import javax.inject.Inject

import kotlin.jvm.JvmStatic

/**
 * Gives static access to the injected [AnalyticManager].
 */
@Deprecated("should be replaced with wholesome Dagger injection")
class AnalyticsStaticInjectionTarget {

    @Inject
    @JvmField
    var analyticManager: AnalyticManager? = null

    init {
        App.getComponent().inject(this)
    }

    companion object {

        /**
         * Each read creates and injects a new object, and throws if the component provides no
         * manager.
         */
        @JvmStatic
        val analytics: AnalyticManager
            get() = AnalyticsStaticInjectionTarget().analyticManager!!
    }

}

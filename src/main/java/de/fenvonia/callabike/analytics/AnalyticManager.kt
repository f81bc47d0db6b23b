/*
 * Defines what the app can report to analytics and crash reporting: screen views, events,
 * exceptions and crash log messages, plus the shared string constants used as event categories,
 * actions, labels and screen names. Two read-only flags expose whether reporting is switched on
 * for the build and whether the user allowed usage data, and onUsageDataChange is how a change of
 * that consent is passed in. The three sendEvent overloads let callers pass either a prebuilt
 * Bundle or a plain action and optional label.
 */
package de.fenvonia.callabike.analytics

import android.app.Activity
import android.os.Bundle

@Suppress("MemberVisibilityCanBePrivate")
interface AnalyticManager {

    /**
     * Whether reporting is switched on at all, independent of the user's choice.
     */
    val isAnalyticEnabled: Boolean
    /**
     * The user's stored consent to share usage data.
     */
    val isUseDataChecked: Boolean

    fun sendScreen(activity: Activity?, name: String?)

    fun sendEvent(category: String, action: String?)

    fun sendEvent(category: String, arguments: Bundle)

    /**
     * Short forms with only an action or an action and label; the implementation packs them into a
     * Bundle and hands it to the Bundle overload.
     */
    fun sendEvent(category: String, action: String?, label: String?)

    fun sendException(ex: Throwable?)

    fun sendNonFatalException(ex: Throwable?)

    fun logCrashInformation(message: String)

    fun onUsageDataChange(value: Boolean)

    /**
     * Values are passed as category, action, label or screen name strings, so renaming one changes
     * what is recorded.
     */
    companion object {
        const val GA_BOOKING_CATEGORY = "booking"
        const val GA_NEW_CUSTOMER = "register"
        const val GA_FORGOT_PWD = "login-forgot"
        const val GA_REPORT_PROBLEM = "report-problem"
        const val GA_LABEL_DIRECT_RENT = "by-number"
        const val GA_LABEL_RESERVATION_RENT = "reservation"
        const val GA_STATION_VIEW_BIG = "station-big"
        const val GA_STATION_VIEW_SMALL = "station-small"
        const val GA_LABEL_STATION_LIST_RENT = "station"
        const val GA_ACTION_STATION_LIST_RENT_RESERVATION = "station_reservation"
        const val GA_ACTION_RESERVATION_CANCEL = "reservation_cancel"
        const val GA_ACTION_BIKE_RETURNED = "returned"

        const val GA_ACTION_CREATED = "created"
        const val GA_DEEPLINK_CATEGORY = "DeepLink"
        const val GA_SETTINGS_SCREEN = "settings"

        /**
         * Screens
         */
        const val GA_LOGIN_SCREEN = "login"
        const val GA_CUSTOMER_ACCOUNT = "account"
        const val GA_PAST_BOOKING = "booking-list-old"
        const val GA_CURRENT_BOOKING = "booking-list-current"
        const val GA_RENT_BY_NR_SCREEN = "rent-nr"
        const val GA_RETURN_INFO = "booking-return-info"
        const val GA_INFO_SCREEN = "infos"
        const val GA_MAP_SCREEN = "map"

        /**
         * Particulate matter
         */
        const val GA_PARTICULATE = "particulate"
        const val GA_ACTION_PARTICULATE_SPEND = "spend"
        const val GA_ACTION_PARTICULATE_INFO = "info"
        const val GA_ACTION_PARTICULATE_ANNOUNCEMENT = "announcement"
        const val GA_ACTION_PARTICULATE_OPT_IN = "opt-in"
        const val GA_ACTION_PARTICULATE_OPT_OUT = "opt-out"
        const val GA_LABEL_PARTICULATE_PARTICIPATING = "participating"
        const val GA_LABEL_PARTICULATE_NOT_PARTICIPATING = "none"
        const val GA_ACTION_PARTICULATE_ANNOUNCEMENT_INFO = "announcement-info"

    }

}

package de.fenvonia.callabike.particulate

object ParticulateConstants {

    /**
     * Preference key for the set of users (phone and customer numbers) who opted in.
     */
    @JvmStatic
    val OPT_IN = "particulate.opt_in.APP-4525"

    /**
     * Changing any key string orphans values already stored under the old key.
     */
    @JvmStatic
    val LAST_AVAILABLE = "particulate.last_available.APP-4525"

    @JvmStatic
    val LAST_SPENT = "particulate.last_spent.APP-4525"

    @JvmStatic
    val ANNOUNCEMENT_SHOWN = "particulate.announcement_shown.APP-4525"

    @JvmStatic
    val ANNOUNCEMENT_FRAGMENT_TAG = "de.fenvonia.callabike.particulate"
}

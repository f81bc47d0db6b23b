package de.fenvonia.callabike.particulate

import android.content.SharedPreferences

import de.fenvonia.callabike.apiclient.data.CustomerData

/**
 * Adds the logged user to the given set in the [SharedPreferences].
 * The given set must be a [Set] with String items.
 *
 * @see de.fenvonia.callabike.apiclient.data.CustomerData
 *
 * @param key the identifier for the preference
 */
fun SharedPreferences.addUser(key: String) {
    // The set from getStringSet must not be modified, so a fresh set is built and written back.
    val stringSet = getStringSet(key, emptySet())
    val set = mutableSetOf<String>()
    // Null numbers are skipped; merging with the stored entries collapses duplicates.
    CustomerData.getCurrent().customerNumber?.let { set.add(it) }
    CustomerData.getCurrent().phoneNumber?.let { set.add(it) }
    set.addAll(stringSet ?: mutableSetOf())
    edit().putStringSet(key, set).apply()
}

/**
 * Removes the logged user from the given set in the [SharedPreferences].
 * The given set must be a [Set] with String items.
 *
 * @see de.fenvonia.callabike.apiclient.data.CustomerData
 *
 * @param key the identifier for the preference
 */
fun SharedPreferences.removeUser(key: String) {
    val set = mutableSetOf<String>()
    set.addAll(getStringSet(key, emptySet()) ?: mutableSetOf())
    // Removes whichever of the two numbers is present; entries of other users stay.
    CustomerData.getCurrent().customerNumber?.let { set.remove(it) }
    CustomerData.getCurrent().phoneNumber?.let { set.remove(it) }
    edit().putStringSet(key, set).apply()
}

/**
 * Whether the given set in the [SharedPreferences] contains the logged user.
 * The given set must be a [Set] with String items.
 *
 * @see de.fenvonia.callabike.apiclient.data.CustomerData
 *
 * @param key the identifier for the preference
 */
fun SharedPreferences.containsUser(key: String) =
    getStringSet(key, emptySet())?.let {
        // Matches on either number, so one stored number is enough. A missing key gives false.
        it.contains(CustomerData.getCurrent().phoneNumber) || it.contains(
            CustomerData
                .getCurrent().customerNumber
        )
    } ?: false

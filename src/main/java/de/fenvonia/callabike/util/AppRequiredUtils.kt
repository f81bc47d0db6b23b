package de.fenvonia.callabike.util

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import de.fenvonia.callabike.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppRequiredUtils {

    private var dialog: AlertDialog? = null

    companion object {
        /**
         * Entries are tested in list order and the first city whose radius contains the position
         * wins. The list lives in the companion object, so removing an entry hides its dialog for
         * the rest of the process.
         */
        internal val requiredCities =
                mutableListOf(
                        RequiresAppCity(R.string.app_required_title_srhh,
                                        R.string.app_required_message_srhh,
                                        LatLng(53.551086, 9.993682),
                                        25000,
                                        R.string.app_required_play_store_srhh,
                                        "2020-03-17 00:00:01"),
                        RequiresAppCity(R.string.app_required_title_srlg,
                                        R.string.app_required_message_srlg,
                                        LatLng(53.247085, 10.414311),
                                        10000,
                                        R.string.app_required_play_store_srlg,
                                        "2021-06-01 00:00:01")
                )
    }

    /**
     * Only starts the dialog if the position lies within one of the cities and its start date has passed
     * @param activity passing an activity will create the popup, passing null will only return
     * true if the popup would be displayed. Useful to be used in an onSomething Callback to force
     * an update
     * @return returns true if the popup is or would be displayed
     */
    fun checkAppRequired(currentPosition: LatLng, activity: Activity?): Boolean {

        // Great-circle distance in meters, compared inclusively: a point exactly on the radius
        // counts as inside.
        val city =
                requiredCities.firstOrNull {
                    SphericalUtil.computeDistanceBetween(
                            currentPosition,
                            it.location) <= it.radiusInMeters
                }
                        ?: return false


        // Parsed in the device's default time zone; Locale.GERMANY does not change the zone.
        val startDate: Date =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).parse(city.startDate)
                        ?: return false

        // Only the first matching city reaches this check, so a city that has not started yet also
        // hides any later overlapping entry.
        if (System.currentTimeMillis() < startDate.time) {
            return false
        }

        // Without an activity nothing is shown and the list stays unchanged, so later calls give
        // the same answer.
        if (activity == null) {
            return true
        }

        // The position is checked on every fix and camera search: the open dialog stays the only one.
        if (dialog?.isShowing == true) {
            return true
        }

        // Both buttons remove the city, so once the user has chosen, it is not offered again in
        // this process.
        dialog = AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setTitle(city.title)
                .setMessage(city.message)
                .setNegativeButton(R.string.cancel_button) { _, _ -> requiredCities.remove(city) }
                .setPositiveButton(R.string.go_to_play) { _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The string resource holds the URI that is opened with ACTION_VIEW.
                    intent.data = Uri.parse(activity.getString(city.playStoreLink))
                    activity.startActivity(intent)
                    requiredCities.remove(city)
                }
                .setOnCancelListener { requiredCities.remove(city) }
                .setCancelable(false)
                .create()
                .apply {
                    // Together with setCancelable(false), neither back press nor outside taps
                    // close the dialog, so the user must pick a button.
                    setCanceledOnTouchOutside(false)
                    show()
                }
        return true
    }

    internal class RequiresAppCity(
        @StringRes
        val title: Int,
        @StringRes
        val message: Int,
        val location: LatLng,
        val radiusInMeters: Int,
        @StringRes
        val playStoreLink: Int,
        val startDate: String,
    )

}

/*
 * Shows a one-time, non-cancellable announcement dialog for the particulate feature and records
 * the user's answer in shared preferences. The companion's showIfNotShown checks login, a resource
 * flag and a per-user string set, then show reuses a dialog already attached under the fragment
 * tag or adds a new one. When OK is tapped by a logged-in user, the dialog records the opt-in if
 * the box is checked, marks the user as having seen the announcement and sends an analytics event.
 * In every case it then dismisses itself and calls the optional listener. The sharedPreferences
 * field is only assigned in onActivityCreated, so the click handlers depend on that callback
 * having run.
 */
package de.fenvonia.callabike.particulate.ui

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import de.fenvonia.callabike.App
import de.fenvonia.callabike.R
import de.fenvonia.callabike.analytics.AnalyticManager
import de.fenvonia.callabike.apiclient.data.CustomerData
import de.fenvonia.callabike.nav.IntentStarter
import de.fenvonia.callabike.particulate.ParticulateConstants
import de.fenvonia.callabike.particulate.addUser

import javax.inject.Inject

class ParticulateAnnouncement : DialogFragment() {

    init {
        // Injection runs in the constructor, so analyticManager is set before any lifecycle
        // callback or click handler uses it.
        App.getComponent().inject(this)
    }

    @Inject
    internal lateinit var analyticManager: AnalyticManager

    /**
     * Invoked after the OK button dismisses the dialog; show assigns it, and showIfNotShown passes
     * no listener, so on that path it stays null.
     */
    var onDismissListener: (() -> Unit)? = null

    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_particulate_announcement, container, false)

        // prevent to close dialog on touching outside
        dialog?.setCanceledOnTouchOutside(false)
        this.isCancelable = false
        // A window feature has to be requested before the window content is set, which is why this
        // happens here in onCreateView.
        dialog?.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        // prevent to close dialog on back button
        dialog?.setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent? -> keyCode == KeyEvent.KEYCODE_BACK }

        val optIn = view.findViewById<CheckBox>(R.id.check_opt_in)
        val ok = view.findViewById<TextView>(R.id.button_ok)
        ok.setOnClickListener {
            // Without valid credentials nothing is stored, so showIfNotShown will offer the
            // announcement again the next time it runs.
            if (CustomerData.hasValidCredentials()) {
                val analyticsEvent = if (optIn.isChecked) {
                    sharedPreferences.addUser(ParticulateConstants.OPT_IN)
                    "participating"
                } else {
                    "none"
                }
                // This marker is written whether or not the box was checked; it is the set
                // showIfNotShown reads to skip users who were already asked.
                sharedPreferences.addUser(ParticulateConstants.ANNOUNCEMENT_SHOWN)
                analyticManager.sendEvent("particulate", "announcement", analyticsEvent)
            } else {
                Log.e("Particulate", "The announcement was shown even though the user is not logged in!")
            }
            // The state-loss variant avoids an exception if the click is handled after the
            // activity has saved its state.
            dismissAllowingStateLoss()
            onDismissListener?.invoke()
        }

        val more = view.findViewById<TextView>(R.id.button_info)
        more.setOnClickListener {
            analyticManager.sendEvent("particulate", "announcement-info")
            IntentStarter.startBrowserIntent(this.activity, resources.getString(R.string.particulate_info_link))
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val context = this.activity!!
        // Uses the same file name as showIfNotShown, so writes here are visible to that check.
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.pref_filename), Context.MODE_PRIVATE)
    }

    companion object Singleton {

        /**
         * Show the particulate announcement dialog if the user is logged in, the feature is enabled
         * and the user did not see it yet.
         * @param fragmentManager the fragment manager to attach the dialog
         * @param context the context to access stored data
         * @return true if the dialog was shown, otherwise false
         */
        fun showIfNotShown(fragmentManager: FragmentManager, context: Context): Boolean {
            val sharedPreferences = context.getSharedPreferences(context.getString(R.string.pref_filename),
                    Context.MODE_PRIVATE)
            if (CustomerData.hasValidCredentials() && context.resources.getBoolean(R.bool.particulate_enabled)) {
                // The customer number is preferred as the lookup key; for example, a null customer
                // number with a phone number set falls back to the phone number, and if both are
                // null the method returns false without showing anything.
                val customerNumber = CustomerData.getCurrent().customerNumber ?: CustomerData.getCurrent().phoneNumber
                ?: return false
                val shownUsers: Set<String>? = sharedPreferences.getStringSet(ParticulateConstants.ANNOUNCEMENT_SHOWN, null)
                // A null set means no user has been recorded yet, so the dialog is shown.
                if (shownUsers == null || !shownUsers.contains(customerNumber)) {
                    show(fragmentManager)
                    return true
                }
            }
            return false
        }

        /**
         * Retrieve the attached particulate announcement dialog or create and attach a new one.
         * @param fragmentManager the fragment manager to attach the dialog
         * @return the retrieved or created particulate announcement dialog.
         */
        private fun show(fragmentManager: FragmentManager, onDismissListener: (() -> Unit)? = null): ParticulateAnnouncement {
            // Reusing a dialog already attached under this tag keeps a second copy from being
            // stacked on top of it.
            val announcementDialogFragment = fragmentManager.findFragmentByTag(ParticulateConstants.ANNOUNCEMENT_FRAGMENT_TAG)
                    as ParticulateAnnouncement?
            return (announcementDialogFragment ?: ParticulateAnnouncement()
                    .also {
                        fragmentManager.beginTransaction()
                                .add(it, ParticulateConstants.ANNOUNCEMENT_FRAGMENT_TAG)
                                .commitAllowingStateLoss()
                    }).also {
                // The listener is assigned on a reused dialog too, replacing any listener it
                // already had.
                it.onDismissListener = onDismissListener
            }
        }
    }

}

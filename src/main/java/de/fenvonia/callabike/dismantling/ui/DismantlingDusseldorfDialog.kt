package de.fenvonia.callabike.dismantling.ui

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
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
import de.fenvonia.callabike.nav.IntentStarter

import javax.inject.Inject

/**
 * A dialog for pop-ups.
 *
 */
class DismantlingDusseldorfDialog : DialogFragment() {

    @Inject lateinit var sharedPreferences: SharedPreferences

    companion object Singleton {

        private const val ANNOUNCEMENT_FRAGMENT_TAG = "de.fenvonia.callabike.dismantling.dusseldorf"

        const val SUPPRESS_DIALOG_PROPERTY = "dismantling.dusseldorf.announcement.suppressed"

        /**
         * Calls [show] and only shows the dialog if the user has not suppressed it ([isSuppressedByUser]).
         */
        fun showOptional(
            fragmentManager: FragmentManager,
            context: Context
        ) {
            if (!isSuppressedByUser(context)) {
                DismantlingDusseldorfDialog.show(fragmentManager)
            }
        }

        private fun show(
            fragmentManager: FragmentManager,
            onDismissListener: (() -> Unit)? = null
        ): DismantlingDusseldorfDialog {
            // Reuses a dialog already added under the tag, so repeated calls never stack a second
            // copy; the listener is set on whichever instance is returned.
            return (fragmentManager.findFragmentByTag(ANNOUNCEMENT_FRAGMENT_TAG)
                as DismantlingDusseldorfDialog?
                ?: DismantlingDusseldorfDialog().apply {
                    // commitAllowingStateLoss lets the add go through even after the activity has
                    // saved its state, at the cost of the add being lost if that state is
                    // restored.
                    fragmentManager.beginTransaction()
                        .add(this, ANNOUNCEMENT_FRAGMENT_TAG)
                        .commitAllowingStateLoss()
                }
            ).apply { this.onDismissListener = onDismissListener }
        }

        private fun isSuppressedByUser(context: Context): Boolean {
            val preferences = context.getSharedPreferences(
                context.getString(R.string.pref_filename), Context.MODE_PRIVATE)
            return preferences.getBoolean(SUPPRESS_DIALOG_PROPERTY, false)
        }

    }

    /**
     * Injecting in init sets sharedPreferences as soon as the fragment is constructed, including
     * when the system recreates it.
     */
    init {
        App.getComponent().inject(this)
    }

    /**
     * Event to be executed when the user dismisses the dialog.
     */
    var onDismissListener: (() -> Unit)? = null

    /**
     * Called when the Dialog is created
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to. The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return View for the dialog
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_dismantling_dusseldorf, container, false)
        dialog?.setCanceledOnTouchOutside(false)
        setCancelable(false)
        // requestFeature has to run before the dialog's content is set, so it is done here rather
        // than after the view is attached.
        dialog?.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // Consume the back key so the dialog can only be closed with the button
        dialog?.setOnKeyListener { _: DialogInterface, keyCode: Int, _: KeyEvent ->
            keyCode == KeyEvent.KEYCODE_BACK
        }
        val suppressCheckBox = view.findViewById<CheckBox>(R.id.check_suppress_dismantling)
        view.findViewById<TextView>(R.id.button_ok_dismantling).setOnClickListener {
            if (suppressCheckBox.isChecked) {
                // The flag is only ever set to true, never cleared, so once the box is checked
                // showOptional skips the dialog from then on.
                sharedPreferences.edit().putBoolean(SUPPRESS_DIALOG_PROPERTY, true).apply()
            }
            dismissAllowingStateLoss()
            onDismissListener?.invoke()
        }
        view.findViewById<TextView>(R.id.button_info_dismantling).setOnClickListener {
            IntentStarter.startBrowserIntent(activity, resources.getString(R.string.dismantling_info_link))
        }
        return view
    }

    /**
     * Called when the activity created
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Switches to the pref_filename file, the same one isSuppressedByUser reads, so the flag
        // written on OK is the one later checked. Throws if the fragment has no activity.
        sharedPreferences = (activity
            ?: throw KotlinNullPointerException()).getSharedPreferences(activity!!.getString(R.string.pref_filename),
            Context.MODE_PRIVATE)
    }

}

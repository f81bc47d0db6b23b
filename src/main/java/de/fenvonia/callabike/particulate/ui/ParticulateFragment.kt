/*
 * Shows the coin counts kept in the shared preferences file pref_filename and updates them from
 * the activity-scoped ParticulateFragmentViewModel. onViewCreated shows the stored values first,
 * then observes the view model's responses for the view's lifetime. Each response with coins is
 * written to the preferences before the texts are redrawn from them, so the texts are always read
 * from the preferences. onDestroyView detaches the view model's completion block before the view
 * goes away.
 */
package de.fenvonia.callabike.particulate.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import de.fenvonia.callabike.App
import de.fenvonia.callabike.R
import de.fenvonia.callabike.analytics.AnalyticManager
import de.fenvonia.callabike.nav.IntentStarter
import de.fenvonia.callabike.particulate.ParticulateConstants

import javax.inject.Inject

/**
 * Shows the customer's available and spent particulate coins and links to the programme's page.
 * The last coins are kept in pref_filename and shown until new ones arrive.
 */
class ParticulateFragment : Fragment() {

    @Inject
    internal lateinit var analyticManager: AnalyticManager

    private lateinit var viewModel: ParticulateFragmentViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to come before analyticManager is used by the link click listener set up
        // in onViewCreated.
        App.getComponent().inject(this)
        // Scoped to the activity (the store SettingsFragment clears on a mode switch), so the
        // view model's two-minute refresh interval spans visits to this screen.
        viewModel = ViewModelProvider(requireActivity()).get(ParticulateFragmentViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        (activity as AppCompatActivity).supportActionBar?.setTitle(R.string.action_particulate)
        return inflater.inflate(R.layout.fragment_particulate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val preferences = view.context.getSharedPreferences(getString(R.string.pref_filename), Context.MODE_PRIVATE)
        val available = view.findViewById<TextView>(R.id.particulate_available)
        val spent = view.findViewById<TextView>(R.id.particulate_spent)
        val progress = view.findViewById<View>(R.id.particulate_progress)

        fun showCoins() {
            // Missing values show as "0", for example before the first response with coins has
            // been stored.
            available.text = getString(R.string.particulate_available,
                    preferences.getString(ParticulateConstants.LAST_AVAILABLE, "0"))
            spent.text = getString(R.string.particulate_spent,
                    preferences.getString(ParticulateConstants.LAST_SPENT, "0"))
        }
        showCoins()

        view.findViewById<View>(R.id.particulate_link).setOnClickListener {
            analyticManager.sendEvent(AnalyticManager.GA_PARTICULATE, AnalyticManager.GA_ACTION_PARTICULATE_SPEND)
            IntentStarter.startBrowserIntent(activity, viewModel.link)
        }

        // The trailing block hides the progress view when the view model calls it; onDestroyView
        // calls removeCompletion before this view is gone.
        viewModel.observeResponse(viewLifecycleOwner, Observer { response ->
            // The login's response carries no coins.
            if (response?.available != null) {
                // apply() writes to disk in the background, but showCoins right after already sees
                // the new values, since SharedPreferences updates its in-memory copy at once.
                preferences.edit()
                        .putString(ParticulateConstants.LAST_AVAILABLE, response.available.toString())
                        .putString(ParticulateConstants.LAST_SPENT, response.spent.toString())
                        .apply()
                showCoins()
            }
        }) { progress.visibility = View.GONE }
    }

    override fun onDestroyView() {
        // Called before the view is released, so the view model no longer holds the block that
        // hides the old progress view.
        viewModel.removeCompletion()
        super.onDestroyView()
    }
}

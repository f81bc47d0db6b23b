/*
 * Shows a confirmation dialog for renting or reserving one bike, built from either a bike or a
 * reservation by the companion factories, which set the bike number and a rent type. onCreateView
 * restores these fields from saved state when present, fills in the title and message, and then
 * picks one of three button setups. A user without valid credentials gets login and call-in
 * buttons, a standard account gets a single rent button, and any other account gets paired private
 * and business buttons. Most buttons call the host activity through IRentBike, or start a call,
 * and then dismiss the dialog.
 */
package de.fenvonia.callabike.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import de.fenvonia.callabike.App
import de.fenvonia.callabike.R
import de.fenvonia.callabike.analytics.AnalyticManager
import de.fenvonia.callabike.apiclient.data.Bike
import de.fenvonia.callabike.apiclient.data.CustomerData
import de.fenvonia.callabike.apiclient.data.Reservation
import de.fenvonia.callabike.nav.IntentStarter
import javax.inject.Inject

class RentBikeConfirmDialog : DialogFragment() {

    private lateinit var rootView: View

    /**
     * Set only by a factory or by restoring from saved state; an instance built any other way
     * throws on first access.
     */
    private lateinit var bikeNumber: String
    private lateinit var type: RentType
    /**
     * Neither factory sets this, so the caller assigns it before showing the dialog or the title
     * stays empty.
     */
    var title: String = ""

    @Inject
    lateinit var analyticManager: AnalyticManager

    /**
     * Injection runs at construction, so analyticManager is ready before any click handler can
     * run.
     */
    init {
        App.getComponent().inject(this)
    }

    /**
     * Throws if the host activity does not implement IRentBike or the fragment is no longer
     * attached.
     */
    private fun getRentBikeActivity(): IRentBike {
        return activity as IRentBike
    }

    private fun rentBikeAndSendEvent() {
        // RESERVATION_RENT is labelled "reservation", and both station-list types are labelled
        // "station".
        val typeLabel = if (type == RentType.RESERVATION_RENT) "reservation" else "station"

        analyticManager.sendEvent("booking", "created", typeLabel)
        getRentBikeActivity().rentBikeOnline(bikeNumber)
    }

    private fun reserveBikeAndSendEvent() {
        analyticManager.sendEvent("booking", "station_reservation")

        getRentBikeActivity().reserveBike(bikeNumber)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.dialog_bike_rent, container, false)

        // Restores the state written by onSaveInstanceState; a missing bike number or title
        // becomes an empty string.
        if (savedInstanceState != null) {
            this.bikeNumber = savedInstanceState.getString(ARG_BIKE) ?: ""
            // The type is stored by ordinal, so reordering the RentType constants would restore
            // the wrong type.
            this.type = RentType.values()[savedInstanceState.getInt(ARG_TYPE)]
            this.title = savedInstanceState.getString(ARG_TITLE) ?: ""
        }

        // The dialog may be null, for example when the fragment is embedded rather than shown, so
        // every call on it is null-safe.
        val dialog = getDialog()

        dialog?.setCanceledOnTouchOutside(true)
        isCancelable = true
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        rootView.findViewById<TextView>(R.id.text_title).text = this.title

        val messageTemplate = resources.getString(R.string.call_to_rent_dialog_message)
        // The bike number fills the first format placeholder of the message template.
        val message = String.format(messageTemplate, bikeNumber)
        rootView.findViewById<TextView>(R.id.text_bike_rent).text = message

        rootView.findViewById<Button>(R.id.button_cancel).setOnClickListener {
            // Allowing state loss lets a tap dismiss the dialog even after the state has been
            // saved, without throwing.
            dismissAllowingStateLoss()
        }
        rootView.findViewById<Button>(R.id.button_report_damage).setOnClickListener {
            getRentBikeActivity().reportDamage(bikeNumber)
            dismissAllowingStateLoss()
        }

        // Credentials are checked first; the account type is read only for a customer with valid
        // credentials.
        if (CustomerData.hasValidCredentials()) {
            val customer = CustomerData.getCurrent()
            if (customer.getAccountType() == CustomerData.AccountType.Standard)
                setupForDefault()
            else setupForBusiness()

        } else {
            setupForCallIn()
        }

        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_BIKE, this.bikeNumber)
        outState.putInt(ARG_TYPE, this.type.ordinal)
        outState.putString(ARG_TITLE, this.title)
    }


    private fun setupForCallIn() {
        val button1 = rootView.findViewById<Button>(R.id.button_rent_1)
        // This reuses the first rent button as a login button, because a user without credentials
        // cannot rent online.
        button1.setText(R.string.login_label)
        button1.setOnClickListener {
            getRentBikeActivity().login()
            dismissAllowingStateLoss()
        }

        val button2 = rootView.findViewById<Button>(R.id.button_rent_2)
        button2.visibility = View.VISIBLE
        button2.setText(R.string.confirm_call_button)
        button2.setOnClickListener {
            IntentStarter.callIn(context, bikeNumber)
            dismissAllowingStateLoss()
        }
    }

    private fun setupForDefault() {
        // This keeps the label from the layout; only the click action is set here.
        rootView.findViewById<Button>(R.id.button_rent_1).setOnClickListener {
            rentBikeAndSendEvent()
            dismissAllowingStateLoss()
        }
        // A reserve option appears only for a bike created from the station list that can be
        // reserved.
        if (type == RentType.STATION_LIST_RESERVE) {
            val reserveButton = rootView.findViewById<Button>(R.id.button_reserve_1)
            reserveButton.visibility = View.VISIBLE
            reserveButton.setText(R.string.reservation_button)
            reserveButton.setOnClickListener {
                reserveBikeAndSendEvent()
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Each pair of buttons switches the account type first and only then rents or reserves, so the
     * host sees the chosen account before the request.
     */
    private fun setupForBusiness() {
        val rentButton = rootView.findViewById<Button>(R.id.button_rent_1)
        rentButton.setText(R.string.confirm_rental_private_button)
        rentButton.setOnClickListener {
            getRentBikeActivity().switchAccountType(CustomerData.AccountType.Private)
            rentBikeAndSendEvent()
            dismissAllowingStateLoss()
        }

        val rentButton2 = rootView.findViewById<Button>(R.id.button_rent_2)
        rentButton2.visibility = View.VISIBLE
        rentButton2.setOnClickListener {
            getRentBikeActivity().switchAccountType(CustomerData.AccountType.Business)
            rentBikeAndSendEvent()
            dismissAllowingStateLoss()
        }

        if (type == RentType.STATION_LIST_RESERVE) {
            val reserveButton = rootView.findViewById<Button>(R.id.button_reserve_1)
            reserveButton.visibility = View.VISIBLE
            reserveButton.setText(R.string.reservation_private_button)
            reserveButton.setOnClickListener {
                getRentBikeActivity().switchAccountType(CustomerData.AccountType.Private)
                reserveBikeAndSendEvent()
                dismissAllowingStateLoss()
            }

            val reserveButton2 = rootView.findViewById<Button>(R.id.button_reserve_2)
            reserveButton2.visibility = View.VISIBLE
            reserveButton2.setOnClickListener {
                getRentBikeActivity().switchAccountType(CustomerData.AccountType.Business)
                reserveBikeAndSendEvent()
                dismissAllowingStateLoss()
            }
        }
    }


    /**
     * Persisted by ordinal in the saved state, so the order of the constants matters.
     */
    private enum class RentType {
        STATION_LIST_DEFAULT,
        STATION_LIST_RESERVE,
        RESERVATION_RENT
    }

    companion object Singleton {

        private const val ARG_BIKE = "BIKE"
        private const val ARG_TYPE = "TYPE"
        private const val ARG_TITLE = "TITLE"

        /**
         * The type depends on canBeReserved; for example, a reservable bike gets
         * STATION_LIST_RESERVE and so shows the reserve buttons.
         */
        fun newInstance(rentBike: Bike): RentBikeConfirmDialog {
            val frag = RentBikeConfirmDialog()

            frag.bikeNumber = rentBike.getBikeNumber()

            frag.type = if (rentBike.canBeReserved()) {
                RentType.STATION_LIST_RESERVE
            } else {
                RentType.STATION_LIST_DEFAULT
            }

            return frag
        }

        /**
         * Always RESERVATION_RENT, so a dialog opened for an existing reservation never shows
         * reserve buttons, and its analytics label is "reservation".
         */
        fun newInstance(reservation: Reservation): RentBikeConfirmDialog {
            val frag = RentBikeConfirmDialog()

            frag.bikeNumber = reservation.getBikeNumber()
            frag.type = RentType.RESERVATION_RENT

            return frag
        }
    }
}

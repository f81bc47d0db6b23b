/*
 * Shows the customer's current bikes and reservations in a swipe-to-refresh list. A load asks
 * CABServiceHelper for customer info and registers a one-shot local broadcast receiver under the
 * request id it returns. When the reply arrives, the receiver hands it to the inherited
 * handleResponse. processResult, the override that takes the raw response bytes, parses them into
 * a CustomerInfo, publishes and saves it, and passes its bikes and reservations to displayBikes.
 * displayBikes sets the no-rides label and booking hint and refills the adapter, and onDestroy
 * releases the receiver and the adapter's timers.
 */
package de.fenvonia.callabike.fragments.bookings.current;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.fenvonia.callabike.App;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.analytics.AnalyticsStaticInjectionTarget;
import de.fenvonia.callabike.apiclient.data.BikeCustomer;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.data.CustomerInfo;
import de.fenvonia.callabike.apiclient.data.Reservation;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.fragments.bookings.AbstractBookingsPagerFragment;
import de.fenvonia.callabike.fragments.bookings.IRefreshable;

import java.util.ArrayList;

import org.fenvonia.ksoap2.SoapFault;

import timber.log.Timber;

public class CurrentTripsFragment
        extends AbstractBookingsPagerFragment
        implements IRefreshable {

    /**
     * Shared with CurrentTripsItemAnimator so the booking hint and the list cards slide in with
     * the same easing and the same 700 ms duration.
     */
    public static final float DECELERATE_FACTOR = 3.f;
    public static final int ANIMATION_DURATION_IN_MS = 700;

    private TextView             noRidesLabel;
    private CurrentTripsAdapter  adapter;
    private SwipeRefreshLayout   swipeRefreshLayout;
    /**
     * Receiver for the newest pending customer-info request; each loadData replaces it and
     * onDestroy releases it.
     */
    private BroadcastReceiver    customerInfoReceiver;
    private TextView             bookingHint;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_current_trips,
                                           container,
                                           false);

        noRidesLabel = (TextView) view.findViewById(R.id.current_card_no_rides_text);
        RecyclerView itemsView = (RecyclerView) view.findViewById(R.id.current_trips_recyclerview);

        bookingHint = (TextView) view.findViewById(R.id.current_booking_hint);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_current);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(),
                                                                       R.color.color_primary));
        // A user swipe already shows the spinner, so this path only reloads, while refresh also
        // switches the spinner on itself.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadData();
                    }
                });

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        itemsView.setLayoutManager(llm);

        adapter = new CurrentTripsAdapter(getActivity(),
                                          this,
                                          getChildFragmentManager());
        itemsView.setAdapter(adapter);
        // Newly added cards slide up from below the screen instead of using the default fade.
        itemsView.setItemAnimator(new CurrentTripsItemAnimator());

        // Only a validated customer triggers the first load; otherwise the list stays empty until
        // refresh is called from outside.
        if (CustomerData.getCurrent().isValidated()) {
            refresh();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsStaticInjectionTarget.getAnalytics().sendScreen(getActivity(), "booking-list-current");
    }

    @Override
    protected void processResult(byte[] pResponseBytes) {
        ArrayList<BikeCustomer> bikes;
        ArrayList<Reservation>  reservation;

        try {
            // Parsing goes into a fresh object and is published as current only after it succeeds,
            // so a SoapFault leaves the previous CustomerInfo in place.
            CustomerInfo testInfo = new CustomerInfo();
            testInfo.readFromRawResponse(pResponseBytes);

            CustomerInfo.setCurrent(testInfo);

            App app = (App) App.getAppContext();
            app.saveCustomerInfoToFile();

            bikes = testInfo.getBikes();
            reservation = testInfo.getReservations();

        } catch (SoapFault lSoapFault) {
            // On a fault the list and labels keep what they showed before; the receiver has
            // already stopped the spinner.
            Timber.e(lSoapFault);
            return;
        }

        displayBikes(bikes, reservation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null checks cover a fragment destroyed before its view was built or before any load
        // started.
        if (adapter != null) {
            adapter.cleanUpTimers();
        }
        if (customerInfoReceiver != null) {
            // LocalBroadcastManager is a process-wide singleton, so the application context
            // reaches the same instance the receiver was registered on through the activity.
            LocalBroadcastManager.getInstance(App.getAppContext())
                                 .unregisterReceiver(customerInfoReceiver);
        }
    }

    @Override
    public void refresh() {
        // Posted to the view's queue so the spinner is set after the current layout pass,
        // including when refresh runs from onCreateView.
        swipeRefreshLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
        loadData();
    }

    public void loadData() {
        // The no-rides label stays hidden while a request is pending; displayBikes shows it again
        // only for a reply with no rides.
        noRidesLabel.setVisibility(View.GONE);
        setCustomerInfoReceiverUp(CABServiceHelper.current().getCustomerInfo());
    }

    protected void setCustomerInfoReceiverUp(long pRequestId) {
        // Dropping the previous receiver means only the reply to the newest request is handled; an
        // older reply that arrives later finds no listener.
        if (customerInfoReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                                 .unregisterReceiver(customerInfoReceiver);
        }
        customerInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context pContext, Intent pIntent) {
                // Unregistering itself first makes each receiver fire at most once.
                LocalBroadcastManager.getInstance(pContext)
                                     .unregisterReceiver(this);
                // The spinner stops even when the fragment is detached, but the response is
                // processed only while the fragment is still added.
                swipeRefreshLayout.setRefreshing(false);
                if (isAdded()) {
                    handleResponse(pIntent, pContext);
                }
            }
        };
        // The action string is the request id, e.g. id 42 listens for action "42", which ties the
        // broadcast to this one request.
        IntentFilter lIntentFilter = new IntentFilter(String.valueOf(pRequestId));
        LocalBroadcastManager.getInstance(getActivity())
                             .registerReceiver(customerInfoReceiver,
                                               lIntentFilter);
    }

    private void displayBikes(ArrayList<BikeCustomer> bikes,
                              ArrayList<Reservation> pReservations) {

        // A customer with neither bikes nor reservations sees only the no-rides label, with the
        // booking hint hidden.
        if ((bikes.size() == 0) && (pReservations.size() == 0)) {
            noRidesLabel.setVisibility(View.VISIBLE);
            bookingHint.setVisibility(View.GONE);
        } else {
            noRidesLabel.setVisibility(View.GONE);
            // The hint slides in each time it becomes visible again; it is hidden while there are
            // no rides.
            if (bookingHint.getVisibility() != View.VISIBLE) {
                bookingHint.setVisibility(View.VISIBLE);

                // Starts 200 px below its resting place and eases back to 0 using
                // DECELERATE_FACTOR and ANIMATION_DURATION_IN_MS.
                bookingHint.setTranslationY(200.f);
                bookingHint.animate().translationY(0).setInterpolator(new DecelerateInterpolator(DECELERATE_FACTOR)).setDuration(ANIMATION_DURATION_IN_MS).start();
            }
        }
        // This also runs for a reply with no rides, after the labels have been set.
        adapter.clearItems();
        adapter.updateItems(bikes, pReservations);
    }
}

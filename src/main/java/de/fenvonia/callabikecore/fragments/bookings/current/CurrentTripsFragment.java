/*
 * Shows the customer's current rides in a RecyclerView inside a pull-to-refresh layout. A load
 * asks CABServiceHelper for customer info, gets back a request ID, and registers a one-shot local
 * broadcast receiver whose action is that ID. When the broadcast arrives, the spinner stops and
 * the inherited handleResponse either parses the result or shows an error. A parsed result becomes
 * the current CustomerInfo, is saved to a file, and its bikes replace the list, with a hint
 * sliding up when there are rides and a label showing when there are none.
 */
package de.fenvonia.callabikecore.fragments.bookings.current;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.AnalyticsApplication;
import de.fenvonia.callabikecore.CABCoreApplication;
import de.fenvonia.callabikecore.fragments.bookings.AbstractBookingsPagerFragment;
import de.fenvonia.callabikecore.fragments.bookings.IRefreshable;
import de.fenvonia.callabikelib.data.BikeCustomer;
import de.fenvonia.callabikelib.data.CustomerData;
import de.fenvonia.callabikelib.data.CustomerInfo;
import de.fenvonia.callabikelib.lib.CABServiceHelper;

import java.util.ArrayList;

import org.fenvonia.ksoap2.SoapFault;

public class CurrentTripsFragment extends AbstractBookingsPagerFragment implements IRefreshable {
    /**
     * The booking hint slides in over 700 ms with a decelerate factor of 3.
     */
    public static final int ANIMATION_DURATION_IN_MS = 700;
    public static final float DECELERATE_FACTOR = 3.0f;

    private TextView noRidesLabel;
    private RecyclerView recyclerView;
    private CurrentTripsAdapter adapter;
    private TextView bookingHint;
    private BroadcastReceiver customerInfoReceiver;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_current_trips, container, false);

        noRidesLabel = (TextView) rootView.findViewById(R.id.current_card_no_rides_text);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.current_trips_recyclerview);
        bookingHint = (TextView) rootView.findViewById(R.id.current_booking_hint);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_current);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.color_primary));
        // A swipe calls loadData directly because the layout already shows its own spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        adapter = new CurrentTripsAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new CurrentTripsItemAnimator());

        // Only a validated customer loads on creation; otherwise BookingsFragment calls refresh
        // after a successful login.
        if (CustomerData.getCurrent().isValidated()) {
            refresh();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsApplication.getCurrent().sendScreen("booking-list-current");
    }

    @Override
    protected void processResult(byte[] rawResult) {
        CustomerInfo current;

        // If parsing throws a SoapFault, the stack trace is printed and the method returns before
        // CustomerInfo or the list change, so the old list stays.
        try {
            current = new CustomerInfo();
            current.readFromRawResponse(rawResult);
            CustomerInfo.setCurrent(current);

            ((CABCoreApplication) CABCoreApplication.getAppContext()).saveCustomerInfoToFile();
        } catch (SoapFault soapFault) {
            soapFault.printStackTrace();
            return;
        }

        ArrayList<BikeCustomer> bikes = current.getBikes();

        displayBikes(bikes);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The checks skip cleanup when no view was created or no load was started.
        if (adapter != null) {
            adapter.cleanUpTimers();
        }

        if (customerInfoReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(customerInfoReceiver);
            customerInfoReceiver = null;
        }
    }

    @Override
    public void refresh() {
        // post it so the refresh indicator is shown
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        // loadData runs at once; only setting the spinner waits for the post.
        loadData();
    }

    public void loadData() {
        // Hides the empty label while loading; displayBikes sets it again from the result.
        noRidesLabel.setVisibility(View.GONE);

        // The returned ID is used as the broadcast action to listen for.
        long currentId = CABServiceHelper.current().getCustomerInfo();
        setCustomerInfoReceiverUp(currentId);
    }

    protected void setCustomerInfoReceiverUp(long currentId) {
        // Drops any earlier receiver first, so only the newest request's result is handled and an
        // earlier load still in flight is ignored.
        if (customerInfoReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(customerInfoReceiver);
        }

        customerInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters itself on the first broadcast, so each receiver handles one result.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                swipeRefreshLayout.setRefreshing(false);
                // The spinner always stops, but the response is handled only while the fragment is
                // attached, since handleResponse uses its view and context.
                if (isAdded()) {
                    handleResponse(intent, context);
                }
            }
        };

        // For example, an ID of 42 registers for the action "42".
        IntentFilter filter = new IntentFilter(String.valueOf(currentId));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(customerInfoReceiver, filter);
    }

    private void displayBikes(ArrayList<BikeCustomer> bikes) {
        // slide the booking hint in when there are current rides
        if (bikes.size() == 0) {
            TextView tv = noRidesLabel;
            tv.setVisibility(View.VISIBLE);
            bookingHint.setVisibility(View.GONE);
        } else {
            TextView tv = noRidesLabel;
            tv.setVisibility(View.GONE);

            bookingHint.setVisibility(View.VISIBLE);
            // The hint starts 200 pixels below its place and animates up to 0.
            bookingHint.setTranslationY(200);

            bookingHint.animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator(DECELERATE_FACTOR))
                    .setDuration(ANIMATION_DURATION_IN_MS)
                    .start();
        }

        // The list is cleared before the new bikes are added, so the result replaces the old list
        // rather than extending it.
        adapter.clearItems();
        adapter.updateItems(bikes);
    }
}

/*
 * Lists completed trips as monthly cards and loads them page by page. Each request asks
 * CABServiceHelper for the completed trips within the shared TripLimits and registers a one-shot
 * local broadcast receiver under the returned request id. The reply goes to the inherited
 * handleResponse, and processResult parses it into TripData items for TripAdapter, clearing the
 * adapter first after a refresh. refresh resets the limits, while reaching the end of the list or
 * getting a short page moves them on with setupForNextTrips before the next request. isLoading
 * keeps the scroll listener from starting a request while one is pending.
 */
package de.fenvonia.callabike.fragments.bookings.past;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.analytics.AnalyticsStaticInjectionTarget;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.data.TripData;
import de.fenvonia.callabike.apiclient.data.TripLimits;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.fragments.bookings.AbstractBookingsPagerFragment;
import de.fenvonia.callabike.fragments.bookings.IRefreshable;

import java.util.ArrayList;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;

import timber.log.Timber;

public class PastTripsFragment extends AbstractBookingsPagerFragment implements IRefreshable {

    private TripAdapter     tripAdapter;
    private RecyclerView     recyclerView;

    /**
     * Scroll metrics, rewritten by the listener on each downward scroll.
     */
    int                      visibleItemCount;
    int                      totalItemCount;
    int                      pastVisiblesItems;
    /**
     * True from loadData until the receiver fires; stops the scroll listener from sending
     * overlapping requests.
     */
    private boolean isLoading;
    /**
     * Set by refresh so the first non-empty reply replaces the list instead of adding to it.
     */
    private boolean isRefreshing;

    private SwipeRefreshLayout swipeRefreshLayout;

    private BroadcastReceiver tripDataReceiver;


    /**
     * Paging window passed to every getCompletedTrips call; refresh resets it and each further
     * page moves it on.
     */
    private TripLimits limits = new TripLimits();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_past_trips,
                                           container,
                                           false);

        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id._swipe_refresh_past);

        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.color_primary));
        // Unlike the current-trips screen, a swipe goes through refresh and so also resets the
        // paging window.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh();
                    }
                });


        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView = (RecyclerView) view.findViewById(R.id.past_trips_recyclerview);
        recyclerView.setLayoutManager(llm);
        recyclerView.setVerticalScrollBarEnabled(true);

        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        //check for scroll down
                        if (dy > 0) {

                            visibleItemCount  = llm.getChildCount();
                            totalItemCount    = llm.getItemCount();
                            pastVisiblesItems = llm.findFirstVisibleItemPosition();

                            if (!isLoading) {
                                // True once the last child reaches the last item: 3 children
                                // visible from position 5 with 8 items gives 5 + 3 >= 8 and
                                // fetches the next page.
                                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                    // End of list reached
                                    fetchMorePastRentals();
                                }
                            }
                        }
                    }
                });

        tripAdapter = new TripAdapter(this.getActivity());
        recyclerView.setAdapter(tripAdapter);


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
        AnalyticsStaticInjectionTarget.getAnalytics().sendScreen(getActivity(), "booking-list-old");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (tripDataReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                                 .unregisterReceiver(tripDataReceiver);
        }
    }

    @Override
    public void refresh() {

        // Resetting before loadData makes the request start again from the first window.
        limits.resetLimit();
        isRefreshing = true;

        swipeRefreshLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
        loadData();
    }


    @Override
    protected void processResult(byte[] pResponseBytes) {
        SoapObject lTripsResponse = null;

        try {
            // A SoapFault leaves the response null, which falls through to stopping the loading
            // footer.
            lTripsResponse = SoapObject.parseResponse(pResponseBytes);
        } catch (SoapFault lSoapFault) {
            Timber.e(lSoapFault);
        }

        if ((lTripsResponse != null) && (lTripsResponse.getPropertyCount() > 0)) {
            int                  lTripsCount = lTripsResponse.getPropertyCount();
            ArrayList<TripData> trips = new ArrayList<TripData>(lTripsCount);

            // Each top-level property holds one trip and is cast to SoapObject.
            for (int i = 0; i < lTripsCount; i++) {
                SoapObject lTripsBooking = (SoapObject) lTripsResponse.getProperty(i);
                TripData lTrip = new TripData(lTripsBooking);
                trips.add(lTrip);
            }

            if (isRefreshing) {
                isRefreshing = false;
                tripAdapter.clearAll();
                tripAdapter.updatePastList(trips);
            } else {
                tripAdapter.updatePastList(trips);
            }

            // A page with fewer than 20 trips requests the next window at once: 12 trips trigger
            // another request, and a reply with no trips ends the chain at stopLoadingAnimation. A
            // page of 20 or more waits for the user to scroll.
            if (trips.size() < 20) {
                limits.setupForNextTrips();
                loadData();
            }

            return;
        }

        // Reached only for a null or empty reply.
        tripAdapter.stopLoadingAnimation();
    }

    private void fetchMorePastRentals() {
        limits.setupForNextTrips();
        loadData();
    }

    public void loadData() {
        // Marked loading before the request goes out, so the scroll listener cannot start a second
        // one in the meantime.
        isLoading = true;
        tripAdapter.startLoadingAnimation();
        setTripDataReceiverUp(CABServiceHelper.current().getCompletedTrips(limits));
    }


    private void setTripDataReceiverUp(long pRequestId) {
        // Dropping the previous receiver means only the reply to the newest request is handled.
        if (tripDataReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                                 .unregisterReceiver(tripDataReceiver);
        }

        tripDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context pContext, Intent pIntent) {
                LocalBroadcastManager.getInstance(pContext)
                                     .unregisterReceiver(this);
                // isLoading and the spinner are cleared even when the fragment is detached, but
                // the response is handled only while it is added.
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                if (isAdded()) {
                    handleResponse(pIntent, pContext);
                }
            }
        };

        // The action string is the request id, which ties the broadcast to this one request.
        IntentFilter lIntentFilter = new IntentFilter(String.valueOf(pRequestId));
        LocalBroadcastManager.getInstance(getActivity())
                             .registerReceiver(tripDataReceiver,
                                               lIntentFilter);
    }
}

/*
 * Shows the customer's completed trips as a paged list with pull-to-refresh and endless scrolling.
 * Each request goes through CABServiceHelper, which returns a request id. A one-shot local
 * broadcast receiver listens on that id and, when the reply arrives, clears the loading state and
 * hands the reply on. processResult turns raw SOAP bytes into TripData and feeds TripAdapter. The
 * limits object is shared state: refresh resets it, while scrolling and short batches advance it.
 * isLoading blocks duplicate scroll requests, and isRefreshing tells the next result to replace
 * the shown list rather than append to it.
 */
package de.fenvonia.callabikecore.fragments.bookings.past;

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

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.AnalyticsApplication;
import de.fenvonia.callabikecore.fragments.bookings.AbstractBookingsPagerFragment;
import de.fenvonia.callabikecore.fragments.bookings.IRefreshable;
import de.fenvonia.callabikelib.data.CustomerData;
import de.fenvonia.callabikelib.data.TripData;
import de.fenvonia.callabikelib.data.TripLimits;
import de.fenvonia.callabikelib.lib.CABServiceHelper;

import java.util.ArrayList;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;

public class PastTripsFragment extends AbstractBookingsPagerFragment implements IRefreshable {
	private TripLimits limits       = new TripLimits();
	private boolean    isLoading    = false;
	private boolean    isRefreshing = false;
	private TripAdapter                   tripAdapter;
	private RecyclerView                  recyclerView;
	private SwipeRefreshLayout            swipeRefreshLayout;
	private BroadcastReceiver             tripDataReceiver;
	@SuppressWarnings("FieldCanBeLocal")
	int                                   visibleItemCount;
	@SuppressWarnings("FieldCanBeLocal")
	int                                   totalItemCount;
	@SuppressWarnings("FieldCanBeLocal")
	int                                   pastVisiblesItems;

	public PastTripsFragment() {}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_past_trips, container, false);
		swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id._swipe_refresh_past);
		swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(),
				R.color.color_primary));
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView = (RecyclerView)rootView.findViewById(R.id.past_trips_recyclerview);
		recyclerView.setLayoutManager(llm);
		recyclerView.setVerticalScrollBarEnabled(true);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (dy > 0) //check for scroll down
				{
					visibleItemCount = llm.getChildCount();
					totalItemCount = llm.getItemCount();
					pastVisiblesItems = llm.findFirstVisibleItemPosition();
					if (!isLoading) {
						// Positions count month cards, not trips. With 5 cards visible from
						// position 15 of 20, 5 + 15 >= 20 and the next batch is fetched. isLoading
						// keeps a burst of scroll events from starting several requests.
						if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
							fetchMorePastRentals();
						}
					}
				}
			}
		});
		tripAdapter = new TripAdapter(getActivity());
		recyclerView.setAdapter(tripAdapter);
		// Only a validated customer loads trips on creation; otherwise the list stays empty until
		// refresh is called.
		if (CustomerData.getCurrent().isValidated()) {
			refresh();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsApplication.getCurrent()
		                    .sendScreen("booking-list-old");
	}

	@Override
	public void onDestroyView() {
		// Drops a pending receiver so its reply is not delivered after the view is gone. isLoading
		// is reset because that reply will no longer clear it.
		if (tripDataReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
			                     .unregisterReceiver(tripDataReceiver);
			tripDataReceiver = null;
		}
		isLoading = false;
		super.onDestroyView();
	}

	@Override
	public void refresh() {
		// Restarts from the first page and marks the next result as a replacement of the shown
		// list.
		limits.resetLimit();
		isRefreshing = true;
		// Posted to the view's queue rather than set directly, so the spinner is switched on after
		// the current call finishes.
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
			}
		});
		loadData();
	}

	@Override
	protected void processResult(byte[] resultRaw) {
		SoapObject response = null;
		try {
			// A SOAP fault is only logged. response stays null, and the else branch stops the
			// footer animation.
			response = SoapObject.parseResponse(resultRaw);
		} catch (SoapFault soapFault) {
			soapFault.printStackTrace();
		}
		if (response != null && response.getPropertyCount() > 0) {
			final int tripCount = response.getPropertyCount();
			final ArrayList<TripData> trips = new ArrayList<>(tripCount);
			for (int i = 0; i < tripCount; i++) {
				final SoapObject tripObject = (SoapObject)response.getProperty(i);
				final TripData tripData = new TripData(tripObject);
				trips.add(tripData);
			}
			// A refresh result replaces all cards; a paging result is added to the months already
			// shown.
			if (isRefreshing) {
				isRefreshing = false;
				tripAdapter.clearAll();
				tripAdapter.updatePastList(trips);
			} else {
           		tripAdapter.updatePastList(trips);
			}
			// A batch under 20 trips advances the limits and requests again at once, so a short
			// page chains into the next request. An empty or faulty reply ends the chain through
			// stopLoadingAnimation.
			if (trips.size() < 20) {
				limits.setupForNextTrips();
				loadData();
			}
		} else {
			tripAdapter.stopLoadingAnimation();
		}
	}

	private void fetchMorePastRentals() {
		limits.setupForNextTrips();
		loadData();
	}

	/**
	 * Starts one request and wires its receiver; the footer appears before the reply arrives.
	 */
	public void loadData() {
		isLoading = true;
		tripAdapter.startLoadingAnimation();
		long past = CABServiceHelper.current()
		                            .getCompletedTrips(limits);
		setTripDataReceiverUp(past);
	}

	private void setTripDataReceiverUp(long pastId) {
		// Only one receiver is kept: a previous, still pending one is unregistered so its reply is
		// ignored.
		if (tripDataReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
			                     .unregisterReceiver(tripDataReceiver);
		}
		tripDataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregisters itself first so each request id is handled once. The spinner and
				// isLoading are cleared even when the fragment is no longer added, but the reply
				// is only processed while it is.
				LocalBroadcastManager.getInstance(context)
				                     .unregisterReceiver(this);
				isLoading = false;
				swipeRefreshLayout.setRefreshing(false);
				if (isAdded()) {
					handleResponse(intent, context);
				}
			}
		};
		// The action string is the request id; id 42, for example, listens for action "42".
		IntentFilter intentFilter = new IntentFilter(String.valueOf(pastId));
		LocalBroadcastManager.getInstance(getActivity())
		                     .registerReceiver(tripDataReceiver, intentFilter);
	}
}

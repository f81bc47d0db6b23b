/*
 * Hosts the bookings screen: the action bar title, a tab strip bound to a ViewPager of two booking
 * pages, a button that switches the activity to station rental, and a refresh menu item. Refreshes
 * come from the menu or from a timer that repeats while the fragment is resumed, and they reach
 * the selected page through IRefreshable only when CustomerData reports the customer as validated;
 * otherwise LoginActivity is started with request code 1. A successful login reloads every page,
 * and a cancelled login sends the activity to search.
 */
package de.fenvonia.callabikecore.fragments.bookings;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.ui.CABCoreMain;
import de.fenvonia.callabikecore.ui.LoginActivity;
import de.fenvonia.callabikelib.data.CustomerData;

public class BookingsFragment extends Fragment {
    /**
     * 5 * 60 * 1000 = 300000 ms, so automatic refreshes are five minutes apart.
     */
    private static final int TIMER_TICK_IN_MS = 5 * 60 * 1000;
    private BookingPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private Handler timerHandler = new Handler();
    /**
     * Re-posts itself after each run, so once started in onResume it fires on every tick until
     * onPause removes it.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            refreshIfAllowed();

            timerHandler.postDelayed(this, TIMER_TICK_IN_MS);
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is kept across configuration changes, so pagerAdapter and tabLayout are
        // reassigned each time a new view is created.
        setRetainInstance(true);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_bookings);

        // Removes the action bar shadow; setElevation is only called on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(0);
        }

        View rootView = inflater.inflate(R.layout.fragment_bookings, container, false);

        FloatingActionButton rentFab = (FloatingActionButton) rootView.findViewById(R.id.rent_fab);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager_bookings);
        // Uses the child fragment manager so the page fragments belong to this fragment.
        pagerAdapter = new BookingPagerAdapter(getChildFragmentManager(), getActivity());
        pager.setAdapter(pagerAdapter);

        rentFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CABCoreMain) getActivity()).switchToStationRent("", null);
            }
        });

        // Called after the adapter is set, so the tabs take their titles from getPageTitle.
        tabLayout.setupWithViewPager(pager);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items added by others, so only this fragment's menu shows.
        menu.clear();
        inflater.inflate(R.menu.frag_bookings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        int id = item.getItemId();

        if (id == R.id.menu_refresh) {
            refreshIfAllowed();

            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CustomerData customerData = CustomerData.getCurrent();

        // Checked once per activity creation; the login result arrives in onActivityResult.
        if (!customerData.isValidated()) {
            // not validated yet: ask the user to log in
            requestUserLogin();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first automatic refresh comes one full tick after resuming, not at once.
        timerHandler.postDelayed(timerRunnable, TIMER_TICK_IN_MS);
    }

    @Override
    public void onPause() {
        super.onPause();

        timerHandler.removeCallbacks(timerRunnable);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1 is the request code that requestUserLogin uses.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                loadAll();
            } else {
                ((CABCoreMain) getActivity()).switchToSearch();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void refreshIfAllowed() {
        CustomerData customerData = CustomerData.getCurrent();

        if (!customerData.isValidated()) {
            requestUserLogin();
        } else {
            // Takes the page fragment the adapter gives for the selected position; both page
            // classes must implement IRefreshable for this cast to succeed.
            IRefreshable bookingsTab = (IRefreshable) pagerAdapter.instantiateItem(null, tabLayout.getSelectedTabPosition());
            bookingsTab.refresh();
        }
    }

    private void requestUserLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent, 1);
    }

    private void loadAll() {
        // After a successful login every tab is refreshed, not only the selected one.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            IRefreshable bookingsTab = (IRefreshable) pagerAdapter.instantiateItem(null, i);
            bookingsTab.refresh();
        }
    }
}

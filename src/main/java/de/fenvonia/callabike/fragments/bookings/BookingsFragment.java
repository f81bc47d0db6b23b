/*
 * Hosts the current and past booking tabs in a ViewPager and drives their refreshes. Unvalidated
 * users are sent to the login activity with request code 1. Refreshes come from the menu refresh
 * item and from a five-minute timer that runs only between onResume and onPause. Both go through
 * refreshIfAllowed, which refreshes only the selected tab. When login returns OK every tab is
 * refreshed; any other login result switches the main activity to search. Every tab fragment must
 * implement IRefreshable, since the refresh code casts the pager items to it.
 */
package de.fenvonia.callabike.fragments.bookings;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.ui.CABCoreMain;
import de.fenvonia.callabike.ui.LoginActivity;

/**
 * This fragment shows the current and past bookings in tabs.
 * It also checks if the user is logged in and otherwise shows the Callabike login screen.
 */

public class BookingsFragment extends Fragment {
    /**
     * 5 × 60 × 1000 = 300000 ms, so automatic refreshes are five minutes apart.
     */
    private static final int TIMER_TICK_IN_MS = 5 * 60 * 1000;
    private BookingPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private Handler timerHandler = new Handler();
    /**
     * Reposts itself after each run, so once started it fires every five minutes until onPause
     * removes it.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            refreshIfAllowed();
            timerHandler.postDelayed(this, TIMER_TICK_IN_MS);
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the refresh item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes while its view is rebuilt.
        setRetainInstance(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_bookings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(0);
        }

        final View view = inflater.inflate(R.layout.fragment_bookings, container, false);

        final FloatingActionButton fab = view.findViewById(R.id.rent_fab);
        tabLayout = view.findViewById(R.id.tabs);
        final ViewPager viewPager = view.findViewById(R.id.pager_bookings);

        // Uses the child fragment manager because the tab fragments live inside this fragment.
        pagerAdapter = new BookingPagerAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(pagerAdapter);

        // The floating button opens station rental with an empty string and null; the host
        // activity must be CABCoreMain or the cast fails.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((CABCoreMain) getActivity()).switchToStationRent("", null);
            }
        });

        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clears existing items first so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.frag_bookings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            refreshIfAllowed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs once the activity exists, because starting the login activity for a result needs
        // it.
        if (!CustomerData.getCurrent().isValidated()) {
            requestUserLogin();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first automatic refresh comes five minutes after resuming, not right away.
        timerHandler.postDelayed(timerRunnable, TIMER_TICK_IN_MS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback breaks the self-reposting loop; without it refreshes would
        // continue while paused.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 1 is the login request started by requestUserLogin.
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

    public void refreshIfAllowed() {
        if (!CustomerData.getCurrent().isValidated()) {
            requestUserLogin();
        } else {
            // Gets the fragment for the selected tab from the adapter and casts it to
            // IRefreshable.
            IRefreshable viewpagerFragment = (IRefreshable) pagerAdapter.instantiateItem(null, tabLayout.getSelectedTabPosition());
            viewpagerFragment.refresh();
        }
    }

    private void requestUserLogin() {
        // The outcome comes back to onActivityResult under request code 1.
        startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1);

    }

    private void loadAll() {
        // Loops over every tab, so after a successful login both current and past trips reload.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            IRefreshable viewpagerFragment = (IRefreshable) pagerAdapter.instantiateItem(null, i);
            viewpagerFragment.refresh();
        }
    }
}

/*
 * Supplies the two booking tabs to a ViewPager. Position 0 yields a new current-trips fragment and
 * any other position a new past-trips fragment, with both tab titles read from string resources
 * once at construction.
 */
package de.fenvonia.callabike.fragments.bookings;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.fragments.bookings.current.CurrentTripsFragment;
import de.fenvonia.callabike.fragments.bookings.past.PastTripsFragment;

public class BookingPagerAdapter extends FragmentStatePagerAdapter {
    private String[] titles;

    public BookingPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        titles = new String[]{context.getString(R.string.booking_tab_current), context.getString(R.string.booking_tab_past)};
    }

    @Override
    public Fragment getItem(final int position) {
        if (position == 0) {
            return new CurrentTripsFragment();
        } else {
            return new PastTripsFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // The titles array has exactly two entries, so only positions 0 and 1 are valid; getCount
        // keeps the pager inside that range.
        return titles[position];
    }

    @Override
    public int getCount() {
        return 2;
    }
}

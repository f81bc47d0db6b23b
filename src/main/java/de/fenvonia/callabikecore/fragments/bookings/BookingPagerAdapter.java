/*
 * Supplies the two booking tabs to a ViewPager: position 0 is the current trips page and every
 * other position is the past trips page, each titled from a string resource read once at
 * construction.
 */
package de.fenvonia.callabikecore.fragments.bookings;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.fragments.bookings.current.CurrentTripsFragment;
import de.fenvonia.callabikecore.fragments.bookings.past.PastTripsFragment;

public class BookingPagerAdapter extends FragmentStatePagerAdapter {
    private String[] titles;

    public BookingPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        titles = new String[2];
        titles[0] = context.getString(R.string.booking_tab_current);
        titles[1] = context.getString(R.string.booking_tab_past);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new CurrentTripsFragment() : new PastTripsFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Only positions 0 and 1 are valid, matching getCount; any other index throws
        // ArrayIndexOutOfBoundsException.
        return titles[position];
    }
}

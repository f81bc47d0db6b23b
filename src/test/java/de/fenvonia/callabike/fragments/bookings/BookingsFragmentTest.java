/*
 * Exercises the bookings screen with a customer whose credentials are stored directly. The drawer
 * opens the current trips, the view pager switches to the past trips, and
 * ShadowJobWorkScheduler.runAll runs the scheduled loading work after each step. Trips change
 * through CABServiceHelper and through the backend's return endpoint. Tests compare the visible
 * texts of the lists with month headers, the monthly sums, empty states, paging and duration
 * formatting.
 */
package de.fenvonia.callabike.fragments.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.util.DateUtils;
import host.AppTestRunner;
import host.ShadowJobWorkScheduler;

@RunWith(AppTestRunner.class)
public class BookingsFragmentTest {

    @Rule public Backend backend = new Backend();

    private CallABike main;

    /** Starts the main screen and stores the credentials as a successful login does. */
    private void login(String customer, String password) {
        main = Robolectric.buildActivity(CallABike.class).setup().get();
        CustomerData.getCurrent().updateLoginData(customer, null, password, true);
        CustomerData.getCurrent().setValidated(true);
    }

    private void bookings() throws Exception {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer position 2 opens the bookings; the real row view is passed as the clicked view.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        ShadowJobWorkScheduler.runAll();
    }

    private void refresh() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        ShadowJobWorkScheduler.runAll();
    }

    private RecyclerView pastTrips() throws Exception {
        ((ViewPager) main.findViewById(R.id.pager_bookings)).setCurrentItem(1);
        ShadowJobWorkScheduler.runAll();
        return main.findViewById(R.id.past_trips_recyclerview);
    }

    /** The shown texts under a view, one a line. */
    private static String texts(View v) {
        // A view that is not shown contributes nothing, including its children, so only what the
        // user sees is compared.
        if (!v.isShown()) return "";
        String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** The sum in the first month header of the past-trips texts. */
    private static double firstSum(String past) {
        return Double.parseDouble(past.split("\n")[1].replace(" €", ""));
    }

    @Test
    public void rentalAndReservationShownThenTheReturnedRentalUnderItsMonth() throws Exception {
        login("1000001", "velo2026");
        // A rental and a reservation are made before the screen opens, so the first load already
        // shows both.
        CABServiceHelper.current().rentBike("11001");
        CABServiceHelper.current().reserveBike("11011");
        bookings();
        String current = texts(main.findViewById(R.id.current_trips_recyclerview));
        assertTrue(current, current.contains("11011\nReserviert bis") && current.contains("11001\nGemietet seit"));
        // Builds the current month's header text the same way the list formats it.
        String month = DateUtils.convertMMyyyyToMMMMyyyy(new SimpleDateFormat("MMyyyy").format(new Date()));
        String before = texts(pastTrips());
        // A header for the current month may already exist; its sum is taken as the base,
        // otherwise the base is 0, so the returned trip must raise the sum by exactly 1.00.
        double monthSum = before.startsWith(month + "\n") ? firstSum(before) : 0;

        // The backend's control endpoint ends the rental of 11001 as if the bike had been
        // returned.
        HttpURLConnection lock = (HttpURLConnection) new URL(backend.server.url() + "/control/return?bike=11001").openConnection();
        lock.setRequestMethod("POST");
        assertEquals(200, lock.getResponseCode());
        refresh();
        String past = texts(main.findViewById(R.id.past_trips_recyclerview));
        // The returned trip appears under the current month, priced 1.00 € and labelled with its
        // city and bike number.
        assertTrue(past, past.startsWith(month + "\n") && past.contains("\n1.00 €\nBerlin - 11001\n"));
        assertEquals(monthSum + 1, firstSum(past), 0.001);
        ((ViewPager) main.findViewById(R.id.pager_bookings)).setCurrentItem(0);
        refresh();
        assertFalse(texts(main.findViewById(R.id.current_trips_recyclerview)).contains("11001"));
    }

    @Test
    public void pastTripsGroupedPerMonthWithSumsAndPagedPastTwenty() throws Exception {
        login("1000001", "velo2026");
        bookings();
        RecyclerView list = pastTrips();
        Set<String> seen = new LinkedHashSet<>();
        // Forty scrolls of 100 px each run the scheduler, so later pages load; each header and sum
        // pair is recorded once, in the order first seen.
        for (int i = 0; i < 40; i++) {
            for (int c = 0; c < list.getChildCount(); c++) {
                TextView header = list.getChildAt(c).findViewById(R.id.card_past_header_month);
                if (header != null) seen.add(header.getText() + " " + ((TextView) list.getChildAt(c).findViewById(R.id.card_past_header_sum_cost)).getText());
            }
            list.scrollBy(0, 100);
            ShadowJobWorkScheduler.runAll();
        }
        // the first page of twenty ends after four of September's six trips
        assertEquals("[December 2026 6.00 €, November 2026 8.00 €, October 2026 11.00 €, September 2026 5.00 €,"
                + " September 2026 8.00 €, August 2026 8.00 €]", seen.toString());
    }

    @Test
    public void customerWithoutTripsSeesTheEmptyText() throws Exception {
        // This customer has no trips at all.
        login("1000003", "leer2026");
        bookings();
        assertEquals(View.VISIBLE, main.findViewById(R.id.current_card_no_rides_text).getVisibility());
        assertEquals(0, pastTrips().getAdapter().getItemCount());
    }

    @Test
    public void tripDurationsOfWholeMinutesAreNotRoundedUp() {
        // Exact minutes stay as they are: 119 minutes is "1 h. 59 m.", not 2 hours.
        assertEquals("5 m.", DateUtils.formatDurationInHourAndMinutes(5 * 60 * 1000L));
        assertEquals("1 h. 59 m.", DateUtils.formatDurationInHourAndMinutes(119 * 60 * 1000L));
    }

    @Test
    public void openingTripCardsInTurnKeepsTheMonthListWrapped() throws Exception {
        login("1000001", "velo2026");
        bookings();
        RecyclerView list = pastTrips();
        Backend.until(() -> list.getChildCount() > 0);
        // The first month card's nested list needs at least two trip cards for the clicks.
        RecyclerView month = list.getChildAt(0).findViewById(R.id.month_recycler_view);
        Backend.until(() -> month.getChildCount() > 1);
        // Opening card 0, then card 1, then card 0 again must leave the month list with a
        // wrap_content height.
        for (int i : new int[] {0, 1, 0}) {
            month.getChildAt(i).performClick();
        }
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, month.getLayoutParams().height);
    }
}

package de.fenvonia.callabike.fragments.bookings;

import static org.junit.Assert.assertEquals;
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

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import host.AppTestRunner;
import host.ShadowJobWorkScheduler;

@RunWith(AppTestRunner.class)
public class BookingsFragmentTest {

    @Rule public Backend backend = new Backend();

    private CallABike main;

    private void login(String customer, String password) {
        main = Robolectric.buildActivity(CallABike.class).setup().get();
        CustomerData.getCurrent().updateLoginData(customer, null, password, true);
        CustomerData.getCurrent().setValidated(true);
    }

    private void bookings() throws Exception {
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        ShadowJobWorkScheduler.runAll();
    }

    /** The visible texts under a view, one a line. */
    private static String texts(View v) {
        if (!v.isShown()) return "";
        String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    private String pastTrips() throws Exception {
        ((ViewPager) main.findViewById(R.id.pager_bookings)).setCurrentItem(1);
        ShadowJobWorkScheduler.runAll();
        return texts(main.findViewById(R.id.past_trips_recyclerview));
    }

    @Test
    public void rentalAndReservationShownThenReturnedRentalInPastTrips() throws Exception {
        login("1000001", "velo2026");
        CABServiceHelper.current().rentBike("11001");
        CABServiceHelper.current().reserveBike("11011");
        bookings();
        System.out.println("CUR " + texts(main.findViewById(R.id.current_trips_recyclerview)));
        HttpURLConnection c = (HttpURLConnection) new URL(backend.server.url() + "/control/return?bike=11001").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        System.out.println("PAST " + pastTrips());
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        ShadowJobWorkScheduler.runAll();
        System.out.println("PAST2 " + texts(main.findViewById(R.id.past_trips_recyclerview)));
    }

    @Test
    public void notLoggedIn() throws Exception {
        main = Robolectric.buildActivity(CallABike.class).setup().get();
        if (CustomerData.getCurrent().isValidated()) CustomerData.logout();
        bookings();
        android.content.Intent login = shadowOf(main).getNextStartedActivity();
        System.out.println("STARTED " + login);
        CustomerData.getCurrent().updateLoginData("1000001", null, "velo2026", true);
        CustomerData.getCurrent().setValidated(true);
        shadowOf(main).receiveResult(login, android.app.Activity.RESULT_OK, null);
        ShadowJobWorkScheduler.runAll();
        System.out.println("ALL " + texts(main.findViewById(R.id.container)));
        CustomerData.logout();
        main.switchToSearch();
        ShadowJobWorkScheduler.runAll();
        bookings();
        login = shadowOf(main).getNextStartedActivity();
        System.out.println("STARTED " + login);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(main).receiveResult(login, android.app.Activity.RESULT_CANCELED, null);
        ShadowJobWorkScheduler.runAll();
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            System.out.println("   FRAG " + f.getTag() + " " + f.isVisible());
    }
}

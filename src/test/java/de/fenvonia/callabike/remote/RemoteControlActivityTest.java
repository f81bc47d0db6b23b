package de.fenvonia.callabike.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.ui.LoginActivity;
import host.AppTestRunner;
import host.ShadowLocationServices;
import host.ShadowJobWorkScheduler;
import host.ShadowMapView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.time.Duration;

@RunWith(AppTestRunner.class)
public class RemoteControlActivityTest {

    @Rule
    public Backend backend = new Backend();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void guest() {
        // Each test starts with no current customer, so the tests that need one set it up
        // themselves.
        if (CustomerData.getCurrent() != null) CustomerData.logout(); // left by the rentbike test
    }

    /** Another app opens the link: the manifest's filter picks RemoteControlActivity, which starts the main screen. */
    private CallABike open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving through the package manager proves the link reaches RemoteControlActivity
        // through the manifest's intent filters rather than through an explicit component.
        assertEquals(RemoteControlActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // setup() runs create, start and resume, so the link is handled as the activity comes up;
        // the main screen it starts is taken from its next started intent.
        RemoteControlActivity remote = Robolectric.buildActivity(RemoteControlActivity.class, view).setup().get();
        CallABike main = Robolectric.buildActivity(CallABike.class, shadowOf(remote).getNextStartedActivity()).setup().get();
        // Advancing the main looper's clock by a second lets posted and delayed work run before
        // the screen is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /**
     * Counts the intents the main screen has started so far that target LoginActivity; it drains
     * that queue, so a later call on the same screen sees only newer intents.
     */
    private static int loginsAsked(CallABike main) {
        int n = 0;
        // getNextStartedActivity removes the intent it returns, so the loop ends at null once
        // every started intent has been taken.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            // Intents without an explicit component are skipped, so only explicit LoginActivity
            // intents count.
            if (i.getComponent() != null && LoginActivity.class.getName().equals(i.getComponent().getClassName())) n++;
        }
        return n;
    }

    @Test
    public void searchLinkMovesTheMapThereAndListsItsStations() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The device position is far from the link's coordinates, so a camera on the linked point
        // shows that the link wins over the user's location.
        ShadowLocationServices.setLocation(53.55, 9.99); // the user is in Hamburg
        CallABike main = open("cabnavigator://navi/search?lat=52.5219&lon=13.4132");
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMapView.Renderer shown = ShadowMapView.of(map[0]);
        // Stations arrive from the backend asynchronously; a marker titled Alexanderplatz shows
        // that the stations around the linked point were loaded.
        Backend.until(() -> shown.markers.stream().map(Marker::getTitle).anyMatch("Alexanderplatz"::equals));

        assertEquals(new LatLng(52.5219, 13.4132), shown.camera.target);
        // A guest following the link is asked once to log in, and a second link opened on a fresh
        // main screen in the same process is expected to ask zero times.
        assertEquals(1, loginsAsked(main));
        assertEquals(0, loginsAsked(open("cabnavigator://navi/search?lat=53.5532&lon=9.9925")));
    }

    @Test
    public void rentbikeLinkFillsTheNumberAndRentsForThePartner() throws IOException {
        // Stores a validated, logged-in customer in the app's preferences file, so the rent link
        // needs no login first.
        CustomerData customer = CustomerData.setupCurrent(app.getSharedPreferences(app.getString(R.string.pref_filename), 0), app);
        customer.updateLoginData("1000001", null, "velo2026", true);
        customer.setValidated(true);
        // bike is expected in the rent screen's number field, and commissionPartner as the channel
        // the rental is booked under.
        CallABike main = open("cabnavigator://navi/rentbike?bike=11001&commissionPartner=partner7");

        assertTrue(main.getSupportFragmentManager().findFragmentByTag("rent").isVisible());
        assertEquals("11001", main.findViewById(R.id.station_bikes_digits).toString());
        main.findViewById(R.id.station_bikes_rent_confirm).performClick();
        // The rent request reaches the server asynchronously; its control log records bike,
        // customer number and channel, so the test polls until that entry appears.
        Backend.until(() -> backendLog().contains("rent 11001 1000001 channel=partner7"));
    }

    @Test
    public void rentingsLinkOpensTheBookingsWithTheCustomersRental() throws Exception {
        CustomerData customer = CustomerData.setupCurrent(app.getSharedPreferences(app.getString(R.string.pref_filename), 0), app);
        customer.updateLoginData("1000001", null, "velo2026", true);
        customer.setValidated(true);
        // runAll runs the scheduled job work, so the rent request has been handled before the link
        // is opened.
        CABServiceHelper.current().rentBike("11001");
        ShadowJobWorkScheduler.runAll();
        CallABike main = open("cabnavigator://navi/rentings");

        assertTrue(main.getSupportFragmentManager().findFragmentByTag("bookings").isVisible());
        // The booking card is filled only after the bookings are fetched, so the test polls until
        // a shown card carries the bike number.
        Backend.until(() -> {
            TextView bike = main.findViewById(R.id.card_view_bike_number);
            return bike != null && bike.isShown() && "11001".equals(bike.getText().toString());
        });
    }

    /**
     * Reads the backend's request log over plain HTTP; IOException is wrapped as unchecked, so
     * callers, including the polling lambda, need not handle it.
     */
    private String backendLog() {
        try {
            return new String(new URL(backend.server.url() + "/control/log").openStream().readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void linksWithAnUnknownActionOrWithoutTheirParametersLeaveTheMap() {
        // An unknown action, a search missing lon, and a search with non-numeric coordinates must
        // each leave the main screen on its map fragment, tagged "search".
        for (String link : new String[] {"cabnavigator://navi/fly?lat=1&lon=2", "cabnavigator://navi/search?lat=52.5",
                "cabnavigator://navi/search?lat=north&lon=east"}) {
            assertTrue(link, open(link).getSupportFragmentManager().findFragmentByTag("search").isVisible());
        }
    }
}

/*
 * Drives the bike confirmation dialog against a local server. tapBikeAtHackescherMarkt sets
 * location permission and a position, builds the main screen, stores a customer, waits for map
 * markers, clicks the station's marker and taps the first bike in its list, then returns the
 * newest dialog. Each test presses one of its buttons and checks the dialog, fragment or activity
 * that follows, and reads through log() which requests the server recorded.
 */
package de.fenvonia.callabike.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.ui.LoginActivity;
import host.AppTestRunner;
import host.ShadowLocationServices;
import host.ShadowMapView;

@RunWith(AppTestRunner.class)
public class RentBikeConfirmDialogTest {

    /**
     * As a JUnit rule, the server runs and the callabike.server property is set only for the
     * length of each test.
     */
    @Rule public Backend backend = new Backend();

    private CallABike main;

    /** Starts at Hackescher Markt, opens its sheet on the map and taps its first free bike. */
    private Dialog tapBikeAtHackescherMarkt(boolean loggedIn) {
        // Permission and position are set before the activity is built, so they are in place when
        // setup runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationServices.setLocation(52.5226, 13.4024);
        main = Robolectric.buildActivity(CallABike.class).setup().get();
        // The validated flag passed in decides whether the dialog treats customer 1000001 as
        // logged in.
        CustomerData.getCurrent().updateLoginData("1000001", null, "velo2026", true);
        CustomerData.getCurrent().setValidated(loggedIn);
        // A one-element array lets the lambda hand the map back, as lambdas can only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        Backend.until(() -> map[0] != null && !ShadowMapView.of(map[0]).markers.isEmpty());
        // Every marker titled Hackescher Markt is clicked; if none matches, the list stays empty
        // and the wait below times out after 10 s.
        for (Marker m : ShadowMapView.of(map[0]).markers) {
            if ("Hackescher Markt".equals(m.getTitle())) ShadowMapView.of(map[0]).click(m);
        }
        RecyclerView bikes = main.findViewById(R.id.bottom_sheet_free_bikes_list);
        Backend.until(() -> bikes.getChildCount() > 0);
        // Idling runs the work the row's tap posted, so getLatestDialog returns the confirmation
        // dialog.
        bikes.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void reservesAReservableBike() throws Exception {
        tapBikeAtHackescherMarkt(true).findViewById(R.id.button_reserve_1).performClick();
        // Waits until an AppCompat AlertDialog has become the latest dialog after the reserve tap.
        Backend.until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The log must hold exactly one line, reserve with 11011 or 11012 and then 1000001; any
        // further request breaks the match.
        assertTrue(log().matches("reserve 1101[12] 1000001\n"));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("bookings").isVisible());
    }

    @Test
    public void withoutLoginOffersLogin() throws Exception {
        Dialog dialog = tapBikeAtHackescherMarkt(false);
        Button login = dialog.findViewById(R.id.button_rent_1);
        // Without validation, the rent button shows the login label.
        assertEquals(main.getString(R.string.login_label), login.getText());
        while (shadowOf(main).getNextStartedActivity() != null) ;
        login.performClick();
        // Earlier starts were drained by the loop above, so this is the activity the login tap
        // started.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // A log holding only a newline means the server recorded no request line.
        assertEquals("\n", log());
    }

    @Test
    public void businessReserveButtonReservesForBusiness() throws Exception {
        // The first dialog only loads the list; it is closed before the type changes, so the
        // reopened dialog sees a Private account.
        tapBikeAtHackescherMarkt(true).dismiss();
        CustomerData.getCurrent().saveAccountType(CustomerData.AccountType.Private);
        ((RecyclerView) main.findViewById(R.id.bottom_sheet_free_bikes_list)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_reserve_2).performClick();
        // The second reserve button must have switched the account type to Business.
        assertEquals(CustomerData.AccountType.Business, CustomerData.getCurrent().getAccountType());
        Backend.until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(log().matches("reserve 1101[12] 1000001\n"));
        // Puts the saved account type back to Standard once the checks have passed.
        CustomerData.getCurrent().saveAccountType(CustomerData.AccountType.Standard);
    }

    private String log() throws Exception {
        // Reads the server's request log from its control path; the bytes are decoded with the
        // platform default charset.
        return new String(new URL(backend.server.url() + "/control/log").openStream().readAllBytes());
    }
}

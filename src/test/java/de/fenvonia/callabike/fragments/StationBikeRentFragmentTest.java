/*
 * Logs a customer in, stores a last location and opens the rent screen from the drawer. There bike
 * numbers are entered on the on-screen keyboard or with hardware keys. The first test narrows the
 * grid of nearby bikes by a number prefix, rents one, reads the opening code from the dialog and
 * finds the same code on the bookings screen. The backend's action log confirms exactly one rent
 * request. The second test enters an unknown number and checks the error dialog, that the confirm
 * button is disabled until the dialog is dismissed and that nothing reached the backend.
 */
package de.fenvonia.callabike.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.fenvonia.callabike.App;
import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.Bike;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import host.AppTestRunner;

@RunWith(AppTestRunner.class)
public class StationBikeRentFragmentTest {

    @Rule public Backend backend = new Backend();

    private CallABike main;

    /** Logged in as LoginActivity stores it, last seen at Alexanderplatz, drawer "Rent". */
    private void openRentScreen() {
        main = Robolectric.buildActivity(CallABike.class).setup().get();
        ((App) main.getApplication()).storeLastUserLocation(new LatLng(52.5219, 13.4132), 14);
        CustomerData.getCurrent().updateLoginData("1000001", null, "velo2026", true);
        CustomerData.getCurrent().setValidated(true);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Passes the adapter's own row view for position 1, so a listener that reads the clicked
        // view gets a real one.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the digits on the screen keyboard. */
    private void type(String digits) {
        KeyboardView keyboard = main.findViewById(R.id.station_bikes_keyboard);
        // For each digit, the key whose label equals it gets a down event and then an up event at
        // its centre, 50 ms apart; a digit with no such key is skipped.
        for (char digit : digits.toCharArray()) {
            for (Keyboard.Key k : keyboard.getKeyboard().getKeys()) {
                if (String.valueOf(digit).equals(k.label)) {
                    // For example, a key at x 100 with width 60 is touched at x 130.
                    float x = k.x + k.width / 2f, y = k.y + k.height / 2f;
                    keyboard.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                    keyboard.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
                }
            }
        }
    }

    /**
     * Collects each TextView's text depth first, one per line; unlike a visibility check, hidden
     * views are included too.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private String log() throws Exception {
        // The backend's control log lists the actions it received, one per line, and is read as a
        // whole.
        return new String(new URL(backend.server.url() + "/control/log").openStream().readAllBytes());
    }

    @Test
    public void rentsATypedNumberShowsTheOpeningCodeThenBookings() throws Exception {
        openRentScreen();
        GridView grid = main.findViewById(R.id.station_bikes_layout);
        // The grid of nearby bikes fills asynchronously.
        Backend.until(() -> grid.getAdapter().getCount() > 0);
        // The prefix "1100" filters the grid down to exactly 11001 and 11002; the numbers are
        // sorted because the adapter's order is not what is checked.
        type("1100");
        List<String> near = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) near.add(((Bike) grid.getAdapter().getItem(i)).getBikeNumber());
        near.sort(null);
        assertEquals(List.of("11001", "11002"), near);
        // One more digit completes the number 11001, which the confirm button then rents.
        type("1");
        main.findViewById(R.id.station_bikes_rent_confirm).performClick();
        Backend.until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog info = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The opening code is read as exactly four digits from every text in the dialog's window.
        Matcher code = Pattern.compile("Öffnungscode: (\\d{4})").matcher(texts(info.getWindow().getDecorView()));
        assertTrue(code.find());
        // The backend saw exactly one rent, for bike 11001 by customer 1000001.
        assertEquals("rent 11001 1000001 channel=-\n", log());

        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog leads to the bookings, where the same opening code must appear.
        Backend.until(() -> texts(main.findViewById(R.id.container)).contains(code.group(1)));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("bookings").isVisible());
    }

    @Test
    public void unknownNumberIsRefusedAndTheScreenStaysUsable() throws Exception {
        openRentScreen();
        // Five nines and Enter are sent as key-up events only.
        for (int key : new int[] {KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9,
                KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER}) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        Backend.until(() -> main.getSupportFragmentManager().findFragmentByTag("ERRORDIALOG") != null);
        Dialog error = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ERRORDIALOG")).getDialog();
        assertEquals(main.getString(R.string.error_40210), ((TextView) error.findViewById(R.id.message)).getText());
        // While the error shows, the progress dialog is closed and the confirm button stays
        // disabled.
        assertFalse(main.progressDialog.isShowing());
        View confirm = main.findViewById(R.id.station_bikes_rent_confirm);
        assertFalse(confirm.isEnabled());

        ((AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the error enables the button again.
        assertTrue(confirm.isEnabled());
        // An empty log line shows that no rent request reached the backend.
        assertEquals("\n", log());
    }
}

/*
 * Tests the Particulate coins feature with a real login through LoginActivity followed by the main
 * activity. Before each test the static state that a new process would lack is cleared. Coins are
 * read from the Particulate screen once its progress bar is gone. The tests cover stored and
 * expired keys, the one-time announcement with opt-in, opting out in settings and switching
 * customers after a logout.
 */
package de.fenvonia.callabike.particulate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.data.CustomerInfo;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.particulate.backend.ParticulateProviderFactory;
import de.fenvonia.callabike.ui.LoginActivity;
import host.AppTestRunner;

@RunWith(AppTestRunner.class)
public class ParticulateTest {

    @Rule public Backend backend = new Backend();

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.pref_filename), 0);

    @Before
    public void newProcess() {
        // Current customer data, the customer info, the service helper (its static field named
        // "curent") and the particulate provider are reset, so no state carries over between
        // tests.
        CustomerData.setCurrent(null);
        CustomerInfo.resetCurrent();
        ReflectionHelpers.setStaticField(CABServiceHelper.class, "curent", null);
        ReflectionHelpers.setStaticField(ParticulateProviderFactory.class, "provider", null);
        // Fine location is granted up front, so the main screen starts without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Logs in on the login screen, then starts the main screen. */
    private ActivityController<CallABike> loggedIn(String number, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.text_customer_phone_nr)).setText(number);
        ((EditText) login.findViewById(R.id.text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        // Waits until the login has stored valid credentials before the main activity is built.
        Backend.until(CustomerData::hasValidCredentials);
        return Robolectric.buildActivity(CallABike.class).setup();
    }

    private static void drawer(CallABike main, int item) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Particulate and waits until it has finished loading; returns the coins shown. */
    private static String coins(CallABike main) {
        // Drawer position 6 opens the Particulate screen.
        drawer(main, 6);
        Backend.until(() -> main.findViewById(R.id.particulate_progress).getVisibility() == View.GONE);
        // Joins both labels, e.g. "Verfügbare Coins: 12 / Ausgegebene Coins: 5".
        return ((TextView) main.findViewById(R.id.particulate_available)).getText() + " / "
                + ((TextView) main.findViewById(R.id.particulate_spent)).getText();
    }

    @Test
    public void coinsShownAndStillShownAfterTheKeyExpired() throws Exception {
        String seeded = "Verfügbare Coins: 12 / Ausgegebene Coins: 5";
        assertEquals(seeded, coins(loggedIn("1000001", "velo2026").get()));
        // The backend's control endpoint expires the particulate keys it has issued.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.server.url() + "/control/expire-particulate-keys").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        // Removing the stored coin values forces the second screen to fetch them again with the
        // expired key instead of showing cached values.
        prefs.edit().remove(ParticulateConstants.getLAST_AVAILABLE()).remove(ParticulateConstants.getLAST_SPENT()).commit();

        // Toasts are reset, so only toasts from this second load would count; none may appear
        // while the same coins are shown.
        ShadowToast.reset();
        assertEquals(seeded, coins(Robolectric.buildActivity(CallABike.class).setup().get()));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void announcementShownOnceAndOptInStored() {
        ActivityController<CallABike> main = loggedIn("1000001", "velo2026");
        // A pause and resume cycle triggers the announcement check; idling lets the dialog
        // fragment attach.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment map = main.get().getSupportFragmentManager().findFragmentByTag("search");
        // The announcement is a child fragment of the map fragment tagged "search".
        View dialog = map.getChildFragmentManager().findFragmentByTag(ParticulateConstants.getANNOUNCEMENT_FRAGMENT_TAG()).getView();
        ((CheckBox) dialog.findViewById(R.id.check_opt_in)).setChecked(true);
        dialog.findViewById(R.id.button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Ticking opt-in and pressing OK stores the user under the opt-in key.
        assertTrue(ParticulatePreferencesKt.containsUser(prefs, ParticulateConstants.getOPT_IN()));

        // After the next resume no announcement fragment is added again.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(map.getChildFragmentManager().findFragmentByTag(ParticulateConstants.getANNOUNCEMENT_FRAGMENT_TAG()));
    }

    @Test
    public void optOutInSettingsClearsTheStoredValues() {
        CallABike main = loggedIn("1000001", "velo2026").get();
        // Loading the coins first leaves stored values to be cleared.
        coins(main);
        ParticulatePreferencesKt.addUser(prefs, ParticulateConstants.getOPT_IN());
        // Drawer position 9 opens settings, where opting out asks for confirmation in a dialog.
        drawer(main, 9);
        main.findViewById(R.id.particulate_opt_out).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ParticulatePreferencesKt.containsUser(prefs, ParticulateConstants.getOPT_IN()));
        // The stored available count is reset to "0" rather than removed, and the Particulate
        // settings are hidden.
        assertEquals("0", prefs.getString(ParticulateConstants.getLAST_AVAILABLE(), null));
        assertEquals(View.GONE, main.findViewById(R.id.particulate_settings).getVisibility());
    }

    @Test
    public void nextCustomerSeesOwnCoinsAfterALogout() {
        assertEquals("Verfügbare Coins: 12 / Ausgegebene Coins: 5", coins(loggedIn("1000001", "velo2026").get()));
        // After a logout the second customer must see their own zero counts, not the first
        // customer's.
        CustomerData.logout();
        assertEquals("Verfügbare Coins: 0 / Ausgegebene Coins: 0", coins(loggedIn("1000003", "leer2026").get()));
    }
}

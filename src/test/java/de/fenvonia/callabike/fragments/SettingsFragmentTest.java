/*
 * Stores a test customer's credentials as a login would and opens settings from drawer item 9. Ten
 * taps on the launcher icon must reveal the API choices. Picking the test API must switch AppMode
 * to test mode and start LoginActivity, which logs in again, finishes and launches the main
 * screen's intent.
 */
package de.fenvonia.callabike.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.lib.AppMode;
import de.fenvonia.callabike.ui.LoginActivity;
import host.AppTestRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class SettingsFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void tenFastTapsOnTheIconOfferTheTestModeWhichLogsInAgain() {
        CallABike main = Robolectric.buildActivity(CallABike.class).setup().get();
        // Credentials and validation are set directly, so the relogin after the switch has a
        // customer to log in.
        CustomerData.getCurrent().updateLoginData("1000001", null, "velo2026", true);
        CustomerData.getCurrent().setValidated(true);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 9, 9);
        shadowOf(Looper.getMainLooper()).idle();

        View choices = main.findViewById(R.id.api_choices);
        // Visibility is checked before each tap, so the choices must stay hidden through the first
        // nine taps and appear only after the tenth; no time passes between the taps.
        for (int tap = 0; tap < 10; tap++) {
            assertEquals(View.GONE, choices.getVisibility());
            main.findViewById(R.id.ic_launcher_icon).performClick();
        }
        assertEquals(View.VISIBLE, choices.getVisibility());
        main.findViewById(R.id.api_test).performClick();
        assertTrue(AppMode.isTestMode());

        // The first activity started after the switch must be the login screen.
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, again).setup().get();
        // The login screen finishes by itself once the backend has answered.
        Backend.until(login::isFinishing);
        List<String> started = new ArrayList<>(); // the main screen's location request may come first
        // Drains every intent the login screen started, so the launch action is found whatever its
        // position.
        for (Intent i; (i = shadowOf(login).getNextStartedActivity()) != null; ) started.add(i.getAction());
        assertTrue(started.toString(), started.contains(main.getString(R.string.intent_launch)));
    }
}

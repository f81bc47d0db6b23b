/*
 * Tests the tutorial screen's choice of city and its two exits, logging in and trying the app out.
 * The city comes either from the device location after a permission grant or from the search box's
 * "use my location" entry. Each test builds a fresh TutorialActivity through full start-up, with a
 * Backend rule for the server. It clicks views by id, then reads the city label, the intent
 * started, or whether the tutorial is finishing.
 */
package de.fenvonia.callabike.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.ui.LoginActivity;
import host.AppTestRunner;
import host.ShadowLocationServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
public class TutorialActivityTest {

    @Rule
    public Backend backend = new Backend();

    private TutorialActivity start() {
        return Robolectric.buildActivity(TutorialActivity.class).setup().get();
    }

    private static String label(TutorialActivity tutorial) {
        // Location results and label updates may be posted to the main looper, so it is drained
        // before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) tutorial.findViewById(R.id.register_txt_location)).getText().toString();
    }

    @Test
    public void locationIconPicksNearestCity() {
        // Coordinates in Köln, the city the label is then expected to name.
        ShadowLocationServices.setLocation(50.94, 6.95);
        TutorialActivity tutorial = start();
        tutorial.findViewById(R.id.register_img_location).performClick();
        // The click only requests the permission; the test grants exactly what was asked and
        // delivers the result with the same request code, as the system would after the user
        // agrees.
        ShadowActivity.PermissionsRequest asked = shadowOf(tutorial).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        tutorial.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Ihre Stadt: Köln", label(tutorial));
        // The illustration pager is expected to hold seven pages once the city is set.
        assertEquals(7, ((ViewPager) tutorial.findViewById(R.id.illustration_pager)).getAdapter().getCount());
    }

    @Test
    public void useMyLocationWithoutLocationKeepsDefaultCity() {
        // No location is set here, so "use my location" finds no fix and the label keeps the
        // default city, Berlin.
        TutorialActivity tutorial = start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tutorial.findViewById(R.id.register_txt_location).performClick();
        // The search box's text field is taken as its third child, so a change to that view's
        // children changes this index.
        EditText search = (EditText) ((android.view.ViewGroup) tutorial.findViewById(R.id.searchbox)).getChildAt(2);
        search.setText(tutorial.getString(R.string.use_my_location));
        // Sending the search action submits the text as the keyboard's search key would.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Ihre Stadt: Berlin", label(tutorial));
    }

    @Test
    public void loginSuccessEndsTutorial() {
        TutorialActivity tutorial = start();
        tutorial.findViewById(R.id.register_login).performClick();
        Intent intent = shadowOf(tutorial).getNextStartedActivity();
        // The login screen is built from the exact intent the tutorial started, so any extras it
        // carries reach LoginActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.text_customer_phone_nr)).setText("1000001");
        ((EditText) login.findViewById(R.id.text_password)).setText("velo2026");
        login.findViewById(R.id.button_login).performClick();
        // The login goes to the backend asynchronously; success is observed only as the tutorial
        // finishing.
        Backend.until(tutorial::isFinishing);
    }

    @Test
    public void tryOutOpensMainScreen() {
        TutorialActivity tutorial = start();
        tutorial.findViewById(R.id.register_try_out).performClick();
        Intent intent = shadowOf(tutorial).getNextStartedActivity();
        // Resolving the intent confirms it targets the main screen, and FLAG_ACTIVITY_CLEAR_TASK
        // clears the existing task, so back does not return to the tutorial.
        assertEquals(CallABike.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}

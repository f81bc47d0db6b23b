/*
 * Exercises the main screen's navigation drawer: its entries, the tagged fragment each entry
 * shows, back navigation, and the shown screen surviving recreation. It also checks that settings
 * chosen on one main screen are read back by the next. click selects a drawer position and drains
 * the main looper, so the fragment transaction has run before shows looks the fragment up by tag.
 */
package de.fenvonia.callabike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.tutorial.TutorialActivity;
import host.AppTestRunner;
import host.ShadowMapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class CABCoreMainTest {

    @Rule
    public Backend backend = new Backend();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The position doubles as the item id passed with the click.
     */
    private static void click(CallABike main, int item) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(CallABike main, String tag) {
        // True only while the fragment added under that tag is visible.
        return main.getSupportFragmentManager().findFragmentByTag(tag).isVisible();
    }

    @Test
    public void tryOutOpensTheMainScreenWithItsDrawer() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.register_try_out).performClick();
        Intent launch = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(CallABike.class.getName(), app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        CallABike main = Robolectric.buildActivity(CallABike.class, launch).setup().get();

        ListView drawer = main.findViewById(R.id.left_drawer);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Disabled entries are recorded as "-", so the divider's position is part of the
            // expected list.
            items.add(drawer.getAdapter().isEnabled(i) ? drawer.getAdapter().getItem(i) : "-");
        }
        assertEquals(Arrays.asList("Karte", "Rad mieten", "Buchungen", "Mein Konto", "Schaden melden", "-",
                "Feinstaub", "Anleitung", "Info", "Einstellungen"), items);
        assertTrue(shows(main, "search"));
    }

    @Test
    public void eachDrawerItemOpensItsScreenAndBackReturnsToTheMap() {
        CallABike main = Robolectric.buildActivity(CallABike.class).setup().get();
        // The array follows the drawer positions. null marks the disabled divider, which is
        // skipped. The tutorial entry at index 7 expects the map to stay shown, because it starts
        // TutorialActivity instead of switching fragments.
        String[] screens = {"search", "rent", "bookings", "account", "damage", null, "particulate", "search",
                "information", "settings"};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == null) continue;
            click(main, i);
            assertTrue(screens[i], shows(main, screens[i]));
        }
        // The tutorial entry is the one expected to start an activity, so its intent is the next
        // started one.
        assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // From settings, back must return to the map rather than leave the activity.
        click(main, 9);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(main, "search"));
    }

    @Test
    public void recreatedMainScreenKeepsInfoAndSettings() {
        ActivityController<CallABike> controller = Robolectric.buildActivity(CallABike.class).setup();
        for (String tag : new String[] {"information", "settings"}) {
            // Positions 8 and 9 are Info and Settings in the drawer order checked above.
            click(controller.get(), tag.equals("information") ? 8 : 9);
            // recreate destroys and rebuilds the activity as on a configuration change; the
            // fragment is then looked up on the new instance the controller returns.
            controller.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tag, shows(controller.get(), tag));
        }
    }

    @Test
    public void settingChoicesAreReadBackByTheMainScreen() {
        CallABike main = Robolectric.buildActivity(CallABike.class).setup().get();
        click(main, 9);
        ListView rows = main.findViewById(R.id.settings_list_view);
        // Rows 0 and 1 of the settings list each open a popup of choices, and choice 1 is picked
        // in both.
        for (int row = 0; row < 2; row++) {
            rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
            ListView choices = shadowOf(app).getLatestListPopupWindow().getListView();
            choices.performItemClick(null, 1, 1); // rent; satellite
        }

        // A second main screen built afterwards must read the stored choices back: it opens on the
        // rent screen, and its map, once entry 0 shows it, uses satellite type.
        CallABike next = Robolectric.buildActivity(CallABike.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(next, "rent"));
        click(next, 0);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) next.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, ShadowMapView.of(map[0]).mapType);
    }
}

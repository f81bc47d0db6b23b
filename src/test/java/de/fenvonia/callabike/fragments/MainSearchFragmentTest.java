/*
 * Drives the map search screen against the test backend. openAt fakes a location fix and the
 * location permission, starts the main activity and waits for the search fragment's map control.
 * The shadow renderer then exposes the markers, polygons, polylines and camera. Tests wait with
 * Backend.until for the asynchronous loads and then assert on stations, zones, the station bottom
 * sheet, back navigation, place search through the autocomplete activity and regional dialogs. The
 * last test covers a service answer that is sent before the caller has registered for it.
 */
package de.fenvonia.callabike.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.apiclient.lib.CABZoneService;
import host.AppTestRunner;
import host.ShadowLocationServices;
import host.ShadowMapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(AppTestRunner.class)
public class MainSearchFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * The next three fields are only set by openAt, so each test calls it before touching them.
     */
    private CallABike main;
    private MainSearchFragment search;
    private ShadowMapView.Renderer map;

    /** The user at the point, location allowed: the map screen opens there. */
    private void openAt(double lat, double lng) {
        // Location and permission are set before the activity is built, so the screen has both
        // from its first start.
        ShadowLocationServices.setLocation(lat, lng);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(CallABike.class).setup().get();
        search = (MainSearchFragment) main.getSupportFragmentManager().findFragmentByTag("search");
        // The map control appears asynchronously, and ShadowMapView.of needs the map it holds.
        Backend.until(() -> search.getMapControl() != null);
        map = ShadowMapView.of(search.getMapControl().map);
    }

    private List<String> markers() {
        // Titles keep the renderer's order, so an index found here also picks the matching entry
        // of map.markers.
        return map.markers.stream().map(Marker::getTitle).collect(Collectors.toList());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Picks the place from the search menu's place search, then waits for the searches there. */
    private void searchPlace(String name) {
        // The search menu item starts an activity for a result; its intent is taken so the test
        // can run that activity itself.
        shadowOf(main).clickMenuItem(R.id.search);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity places = Robolectric.buildActivity(AutocompleteActivity.class, intent).setup().get();
        // The autocomplete form's first child is the query field and its second child is the
        // result list, whose first row is picked.
        ViewGroup form = (ViewGroup) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(name);
        ((ListView) form.getChildAt(1)).performItemClick(null, 0, 0);
        // Feeds the picked place back to the main activity as the result of the intent it started.
        shadowOf(main).receiveResult(intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        // A gone progress bar marks that the searches at the new place have finished.
        Backend.until(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void stationsZonesAndStationSheetAroundTheUser() {
        openAt(52.52, 13.405);
        // Waits for both the station markers and two zone polygons, since they load separately.
        Backend.until(() -> markers().contains("Alexanderplatz") && map.polygons.size() == 2);
        assertEquals(new LatLng(52.52, 13.405), map.camera.target);
        assertFalse(markers().contains("Potsdamer Platz"));
        // Eight markers surround the user, and the far station is not among them; the first zone
        // polygon has exactly one hole.
        assertEquals(8, map.markers.size());
        assertEquals(1, map.polygons.get(0).getHoles().size());

        // The marker is found by its title and clicked, which opens the station's bottom sheet.
        map.click(map.markers.get(markers().indexOf("Alexanderplatz")));
        // The walking distance and the single route polyline both arrive asynchronously after the
        // click.
        Backend.until(() -> !text(R.id.bottom_sheet_distance).isEmpty() && map.polylines.size() == 1);
        assertEquals(5, search.cabBottomSheet.sheetBehavior.getState());
        assertEquals("Alexanderplatz", text(R.id.bottom_sheet_header));
        // The free-bikes text ends with the count and the localized label, and it agrees with the
        // two rows in the bike list.
        assertTrue(text(R.id.bottom_sheet_free_bikes).endsWith("\n2 " + main.getString(R.string.station_view_free_bikes)));
        assertEquals("\n7 mins", text(R.id.bottom_sheet_distance));
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.bottom_sheet_free_bikes_list)).getAdapter().getItemCount());
        View myLocation = main.findViewById(R.id.my_location_fab);
        // The my-location button's bottom edge must sit at or above the top of the station details
        // button, so the two do not overlap.
        assertTrue(myLocation.getY() + myLocation.getHeight() <= main.findViewById(R.id.station_details_fab).getY());

        // The first back press only moves the sheet from state 5 to state 6 and keeps the activity
        // open; only the second one finishes the activity.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, search.cabBottomSheet.sheetBehavior.getState());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void placeSearchMovesThereKeepingItsMarkerAndZone() {
        openAt(52.52, 13.405);
        Backend.until(() -> markers().contains("Alexanderplatz") && map.polygons.size() == 2);
        searchPlace("Hamburg");
        assertEquals(new LatLng(53.5511, 9.9937), map.camera.target);
        // After the move only the user's location marker and the two stations there remain, in
        // this order; the stations of the starting point are gone.
        assertEquals(Arrays.asList(main.getString(R.string.location_marker_label), "Jungfernstieg", "Hauptbahnhof"), markers());
        // The zone at the new place is still drawn with its single hole next to the new markers.
        assertTrue(map.polygons.stream().anyMatch(p -> p.getHoles().size() == 1
                && p.getHoles().get(0).contains(new LatLng(53.54, 9.97))));
    }

    @Test
    public void emptyAreaNearDusseldorfShowsNoStationAndTheDismantlingDialog() {
        openAt(52.52, 13.405);
        Backend.until(() -> markers().contains("Alexanderplatz"));
        searchPlace("Düsseldorf");
        // Only the location marker is left, so no station is shown in that area.
        assertEquals(Arrays.asList(main.getString(R.string.location_marker_label)), markers());
        // The dialog lives in the search fragment's child fragment manager under a tag specific to
        // that city.
        DialogFragment dialog = (DialogFragment) search.getChildFragmentManager()
                .findFragmentByTag("de.fenvonia.callabike.dismantling.dusseldorf");
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void userInHamburgGetsOneOtherAppDialogAndNoStations() {
        openAt(53.5511, 9.9937);
        // Waits for the single zone polygon and for loading to end before counting dialogs.
        Backend.until(() -> map.polygons.size() == 1 && main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // The filter keeps only dialogs still on screen, so exactly one may be showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
        assertEquals(1, shown.size());
        assertEquals(main.getString(R.string.app_required_title_srhh),
                ((TextView) shown.get(0).findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(map.markers.isEmpty());
    }

    /**
     * A service already at work takes the next request from its own thread and may answer before
     * the caller, back on the main thread, registers for the id: the answer still reaches it.
     */
    @Test
    public void anAnswerSentBeforeTheCallerRegistersStillArrives() throws InterruptedException {
        openAt(52.52, 13.405);
        Intent request = new Intent(main, CABZoneService.class);
        // sendIntentRequest stores a ResultReceiver in the request and returns the id under which
        // the answer is announced.
        long id = CABServiceHelper.current().sendIntentRequest("", request, CABZoneService.class);
        ResultReceiver answer = request.getParcelableExtra(CABServiceHelper.RESULT_RECEIVER);
        // The answer is sent from another thread and joined, so it is complete before any receiver
        // is registered.
        Thread service = new Thread(() -> answer.send(CABZoneService.REQUEST_SUCCEEDED, new Bundle()));
        service.start();
        service.join();
        List<Integer> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The result code is read from the broadcast; -1 stands for a missing extra.
                received.add(intent.getIntExtra(CABServiceHelper.RESULT_CODE, -1));
            }
        }, new IntentFilter(String.valueOf(id)));
        // Idling the main looper lets the held answer be handed on after the registration.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.contains(CABZoneService.REQUEST_SUCCEEDED));
    }
}

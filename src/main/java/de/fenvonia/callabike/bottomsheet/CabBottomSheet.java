/*
 * Wraps the map screen's station sheet. The constructor looks up the sheet's text views and bike
 * list, hides the sheet through AnchorSheetBehavior and hooks a slide callback that shifts the
 * location FAB. The caller fills the sheet through the setters and sets the selected station,
 * which showDirections later reads together with the user position held by App. Back presses are
 * routed through onBackPressed so the sheet closes before the screen does.
 */
package de.fenvonia.callabike.bottomsheet;

import android.content.ActivityNotFoundException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.fenvonia.callabike.App;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.Bike;
import de.fenvonia.callabike.bottomsheet.behaviours.AnchorSheetBehavior;
import de.fenvonia.callabike.ui.CABCoreMain;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * The station sheet of the map screen: the station's address, its free-bike text, the walking
 * time and the list of free bikes. It starts hidden. The station FAB opens directions from the
 * user to the selected station.
 */
public class CabBottomSheet {

    /**
     * Public so the screen can read and change the sheet's state; its state numbers are
     * AnchorSheetBehavior's, not BottomSheetBehavior's.
     */
    public AnchorSheetBehavior sheetBehavior;

    private final CABCoreMain activity;
    private final LinearLayout bottomSheet;
    private final FloatingActionButton myLocationFab;
    private final TextView headerTV;
    private final TextView freeBikesTV;
    private final TextView stationDistanceTV;
    private final RecyclerView freeBikesList;
    /**
     * Null until a station is chosen; showDirections does nothing while it is null.
     */
    private LatLng selectedLocation;

    /**
     * The location FAB keeps its place above the station FAB, which is anchored to the sheet:
     * it is moved up by as much as the sheet stands above the bottom.
     */
    private final BottomSheetBehavior.BottomSheetCallback fabSlide = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View sheet, int newState) {
        }

        @Override
        public void onSlide(@NonNull View sheet, float slideOffset) {
            // The sheet's top minus the parent's height is negative while the sheet stands above
            // the bottom: a top at 1400 in a parent 1920 high gives -520, moving the FAB 520
            // pixels up; min(0, …) keeps it from moving down once the sheet is below the bottom.
            myLocationFab.setTranslationY(Math.min(0, sheet.getTop() - ((View) sheet.getParent()).getHeight()));
        }
    };

    /**
     * The activity serves as context for the list's layout manager, divider and adapters and gives
     * access to App for directions.
     */
    public CabBottomSheet(CABCoreMain activity, LinearLayout bottomSheet,
                          FloatingActionButton stationDetailsFab,
                          FloatingActionButton myLocationFab, ProgressBar progressBar) {
        this.activity = activity;
        this.bottomSheet = bottomSheet;
        this.myLocationFab = myLocationFab;
        headerTV = bottomSheet.findViewById(R.id.bottom_sheet_header);
        freeBikesTV = bottomSheet.findViewById(R.id.bottom_sheet_free_bikes);
        stationDistanceTV = bottomSheet.findViewById(R.id.bottom_sheet_distance);
        freeBikesList = bottomSheet.findViewById(R.id.bottom_sheet_free_bikes_list);
        freeBikesList.setLayoutManager(new LinearLayoutManager(activity));
        freeBikesList.addItemDecoration(new DividerItemDecoration(activity));

        // AnchorSheetBehavior and setUpFabSlide both reach the BottomSheetBehavior attached to
        // bottomSheet, so state changes and the slide callback act on the same sheet.
        sheetBehavior = new AnchorSheetBehavior(bottomSheet);
        sheetBehavior.setState(AnchorSheetBehavior.STATE_HIDDEN);
        setUpFabSlide();

        stationDetailsFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDirections();
            }
        });
    }

    public void setUpFabSlide() {
        BottomSheetBehavior<LinearLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        // Removing first keeps fabSlide from being registered twice when this public method is
        // called again.
        behavior.removeBottomSheetCallback(fabSlide);
        behavior.addBottomSheetCallback(fabSlide);
    }

    public void setSelectedLocation(LatLng selectedLocation) {
        this.selectedLocation = selectedLocation;
    }

    public void setHeaderTitle(String title) {
        headerTV.setText(title);
    }

    public void setFreeBikesTV(String text) {
        freeBikesTV.setText(text);
    }

    public void setStationDistanceTV(String distance) {
        stationDistanceTV.setText(distance);
    }

    public void clearStationDistanceTV() {
        stationDistanceTV.setText("");
    }

    /**
     * A new adapter is built on each call, so the list is replaced, not merged.
     */
    public void setFreeBikesList(ArrayList<Bike> bikes, FreeBikesAdapter.OnItemClicked itemClicked) {
        FreeBikesAdapter adapter = new FreeBikesAdapter(activity, bikes);
        adapter.setOnItemClicked(itemClicked);
        freeBikesList.setAdapter(adapter);
    }

    /**
     * Back closes the sheet; with the sheet hidden it leaves the map screen.
     */
    public void onBackPressed(FragmentActivity activity) {
        if (sheetBehavior.getState() == AnchorSheetBehavior.STATE_HIDDEN) {
            activity.finish();
        } else {
            sheetBehavior.setState(AnchorSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Needs the user's position and a selected station.
     */
    private void showDirections() {
        App app = (App) activity.getApplication();
        if (app.getCurrentUserPosition() == null || selectedLocation == null) {
            return;
        }
        try {
            app.getDirections(activity, app.getCurrentUserPosition(), selectedLocation);
        } catch (ActivityNotFoundException e) {
            // If getDirections throws ActivityNotFoundException, the error is only logged and the
            // screen stays as it is.
            Timber.e(e);
        }
    }
}

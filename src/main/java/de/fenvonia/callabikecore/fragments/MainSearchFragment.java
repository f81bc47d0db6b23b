/*
 * Runs the main bike search screen. Tapping a station marker on the main map fills a bottom sheet
 * with the station's address, free bikes and distance, draws a route on the main map, and centres
 * a small backdrop map on the station. Each tap restarts two loaders with the user's position and
 * the station position. Their callbacks write the distance into the sheet and replace the
 * polyline. The backdrop MapView is passed the fragment's lifecycle calls, and its map can only be
 * used after its async ready callback has stored it.
 */
package de.fenvonia.callabikecore.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.background.DirectionLoader;
import de.fenvonia.callabikecore.background.DistanceLoader;
import de.fenvonia.callabikecore.bottomsheet.CabBottomSheet;
import de.fenvonia.callabikecore.bottomsheet.FreeBikesAdapter;
import de.fenvonia.callabikecore.bottomsheet.behaviours.BackdropBottomSheetBehavior;
import de.fenvonia.callabikecore.bottomsheet.behaviours.LayoutPositionDependentFABBehaviour;
import de.fenvonia.callabikecore.dialogs.RentBikeConfirmDialog;
import de.fenvonia.callabikecore.map.GMapV2Direction;
import de.fenvonia.callabikecore.map.RentMarkerFactory;
import de.fenvonia.callabikecore.ui.CABCoreMain;
import de.fenvonia.callabikecore.util.RestoreInstanceStateListener;
import de.fenvonia.callabikecore.util.Utils;
import de.fenvonia.callabikelib.data.Bike;
import de.fenvonia.callabikelib.data.RentLocation;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * Subscribes itself to the hosting activity so that onRestoreInstanceState is delivered here. The
 * cast in onCreateView requires the host to be a CABCoreMain.
 */
public class MainSearchFragment extends AbstractSearchFragment implements RestoreInstanceStateListener {

    /**
     * Upper limit of the route duration value for drawing the route
     */
    private final static int MAX_DISTANCE_DISPLAY = 5000;

    /**
     * Ids in the activity's loader manager. Restarting with the same id replaces the earlier
     * loader for that id, so a new tap supersedes the previous distance or route request.
     */
    private static final int DISTANCE_LOADER_ID = 1;
    private static final int DIRECTION_LOADER_ID = 2;

    /**
     * Fixed zoom passed to newLatLngZoom when the backdrop camera moves to a tapped station.
     */
    private static final float BACKDROP_MAP_ZOOM = 17;
    /**
     * Created in onCreateView and passed to restartLoader on every marker tap, so they must exist
     * before the first tap.
     */
    private LoaderManager.LoaderCallbacks<String> distanceReceiver;
    private LoaderManager.LoaderCallbacks<Document> directionReceiver;

    /**
     * Route currently on the main map. It is kept so that a later tap or route result can remove
     * it first and only one route stays visible.
     */
    private Polyline polyline;
    public CabBottomSheet cabBottomSheet;
    private FloatingActionButton stationDetailsFab;
    private LinearLayout bottomSheetLayout;
    /**
     * Stays null until the backdrop MapView's onMapReady fires, which is why setupBackdropMap
     * checks it.
     */
    GoogleMap backdropMap;
    MapView backdropMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The lines below use backdropMapView, bottomSheetLayout and stationDetailsFab, so
        // initViews must already have set them by the time super returns.
        super.onCreateView(inflater, container, savedInstanceState);
        ((CABCoreMain)getActivity()).subscribe(this);

        directionReceiver = new LoaderManager.LoaderCallbacks<Document>() {
            @Override
            public Loader<Document> onCreateLoader(int id, Bundle args) {
                // Reads the same two keys that onMarkerClickAction puts into its bundle. args is
                // never null here because each restartLoader call passes a filled bundle.
                LatLng userLocation = args.getParcelable("de.fenvonia.callabikecore.background.DistanceLoader.userLocation");
                LatLng destination = args.getParcelable("de.fenvonia.callabikecore.background.DistanceLoader.destination");

                return new DirectionLoader(getActivity(), userLocation, destination);
            }

            @Override
            public void onLoadFinished(Loader<Document> loader, Document data) {

                GMapV2Direction md = new GMapV2Direction();
                    // A route is drawn only for a loaded document whose duration value is under
                    // MAX_DISTANCE_DISPLAY: a value of 4800 draws, 5000 does not. A null or too
                    // long result leaves the main map without a route, since the tap already
                    // removed the old one.
                    if (data != null && md.getDurationValue(data) < MAX_DISTANCE_DISPLAY) {
                    ArrayList<LatLng> directionPoint = md.getDirection(data);
                    int stroke_color = getResources().getColor(R.color.color_primary);
                    // The stroke width is stored as a string resource and parsed. A non-numeric
                    // value throws NumberFormatException here.
                    float stroke_width = Float.parseFloat(getResources().getString(R.string.polygon_stroke_width));
                    PolylineOptions rectLine = new PolylineOptions().width(stroke_width).color(stroke_color);

                    if (directionPoint != null) {
                        for (int i = 0; i < directionPoint.size(); i++) {
                            rectLine.add(directionPoint.get(i));
                        }
                        // Removes the earlier route before adding the new one, so a late result
                        // never leaves two routes on the map.
                        if (polyline != null) {
                            polyline.remove();
                        }
                        polyline = getMapControl().map.addPolyline(rectLine);
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<Document> loader) {

            }
        };

        distanceReceiver = new LoaderManager.LoaderCallbacks<String>() {
            @Override
            public Loader<String> onCreateLoader(int id, Bundle args) {
                LatLng userLocation = args.getParcelable("de.fenvonia.callabikecore.background.DistanceLoader.userLocation");
                LatLng destination = args.getParcelable("de.fenvonia.callabikecore.background.DistanceLoader.destination");

                return new DistanceLoader(getActivity(), userLocation, destination);
            }

            @Override
            public void onLoadFinished(Loader<String> loader, String data) {
                // A null result leaves the distance text empty, as cleared by the tap. The leading
                // newline puts the distance on its own line in the sheet.
                if (data != null) {
                    cabBottomSheet.setStationDistanceTV("\n" + data);
                }
            }

            @Override
            public void onLoaderReset(Loader<String> loader) {

            }
        };

        // MAPVIEW
        backdropMapView.onCreate(null);
        // The MapView got onCreate(null) just before, so no saved map state is restored. onCreate
        // is needed before getMapAsync can deliver the map.
        initBackdropMap();

        // SHEET
        cabBottomSheet = new CabBottomSheet((CABCoreMain) getActivity(), bottomSheetLayout,stationDetailsFab, getProgressBar());

        return rootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // PROMOTION
        showPromotionDialog();
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        // The base views come first, then this fragment's three views. The layout must contain
        // these ids, or onCreateView fails when it uses them.
        stationDetailsFab = (FloatingActionButton) rootView.findViewById(R.id.station_details_fab);
        bottomSheetLayout = (LinearLayout) rootView.findViewById(R.id.bottom_sheet_layout);
        backdropMapView = (MapView) rootView.findViewById(R.id.backdrop_map);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // MapView only runs correctly if the host forwards its lifecycle events. This method and
        // those below pass on destroy, low memory, resume and pause.
        backdropMapView.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        backdropMapView.onLowMemory();
    }

    @Override
    public void onResume(){
        // BACKDROP MAP
        backdropMapView.onResume();

        // The backdrop is resumed before super and, in onPause, paused before super.
        super.onResume();
    }

    @Override
    public void onPause(){
        backdropMapView.onPause();
        super.onPause();
    }



    @Override
    public void setupMap() {
        super.setupMap();
        // Always returns the result of onMarkerClickAction, which is true. That consumes the tap,
        // so the map's default marker handling does not run.
        mapControl.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return onMarkerClickAction(marker);
            }
        });

        mapControl.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map sets the sheet to state 6. This is the same state that
                // restore sets and that a marker tap switches away from.
                cabBottomSheet.sheetBehavior.setState(6);
            }
        });

    }



    /**
     * Handles a marker tap. It first clears the old route and distance text, then looks up the
     * RentLocation by marker id. A marker with no entry is only cleared and still consumes the
     * tap. For a station it fills the sheet, starts the distance and route loaders, and focuses
     * the backdrop map.
     */
    private boolean onMarkerClickAction(Marker marker){
        if (polyline != null) polyline.remove();

        cabBottomSheet.clearStationDistanceTV();

        final RentLocation rentLocation = getObjectMap().get(marker.getId());
        if (rentLocation != null) {
            // Only state 6 is changed, to 5. Any other sheet state is left as the user set it.
            if (cabBottomSheet.sheetBehavior.getState() == 6)
                cabBottomSheet.sheetBehavior.setState(5);

            LatLng destination = new LatLng(rentLocation.posLat, rentLocation.posLong);
            cabBottomSheet.setSelectedLocation(destination);


            Bundle dis_bundle = new Bundle();
            dis_bundle.putParcelable("de.fenvonia.callabikecore.background.DistanceLoader.userLocation", getCoreApplication().getCurrentUserPosition());
            dis_bundle.putParcelable("de.fenvonia.callabikecore.background.DistanceLoader.destination", destination);
            // forceLoad starts the background work at once. The text arrives later in
            // distanceReceiver.onLoadFinished.
            getActivity().getSupportLoaderManager().restartLoader(DISTANCE_LOADER_ID, dis_bundle, distanceReceiver).forceLoad();

            cabBottomSheet.setHeaderTitle(rentLocation.getFormattedAddress());

            // Builds the dialog title from the brand name, a " [Pedelec] " tag for pedelecs, the
            // localized number label and the bike number. For example, a pedelec named X with
            // number 123 gives "X [Pedelec] <label> 123". The confirm dialog is shown as a child
            // fragment.
            final FreeBikesAdapter.OnItemClicked onItemClickedCallback = new FreeBikesAdapter.OnItemClicked() {
                @Override
                public void clickItem(Bike currentBike) {
                    String bike_title;

                    if (currentBike.isPedelec())
                        bike_title = currentBike.getMarkeName() +
                                " [Pedelec] " +
                                getResources().getString(R.string.station_view_number) + " " +
                                currentBike.getBikeNumber();
                    else
                        bike_title = currentBike.getMarkeName() +
                                " " +
                                getResources().getString(R.string.station_view_number) + " " +
                                currentBike.getBikeNumber();

                    RentBikeConfirmDialog rentDialog = RentBikeConfirmDialog.newInstance(currentBike);
                    rentDialog.setDialogTitle(bike_title);
                    rentDialog.show(getChildFragmentManager(), "Rent_Dialog");
                }
            };

            cabBottomSheet.setFreeBikesList(rentLocation.getFreeBikes(), onItemClickedCallback);

            // A separate bundle with the same two positions feeds the route loader, whose result
            // replaces the polyline.
            Bundle destination_bundle = new Bundle();
            destination_bundle.putParcelable("de.fenvonia.callabikecore.background.DistanceLoader.userLocation", getCoreApplication().getCurrentUserPosition());
            destination_bundle.putParcelable("de.fenvonia.callabikecore.background.DistanceLoader.destination", destination);
            getActivity().getSupportLoaderManager().restartLoader(DIRECTION_LOADER_ID, destination_bundle, directionReceiver).forceLoad();

            // A station with exactly one bike lists that bike. Virtual stations prefix that line
            // with the return text. Any other count, zero included, gives the return text plus the
            // count, for example the return text, a newline, then "0" and the free bikes label.
            String freeBikesText;
            if (!rentLocation.isVirtualStation()) {
                if (rentLocation.getFreeBikes().size() == 1) {
                    freeBikesText = "\n" + getResources().getString(R.string.free_bike) + " " + rentLocation.getFreeBikes().get(0)
                            .getMarkeName() + " " + getResources().getString(R.string.station_view_number) + " " + String.valueOf(rentLocation.getFreeBikes()
                            .get(0));
                } else {
                    freeBikesText =
                            getResources().getString(R.string.station_bike_free_return) + "\n" + rentLocation.getFreeBikes().size() + " " + getResources()
                                    .getString(R.string.station_view_free_bikes);
                }
            } else {
                if (rentLocation.getFreeBikes().size() == 1) {

                    freeBikesText =
                            getResources().getString(R.string.station_bike_free_return) + "\n" + getResources().getString(R.string.free_bike) + " " + rentLocation
                                    .getFreeBikes().get(0).getMarkeName()
                                    + " " + getResources().getString(R.string.station_view_number) + " " + String.valueOf(rentLocation.getFreeBikes()
                                    .get(0));
                } else {

                    freeBikesText =
                            getResources().getString(R.string.station_bike_free_return) + "\n" + rentLocation.getFreeBikes().size() + " " + getResources()
                                    .getString(R.string.station_view_free_bikes);
                }
            }

            cabBottomSheet.setFreeBikesTV(freeBikesText);

            // Does nothing to the backdrop map if it is not ready yet.
            setupBackdropMap(marker, rentLocation);
        }

        return true;
    }




    @Override
    protected void onActionBackPressed(String id) {
        super.onActionBackPressed(id);
        // The base handling runs first, then the sheet reacts to the back press.
        cabBottomSheet.onBackPressed(getActivity());
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads the dimension resources again so the sizes follow the new configuration: backdrop
        // height and peek height, the location FAB's threshold against screen height, and the
        // sheet's anchor point. The casts require these views to carry those behaviour types.
        super.onConfigurationChanged(newConfig);

        // backdrop map view
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) backdropMapView.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.backdrop_map_height);
        ((BackdropBottomSheetBehavior) params.getBehavior()).setPeekHeight(getResources().getDimensionPixelSize(R.dimen.backdrop_map_peek_height));
        backdropMapView.setLayoutParams(params);

        // region fab
        CoordinatorLayout.LayoutParams fabParams = (CoordinatorLayout.LayoutParams) myLocationFab.getLayoutParams();
        ((LayoutPositionDependentFABBehaviour)fabParams.getBehavior()).setThreshold(Utils.getScreenHeight(getContext()), getResources().getDimensionPixelSize(R.dimen.fab_height_threshold));
        myLocationFab.setLayoutParams(fabParams);
        // endregion

        // bottom sheet
        cabBottomSheet.sheetBehavior.setAnchorPoint(getResources().getDimensionPixelSize(R.dimen.bottom_sheet_anchor_point));
    }

    private void initBackdropMap()
    {
        // Stores the map once ready and turns off gestures and the location button, so the
        // backdrop only displays.
        backdropMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                backdropMap = googleMap;
                backdropMap.getUiSettings().setMyLocationButtonEnabled(false);
                backdropMap.getUiSettings().setAllGesturesEnabled(false);
            }
        });
    }

    private void setupBackdropMap(Marker marker, RentLocation rentLocation)
    {
        // The backdrop map may not be ready yet when a marker is tapped.
        if (backdropMap == null) {
            return;
        }
        // --- move focus
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), BACKDROP_MAP_ZOOM);
        // The backdrop camera moves to the tapped marker at BACKDROP_MAP_ZOOM.
        backdropMap.animateCamera(cameraUpdate);
        // ----

        // add marker
        backdropMap.clear();
        // clear() ran just before, so the backdrop shows only the current station. Its icon comes
        // from RentMarkerFactory for this location.
        int iconResId = new RentMarkerFactory().getIconResource(rentLocation);
        MarkerOptions markerOptions = new MarkerOptions().position(marker.getPosition()).icon(BitmapDescriptorFactory.fromResource(iconResId));
        backdropMap.addMarker(markerOptions);

        // The hybrid map type is set again on every call.
        backdropMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Called through the activity subscription made in onCreateView. It resets the sheet to
        // state 6, as a tap on empty map does.
        cabBottomSheet.sheetBehavior.setState(6);
    }
}

/*
 * Shows bike rental stations on a map around a position, and lets subclasses change the layout,
 * the title and how a station is opened. A search can start from camera moves, from a place
 * autocomplete result, from the my-location button, from a pending address or from a
 * remote-control request. Each request goes through CABServiceHelper and returns as a local
 * broadcast whose action is the request id; a receiver is registered per request. Station results
 * are parsed into RentLocation objects and drawn as markers that are tracked in two maps keyed by
 * marker id, while a business-zone polygon is fetched and redrawn the same way. Lifecycle calls
 * are passed on to the MapView and the ApiClientHelper, and all map work waits until onMapReady
 * has created mapControl.
 */
package de.fenvonia.callabikecore.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.seltetec.core.debug.TraceLog;
import com.seltetec.core.location.GeocodingServiceHelper;
import com.seltetec.core.ui.dialog.AbstractListDialogFragment;
import com.seltetec.core.ui.dialog.IDialogParentActivity;
import com.seltetec.core.ui.dialog.SimpleListDialogFragment;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.CABBaseActivity;
import de.fenvonia.callabikecore.CABCoreApplication;
import de.fenvonia.callabikecore.dialogs.DialogCreator;
import de.fenvonia.callabikecore.dialogs.PromotionDialogFragment;
import de.fenvonia.callabikecore.location.ApiClientHelper;
import de.fenvonia.callabikecore.map.MapControl;
import de.fenvonia.callabikecore.map.RentMarkerFactory;
import de.fenvonia.callabikecore.remote.RemoteController;
import de.fenvonia.callabikecore.remote.RemoteSearch;
import de.fenvonia.callabikecore.ui.CABCoreMain;
import de.fenvonia.callabikecore.ui.SelectBikeToRent;
import de.fenvonia.callabikecore.util.PolygonOptionsBuilder;
import de.fenvonia.callabikecore.util.PromotionUtils;
import de.fenvonia.callabikecore.util.Utils;
import de.fenvonia.callabikelib.data.CustomerData;
import de.fenvonia.callabikelib.data.RentLocation;
import de.fenvonia.callabikelib.lib.CABObject;
import de.fenvonia.callabikelib.lib.CABService;
import de.fenvonia.callabikelib.lib.CABServiceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * Runtime permission handling for fine location is routed through the
 * AbstractSearchFragmentPermissionsDispatcher companion, which calls the annotated methods below.
 * Most map methods dereference mapControl and so must not run before onMapReady.
 */
@RuntimePermissions
public abstract class AbstractSearchFragment extends CABBaseFragment implements IDialogParentActivity, OnMapReadyCallback, LocationListener {

    /**
     * Bundle key for the camera position; onCreateView and onSaveInstanceState spell out the same
     * string literally.
     */
    private static final String CAMERA_POSTION_KEY = "de.fenvonia.callabikecore.fragments.MainSearchFragment.cameraPostion";
    /**
     * Same value as the 100 m floor and the 100 m pan threshold written as literals in
     * checkForBusinessZone and startSearchOnCameraPosition.
     */
    protected static final int MIN_FETCH_ZONE_DISTANCE = 100;
    /**
     * Same value as the zoom level 11 that startSearchOnCameraPosition compares against literally;
     * at or below it, panning triggers no station search.
     */
    protected static final int STATION_ZOOM_THRESHOLD = 11;
    /**
     * Position of a remote-controlled search. onLocationChanged repeats a search here once and
     * then clears the remoteControlled flag.
     */
    public LatLng remoteControlledLatLng = null;
    protected ApiClientHelper apiClientHelper;
    protected View rootView;
    protected FloatingActionButton myLocationFab;
    protected MapControl mapControl;
    protected boolean searchPending;
    protected Address searchAddress;
    /**
     * Maps a marker id to the station or other object behind that marker; the info window adapter
     * and the click listener look objects up here.
     */
    protected HashMap<String, CABObject> objectMap = new HashMap<String, CABObject>(50);
    /**
     * Maps a marker id to its Marker, using the same keys as objectMap, so that single markers can
     * be removed without clearing the map.
     */
    protected HashMap<String, Marker> markerMap = new HashMap<String, Marker>(50);
    public ArrayList<CABObject> searchResults;
    /**
     * Stations from the latest successful parse; addStationMarkers redraws from this list after a
     * failure and after refreshMarkers.
     */
    public ArrayList<CABObject> locations;
    protected Marker searchLocationMarker;
    protected SharedPreferences settings;
    private static final String PREF_TIME_STAMP = "maptimestamp";
    /**
     * The zoom value 14 appears as a literal 14.0F in every moveTo, zoomTo and newLatLngZoom call
     * of this class.
     */
    private static final int ZOOM_LEVEL_SEARCH = 14;
    /**
     * Matches the radius that the one-argument startSearchQuery passes, and
     * DEFAULT_SEARCH_MAX_BIKES matches the 20 passed to getAvailableBikes.
     */
    private static final int DEFAULT_SEARCH_RADIUS = 1000;
    private static final int DEFAULT_SEARCH_MAX_BIKES = 20;
    private static final int DIALOG_ADDRESS_LIST = 1;
    /**
     * Matches the literal request code 9 used in onOptionsItemSelected and checked in
     * onActivityResult.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 9;
    private BroadcastReceiver onBackPressReceiver;
    private BroadcastReceiver searchStationReceiver;
    private BroadcastReceiver geocodingReceiver;
    private BroadcastReceiver polygonReceiver;
    /**
     * Holds the ids whose back press has already been handled; an id in here makes
     * onBackPressReceiver ignore later broadcasts for it.
     */
    private Map<String, Integer> backPressMap = new HashMap<String, Integer>();
    /**
     * Position of the last place chosen in autocomplete; initMapCameraPosition gives it first
     * priority and then clears it.
     */
    private LatLng searchedPosition;
    private boolean hideMenuItems;
    private MenuItem searchMenuItem;
    private MenuItem refreshMenuItem;
    private boolean remoteControlled;
    /**
     * Camera target at which the last camera-driven station search ran, used as the reference for
     * the 100 m pan threshold.
     */
    private LatLng currentBikeCenter;
    /**
     * Reference target for the 10 km jump check in startSearchOnCameraPosition; it is reset by
     * setupMap, onMapReady and initMapCameraPosition.
     */
    private LatLng currentCenterMap;
    private Polygon polygon = null;
    private Integer stationFullScreenHeight;
    /**
     * Guard against overlapping station searches: startSearchQuery sets it and the station
     * receiver or processStationResults clears it.
     */
    private boolean searchingBikes = false;
    /**
     * Stops the autocomplete activity from being started twice; it is reset when its result
     * arrives or when starting it throws.
     */
    private boolean searchViewEnable = true;
    private View locationView;
    private MapView googleMapView;
    private CameraPosition savedCameraPosition;
    private int statusBarHeight;
    private int actionBarHeight;
    private int fullScreen;
    /**
     * When true, processStationResults keeps the existing station markers and createStationMarkers
     * merges new stations into them instead of redrawing everything.
     */
    private Boolean pannedMapView = false;
    private DialogFragment dialogFragmentHolder;

    public AbstractSearchFragment() {
        // The back-press receiver is created here rather than in a lifecycle method, so onDestroy
        // can always unregister it. A broadcast acts only if it carries ACTION_BACK_PRESSED and
        // its ID has not been handled yet.
        this.onBackPressReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra("ID");
                if (AbstractSearchFragment.this.backPressMap.get(id) == null && intent.hasExtra("ACTION_BACK_PRESSED")) {
                    AbstractSearchFragment.this.onActionBackPressed(id);
                }

            }
        };
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutId and initViews are hooks that run before the map view is looked up, so the
        // layout a subclass supplies must contain R.id.map_view.
        this.rootView = inflater.inflate(this.layoutId(), container, false);
        this.initViews(this.rootView);
        Bundle mapSavedState = null;
        // Initialising MapsInitializer before MapView.onCreate lets the factories such as
        // CameraUpdateFactory be used later.
        MapsInitializer.initialize(this.getActivity());
        this.googleMapView = (MapView) this.rootView.findViewById(R.id.map_view);
        // The MapView always gets a fresh empty bundle; the camera is restored from the fragment's
        // own saved position key instead.
        mapSavedState = new Bundle();
        this.googleMapView.onCreate(mapSavedState);
        if (savedInstanceState != null && savedInstanceState.containsKey("de.fenvonia.callabikecore.fragments.MainSearchFragment.cameraPostion")) {
            this.savedCameraPosition = savedInstanceState.getParcelable("de.fenvonia.callabikecore.fragments.MainSearchFragment.cameraPostion");
        }

        // The action bar is checked for null because an activity may have none.
        if(((CABBaseActivity) this.getActivity()).getSupportActionBar() != null) {
            ((CABBaseActivity) this.getActivity()).getSupportActionBar().setShowHideAnimationEnabled(true);
        }

        if(((AppCompatActivity)this.getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(this.titleId());
        }

        this.setupCallbacks();
        // Mode 0 is Context.MODE_PRIVATE. These settings store the map refresh time stamp.
        this.settings = this.getActivity().getSharedPreferences(this.getString(R.string.pref_filename), 0);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Resolves the theme's actionBarSize attribute to pixels, defaulting to 0; the TypedArray
        // must be recycled after use.
        TypedArray styledAttributes = this.getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        this.actionBarHeight = (int) styledAttributes.getDimension(0, 0.0F);
        styledAttributes.recycle();

        try {
            // At first creation statusBarHeight is still 0 here, because it is only read in
            // onActivityCreated, which repeats this calculation. For example, a 1920 px display
            // with a 63 px status bar and a 168 px action bar gives 1857 for
            // stationFullScreenHeight and 1689 for fullScreen.
            this.stationFullScreenHeight = metrics.heightPixels - this.statusBarHeight;
            this.fullScreen = metrics.heightPixels - this.statusBarHeight - ((CABCoreMain) this.getActivity()).getSupportActionBar().getHeight();
            Log.d("statusbar", "display height " + metrics.heightPixels + " statusbar " + this.statusBarHeight + " actionbar " + this.actionBarHeight + ((CABCoreMain) this.getActivity()).getSupportActionBar().getHeight());
            Log.d("statusbar", this.fullScreen + " fs ");
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        // The map arrives asynchronously in onMapReady, and mapControl stays null until then.
        this.googleMapView.getMapAsync(this);
        return this.rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Remote control can only be applied here when the map was ready before the activity
        // callback; otherwise onMapReady applies it.
        if (this.remoteControlled && this.mapControl != null) {
            this.remoteControlled();
            Log.d("remote", "remoteControlled map");
        }

        this.statusBarHeight = this.getStatusBarHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Retaining the instance keeps fields such as locations and the marker maps across
        // configuration changes.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
        // Restores saved search results if a bundle holds them under "results"; this class itself
        // does not write that key.
        if (savedInstanceState != null && savedInstanceState.containsKey("results")) {
            this.searchResults = (ArrayList) savedInstanceState.get("results");
        }

        TypedArray styledAttributes = this.getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        this.actionBarHeight = (int) styledAttributes.getDimension(0, 0.0F);
        styledAttributes.recycle();

        try {
            this.stationFullScreenHeight = metrics.heightPixels - this.statusBarHeight;
            this.fullScreen = metrics.heightPixels - this.statusBarHeight - ((CABCoreMain) this.getActivity()).getSupportActionBar().getHeight();
            Log.d("statusbar", "display height " + metrics.heightPixels + " statusbar " + this.statusBarHeight + " actionbar " + this.actionBarHeight + ((CABCoreMain) this.getActivity()).getSupportActionBar().getHeight());
            Log.d("statusbar", this.fullScreen + " fs ");
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

    }

    public void onResume() {
        super.onResume();
        // MapView needs every lifecycle event passed on by hand, and the same goes for the API
        // client helper once permission has created it.
        this.googleMapView.onResume();
        if (this.apiClientHelper != null) {
            this.apiClientHelper.onResume();
        }

        this.setRootLayout(this.rootView.findViewById(R.id.coord_main_search));
        // Registered on each resume but unregistered only in onDestroy.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.onBackPressReceiver, new IntentFilter("BACKPRESS"));
        TraceLog.Log("search", "on resume");
        // A pending switch to the bookings screen is done once, and the application flag is then
        // cleared.
        if (this.getCABApplication().isSwitchToBookings()) {
            ((CABCoreMain) this.getActivity()).switchToBookings();
            this.getCABApplication().setSwitchToBookings(false);
        }

    }

    public void onPause() {
        super.onPause();
        this.googleMapView.onPause();
        if (this.apiClientHelper != null) {
            this.apiClientHelper.onPause();
        }

        // Location updates and the zone polygon are dropped while paused; the polygon is fetched
        // again on the next camera change.
        this.stopLocationUpdates();
        this.hideBusinessArea();
    }

    public void onStop() {
        if (this.mapControl != null) {
            // Stores the camera target and zoom as the last user location, which
            // startPendingSearch and processStationResults later read.
            CameraPosition cameraPostion = this.mapControl.map.getCameraPosition();
            if (cameraPostion != null) {
                LatLng pos = new LatLng(cameraPostion.target.latitude, cameraPostion.target.longitude);
                this.getCABApplication().storeLastUserLocation(pos, cameraPostion.zoom);
            }
        }

        super.onStop();
    }

    public void onDestroyView() {
        super.onDestroyView();
        this.googleMapView.onDestroy();
    }

    public void onDestroy() {
        // Each receiver is unregistered only if it was ever created; the search and polygon
        // receivers exist only after a first request.
        if (this.onBackPressReceiver != null) {
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.onBackPressReceiver);
        }

        if (this.geocodingReceiver != null) {
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.geocodingReceiver);
        }

        if (this.searchStationReceiver != null) {
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.searchStationReceiver);
        }

        if (this.polygonReceiver != null) {
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.polygonReceiver);
        }

        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.apiClientHelper != null) {
            this.apiClientHelper.onSaveInstanceState(savedInstanceState);
        }

        this.googleMapView.onSaveInstanceState(savedInstanceState);
        // The camera is saved only once the map exists and no login is pending; onCreateView reads
        // it back under the same key.
        if (this.mapControl != null && !this.shouldShowLogin()) {
            savedInstanceState.putParcelable("de.fenvonia.callabikecore.fragments.MainSearchFragment.cameraPostion", this.mapControl.map.getCameraPosition());
        }

    }

    public void onLowMemory() {
        super.onLowMemory();
        this.googleMapView.onLowMemory();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.apiClientHelper != null) {
            this.apiClientHelper.onActivityResult(requestCode, resultCode, data);
        }

        // Request 9 is the place autocomplete. Result code 2 is the autocomplete error result,
        // whose status is only logged; any other code with a place selects it as the search
        // address.
        if (requestCode == 9) {
            Place place = null;
            // The search button is enabled again whatever the outcome, so a cancelled autocomplete
            // does not lock it.
            this.searchViewEnable = true;
            if (resultCode != 2) {
                if (data != null) {
                    place = PlaceAutocomplete.getPlace(this.getActivity(), data);
                }

                if (place != null) {
                    this.selectedSearchAddress(place);
                }
            } else {
                Log.d("place", PlaceAutocomplete.getStatus(this.getActivity(), data).getStatusMessage());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.statusBarHeight = this.getStatusBarHeight();
        TypedArray styledAttributes = this.getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        this.actionBarHeight = (int) styledAttributes.getDimension(0, 0.0F);
        styledAttributes.recycle();

        try {
            this.stationFullScreenHeight = metrics.heightPixels - this.statusBarHeight;
            this.fullScreen = metrics.heightPixels - this.statusBarHeight - ((CABCoreMain) this.getActivity()).getSupportActionBar().getHeight();
            Log.d("statusbar", "display height " + metrics.heightPixels + " statusbar " + this.statusBarHeight + " actionbar " + this.actionBarHeight + ((CABCoreMain) this.getActivity()).getSupportActionBar().getHeight());
            Log.d("statusbar", this.fullScreen + " fs ");
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating so that items from the activity or an earlier
        // inflation are not doubled.
        menu.clear();
        inflater.inflate(R.menu.frag_search, menu);
        this.searchMenuItem = menu.findItem(R.id.search);
        this.refreshMenuItem = menu.findItem(R.id.menu_refresh);
        // Re-applies the last hideMenuItems request, which may have come before the menu existed.
        this.hideMenuItems(this.hideMenuItems);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix updates the application's current user position, even when no search follows.
        this.getCABApplication().setCurrentUserPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        // A remote search waiting for a location runs once: it marks the spot, zooms to 14,
        // searches there and clears the flag.
        if (this.remoteControlled && this.remoteControlledLatLng != null) {
            this.setSearchLocationMarker(this.remoteControlledLatLng);
            this.mapControl.zoomTo(this.remoteControlledLatLng, 14.0F);
            this.startSearchQuery(this.remoteControlledLatLng);
            this.remoteControlled = false;
        }

    }

    public void onMapReady(GoogleMap googleMap) {
        // From here on mapControl is non-null; every later map operation in the class relies on
        // this.
        this.mapControl = new MapControl(googleMap);
        this.mapControl.setListeners();
        this.setupMap();
        this.currentCenterMap = googleMap.getCameraPosition().target;
        this.currentBikeCenter = this.currentCenterMap;
        // Draws stations kept from before the view was recreated; nothing is drawn when locations
        // is still null.
        this.addStationMarkers();
        this.mapControl.map.getUiSettings().setCompassEnabled(true);
        this.mapControl.map.getUiSettings().setMyLocationButtonEnabled(false);
        // The 120 dp top padding keeps map controls and camera centring clear of the overlay at
        // the top of the layout.
        this.mapControl.map.setPadding(0, (int) Utils.DipToPixel(getContext(), 120), 0, 0);
        this.mapControl.map.getUiSettings().setAllGesturesEnabled(true);
        this.changeMapType();
        // Either asks for fine location or, when already granted, calls
        // actOnLocationPermissionGranted at once; the deny handlers still set the camera.
        AbstractSearchFragmentPermissionsDispatcher.actOnLocationPermissionGrantedWithCheck(this, googleMap);
        // When the last refresh is less than a minute old and no search is pending, the cached
        // stations are redrawn instead of querying again. A missing stamp also yields 0 and so
        // takes the redraw path.
        int diff = this.getTimeSinceLastMapRefresh();
        if (diff < 1 && !this.searchPending) {
            this.refreshMarkers();
        } else {
            // Otherwise a search is run as if the camera had just moved, subject to the same
            // distance and zoom thresholds.
            this.startSearchOnCameraPosition(this.mapControl.map.getCameraPosition());
        }

        if (this.remoteControlled) {
            this.remoteControlled();
            Log.d("remote", "remoteControlled map");
        }
    }

    protected void showPromotionDialog() {
        // A promotion dialog is shown only if none with its tag is already attached, so repeated
        // calls do not stack dialogs.
        Fragment promoFragment = this.getChildFragmentManager().findFragmentByTag(PromotionDialogFragment.FRAGMENT_TAG);
        if (promoFragment == null) {
            Log.d("PromotionDialog", "1 : showStadtRadInformation called");
            dialogFragmentHolder = PromotionUtils.showStadtRadInformation(getActivity(), getChildFragmentManager());
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.search) {
            // The flag is cleared before the intent is built and restored in both exception paths,
            // so the button can only be locked while an autocomplete is running.
            if (this.searchViewEnable) {
                try {
                    this.searchViewEnable = false;
                    // Builds the autocomplete intent with mode constant 1; its result comes back
                    // to onActivityResult with request code 9.
                    Intent intent = (new PlaceAutocomplete.IntentBuilder(1)).build(this.getActivity());
                    this.startActivityForResult(intent, 9);
                } catch (GooglePlayServicesRepairableException e) {
                    this.searchViewEnable = true;
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    this.searchViewEnable = true;
                    e.printStackTrace();
                }
            }
        } else if (id == R.id.menu_refresh) {
            this.onRefreshItemSelected();
        }

        // The base class still gets every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    public boolean onRefreshItemSelected() {
        // Refresh always reports the item as handled, whether or not a search could start.
        this.startPendingSearch();
        return true;
    }

    public void onPrepareOptionsMenu(Menu menu) {
        this.searchMenuItem = menu.findItem(R.id.search);
    }

    @NeedsPermission({"android.permission.ACCESS_FINE_LOCATION"})
    void actOnLocationPermissionGranted(final GoogleMap googleMap) {
        // Enables the map's my-location layer, which needs the granted permission, and then
        // connects the API client asynchronously.
        googleMap.setMyLocationEnabled(true);
        this.apiClientHelper = new ApiClientHelper(this.getActivity(), new ApiClientHelper.OnConnectedListener() {
            public void onApiClientConnected(Bundle bundle, GoogleApiClient googleApiClient) {
                LocationAvailability locationAvailability = null;
                FusedLocationProviderApi locationApi = LocationServices.FusedLocationApi;
                locationAvailability = locationApi.getLocationAvailability(googleApiClient);
                Location lastLocation = null;
                // Continuous updates start only when the provider reports a location and has a
                // last fix; otherwise lastLocation stays null and the camera falls back to the
                // searched or saved position.
                if (locationAvailability != null && locationAvailability.isLocationAvailable() && locationApi.getLastLocation(googleApiClient) != null) {
                    lastLocation = locationApi.getLastLocation(googleApiClient);
                    AbstractSearchFragment.this.startLocationUpdates(locationApi, googleApiClient);
                }

                AbstractSearchFragment.this.initMapCameraPosition(lastLocation);
            }
        });
        // The button listener is set before connect, and it reads apiClientHelper, which has been
        // assigned by this point.
        this.setMyLocationButtonGranted();
        this.apiClientHelper.connect();
    }

    @OnShowRationale("android.permission.ACCESS_FINE_LOCATION")
    void showExplainDialog(PermissionRequest request) {
        DialogCreator.createPermissionRationalDialog(this.getContext(), request).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Lets the dispatcher map the result to actOnLocationPermissionGranted,
        // showDeniedForLocation or showNeverAskForLocation.
        AbstractSearchFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied("android.permission.ACCESS_FINE_LOCATION")
    void showDeniedForLocation() {
        this.handleLocationPermissionDenied();
    }

    @OnNeverAskAgain("android.permission.ACCESS_FINE_LOCATION")
    void showNeverAskForLocation() {
        this.handleLocationPermissionDenied();
    }

    private void handleLocationPermissionDenied() {
        // Without location the camera can still start at a searched or saved position, and the
        // button is rebound to open the permission settings.
        this.initMapCameraPosition(null);
        this.setMyLocationButtonDenied();
    }

    protected void onActionBackPressed(String id) {
        // Records the id so onBackPressReceiver ignores further back presses for it; subclasses
        // may override this to react.
        this.backPressMap.put(id, 1);
    }

    protected void startSearchQuery(LatLng searchPosition, int radius) {
        // A request made while another search is running is dropped, not queued. For example, fast
        // panning while a search is in flight starts no second search.
        if (!this.searchingBikes) {
            this.searchingBikes = true;
            // Requests up to 20 bikes within radius metres of the position; the id returned names
            // the broadcast that carries the result.
            long searchRequestId = CABServiceHelper.current().getAvailableBikes(searchPosition.latitude, searchPosition.longitude, 20, radius);
            TraceLog.Log("search", "search request " + searchRequestId);
            // A receiver left over from an earlier request has its progress hidden and is
            // unregistered, so only the newest request id is listened for.
            if (this.searchStationReceiver != null) {
                this.hideProgress(this.searchStationReceiver);
                LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.searchStationReceiver);
            }

            this.searchStationReceiver = this.getSearchStationReceiver();
            this.showProgress(this.searchStationReceiver);
            // The broadcast action is the request id as a string, so a receiver sees only its own
            // request's result.
            IntentFilter filter = new IntentFilter(String.valueOf(searchRequestId));
            TraceLog.Log("cab", "registered " + searchRequestId);
            LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.searchStationReceiver, filter);
        }
    }

    protected void startSearchQuery(LatLng searchPosition) {
        // Uses the default radius of 1000 m.
        this.startSearchQuery(searchPosition, 1000);
    }

    protected void fetchPolygon(LatLng searchPosition, int distance) {
        final String url;
        // Builds the zone query with latitude, longitude, distance in metres and a fixed tag as
        // query parameters.
        url = "https://zones.example/zones?lat=" + searchPosition.latitude + "&lon=" + searchPosition.longitude + "&dist=" + distance + "&tags=call-a-bike";
        // Without a current service helper no zone request is made and the existing polygon stays
        // as it is.
        if (CABServiceHelper.current() != null) {
            long searchRequestId = CABServiceHelper.current().getPolygonZones(url);
            Log.d("fetch", "fetch zones request " + searchRequestId);
            // As with station searches, only the newest polygon request keeps a registered
            // receiver.
            if (this.polygonReceiver != null) {
                this.hideProgress(this.polygonReceiver);
                LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.polygonReceiver);
            }

            Log.d("polygon", "polygon");
            this.polygonReceiver = this.getPolygonReceiver();
            this.showProgress(this.polygonReceiver);
            IntentFilter filter = new IntentFilter(String.valueOf(searchRequestId));
            TraceLog.Log("cab", "registered " + searchRequestId);
            LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.polygonReceiver, filter);
        }
    }

    public void startPendingSearch() {
        TraceLog.Log("search", "start pending " + this.searchPending + " now");
        LatLng searchPosition;
        // A pending address wins and is consumed; otherwise the current camera is stored first, so
        // the last user location read next is the visible map centre.
        if (this.searchAddress == null) {
            TraceLog.Log("search", "search address null");
            this.storeCurrentLocation();
            searchPosition = this.getCABApplication().getLastUserLocation();
            // With neither an address nor a stored location there is nothing to search around, so
            // the map is left untouched.
            if (searchPosition == null) {
                TraceLog.Log("search", "No useful search location");
                return;
            }
        } else {
            TraceLog.Log("search", "use search address");
            searchPosition = new LatLng(this.searchAddress.getLatitude(), this.searchAddress.getLongitude());
            this.setSearchLocationMarker(searchPosition);
            this.searchAddress = null;
        }

        // The search starts before the old markers are removed and the camera moves to zoom 14,
        // and the time stamp marks this refresh for onMapReady.
        this.startSearchQuery(searchPosition);
        this.removeStationMarkers();
        this.mapControl.moveTo(searchPosition, 14.0F);
        this.makeMapTimeStamp();
    }

    private void processAddressResults(String request, ArrayList<Address> addresses) {
        // Turns each address into its display string; an empty list does nothing.
        if (addresses.size() > 0) {
            ArrayList options = new ArrayList(addresses.size());

            int i;
            Address address;
            for (i = 0; i < addresses.size(); ++i) {
                address = addresses.get(i);
                options.add(GeocodingServiceHelper.getAddressString(address));
            }

            String[] arrayResult = new String[options.size()];

            for (i = 0; i < options.size(); ++i) {
                arrayResult[i] = (String) options.get(i);
            }
        }

    }

    public void submitAddressSearch(String addressString) {
        // A null string is ignored. Results arrive on the shared geocoding action that
        // createGeocodingReceiver listens for.
        if (addressString != null) {
            long addressSearchRequestId = GeocodingServiceHelper.Current().searchForAddress(addressString);
            TraceLog.Log("geo", "pending request id " + addressSearchRequestId);
            this.createGeocodingReceiver(addressSearchRequestId);
        }

    }

    private void selectedSearchAddress(Place address) {
        LatLng searchPosition = new LatLng(address.getLatLng().latitude, address.getLatLng().longitude);
        // Storing the place as the last user location at zoom 14 means later pending searches and
        // refreshes start here.
        this.getCABApplication().storeLastUserLocation(searchPosition, 14.0F);
        // Kept so that initMapCameraPosition centres here if the API client connects after this
        // point.
        this.searchedPosition = searchPosition;
        this.searchAddress = null;
        this.removeStationMarkers();
        this.setSearchLocationMarker(searchPosition);
        // Moves without changing zoom, so the user's zoom level is kept.
        this.mapControl.moveTo(searchPosition, this.mapControl.currentZoomLevel());
        // Set so that processStationResults merges the stations instead of clearing the map,
        // which would take the search location marker with it.
        this.pannedMapView = true;
        this.startSearchQuery(searchPosition);
    }

    public void setSearchLocationMarker(LatLng position) {
        // The location marker position also feeds openSelectBikeToRent's srcLat and srcLong
        // extras.
        this.mapControl.setLocationMarkerLocation(position);
        // Only one search location marker exists at a time; the old one is removed before the new
        // one is added.
        if (this.searchLocationMarker != null) {
            this.searchLocationMarker.remove();
        }

        this.searchLocationMarker = this.mapControl.addMarker(this.mapControl.locationMarkerLocation, this.getActivity().getString(R.string.location_marker_label), "", R.drawable.marker_location);
    }

    protected void initViews(View rootView) {
        // locationView may be absent from a subclass layout; setupCallbacks checks it for null.
        this.locationView = rootView.findViewById(R.id.locationView);
        this.myLocationFab = (FloatingActionButton) rootView.findViewById(R.id.my_location_fab);
        View view = rootView.findViewById(R.id.progressBar);
        this.initProgressBar((ProgressBar) view);
    }

    protected void refreshLocation(MapControl mapControl, @NonNull LatLng position) {
        // Used by the my-location button: zoom to 14 on the fix and search there with the default
        // radius.
        mapControl.zoomTo(position, 14.0F);
        this.startSearchQuery(position);
    }

    /**
     * Hook for subclasses to supply their own layout; it must contain map_view, coord_main_search
     * and the views initViews looks up.
     */
    protected int layoutId() {
        return R.layout.fragment_main_search;
    }

    protected int titleId() {
        return R.string.title_search;
    }

    public void changeMapType() {
        CABBaseActivity activity = (CABBaseActivity) this.getActivity();
        if (this.mapControl != null) {
            // The checks are independent, so when several flags are set the last match wins. Types
            // 1, 3 and 2 are the GoogleMap normal, terrain and satellite constants.
            if (activity.isMapNormal()) {
                this.mapControl.map.setMapType(1);
            }

            if (activity.isMapTerrain()) {
                this.mapControl.map.setMapType(3);
            }

            if (activity.isMapSattelite()) {
                this.mapControl.map.setMapType(2);
            }
        } else {
            Log.e("AbstractSearchFragment", "illegal state: map control is null");
        }

    }

    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
    }

    protected void stopLocationUpdates() {
        // Updates are removed only while the client is connected; before permission is granted
        // apiClientHelper is null and nothing happens.
        if (this.apiClientHelper != null && this.apiClientHelper.getGoogleApiClient().isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClientHelper.getGoogleApiClient(), this);
        }

    }

    public boolean remoteControlled() {
        boolean handled = false;
        // Acts only when the controller is in remote mode with a search request; otherwise it
        // returns false and changes nothing.
        if (RemoteController.current.remoteControlled() && RemoteController.current.remoteControlledSearch()) {
            // An unvalidated customer is asked to log in only once per application run, tracked by
            // the application's shown-login flag.
            if (!CustomerData.getCurrent().isValidated() && !this.getCABApplication().hasShownLogin()) {
                this.getCABApplication().showedLogin();
                this.requestUserLogin();
            }

            RemoteSearch remoteSearch = (RemoteSearch) RemoteController.current.getRemoteControl();
            Log.d("remote", "remote search location" + remoteSearch.getLocation());
            // Stores the remote position so the next location fix in onLocationChanged can repeat
            // the search if the flag is still set.
            this.remoteControlledLatLng = remoteSearch.getLocation();
            this.setSearchLocationMarker(remoteSearch.getLocation());
            this.mapControl.moveTo(remoteSearch.getLocation(), this.mapControl.currentZoomLevel());
            this.startSearchQuery(remoteSearch.getLocation());
            handled = true;
        }

        return handled;
    }

    public void setRemoteControlled(Boolean remote) {
        // Unboxes the value, so a null argument throws a NullPointerException.
        this.remoteControlled = remote.booleanValue();
    }

    protected void storeCurrentLocation() {
        if (this.mapControl != null) {
            LatLng currentPosition = this.mapControl.currentCameraPosition();
            // Positions within 0.001 degrees of the equator or the prime meridian are skipped,
            // which keeps the map's initial 0,0 camera from being stored as a real location.
            if (currentPosition != null && Math.abs(currentPosition.latitude) > 0.001D && Math.abs(currentPosition.longitude) > 0.001D) {
                TraceLog.Log("geo", "Stored " + currentPosition.latitude + "X" + currentPosition.longitude);
                this.getCABApplication().storeLastUserLocation(currentPosition, this.mapControl.currentZoomLevel());
            }
        }

    }

    public void hideMenuItems(boolean hideItems) {
        // Stored first so that a menu inflated later picks up the same visibility in
        // onCreateOptionsMenu.
        this.hideMenuItems = hideItems;
        if (this.searchMenuItem != null) {
            this.searchMenuItem.setVisible(!hideItems);
        }

        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setVisible(!hideItems);
        }

    }

    public void connectDialogListeners(DialogFragment dialog, int dialogId) {
        // Dialog id 1 matches DIALOG_ADDRESS_LIST; this casts the dialog to
        // SimpleListDialogFragment and attaches a pick listener.
        if (dialogId == 1) {
            SimpleListDialogFragment listDialog = (SimpleListDialogFragment) dialog;
            listDialog.setOnListItemPickedListener(new AbstractListDialogFragment.OnListItemPickedListener<String>() {
                public void onListItemPicked(int dialogIdentifier, String item) {
                }
            });
        }

    }

    protected void openSelectBikeToRent(RentLocation rentLocation) {
        Intent intent = new Intent(this.getActivity(), SelectBikeToRent.class);
        intent.putExtra("location", rentLocation);
        // The source coordinates are added only when a search location marker position exists.
        LatLng pos = this.mapControl.locationMarkerPosition();
        if (pos != null) {
            intent.putExtra("srcLat", pos.latitude);
            intent.putExtra("srcLong", pos.longitude);
        }

        this.startActivity(intent);
    }

    protected GoogleMap.InfoWindowAdapter infoWindowAdapter() {
        // The adapter receives the live objectMap, so marker lookups see the current stations
        // without being rebuilt.
        return this.getCABApplication().infoRentWindowAdapter(this.objectMap);
    }

    protected GoogleMap.OnInfoWindowClickListener infoWindowClickListener() {
        return new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker marker) {
                // Markers whose id has no entry, such as the search location marker, are ignored;
                // any entry found is cast to RentLocation.
                RentLocation loc = (RentLocation) AbstractSearchFragment.this.objectMap.get(marker.getId());
                if (loc != null) {
                    AbstractSearchFragment.this.openSelectBikeToRent(loc);
                    TraceLog.Log("search", "clicked something");
                }

            }
        };
    }

    private void startSearchOnCameraPosition(CameraPosition cameraPostion) {
        float zoomLevel = 0.0F;
        TraceLog.Log("search", "zoom " + zoomLevel + " camera " + cameraPostion.zoom);
        zoomLevel = cameraPostion.zoom;
        if (this.currentCenterMap != null && this.currentBikeCenter != null) {
            // The zone polygon is refreshed on every camera change with a non-null reference
            // centre, before either distance test.
            this.checkForBusinessZone();
            // A jump of more than 10 km only moves the reference centre and starts no search. For
            // example, after panning 15 km the next small move near the new spot is compared with
            // the new target.
            if (this.mapControl.distance(this.currentCenterMap, this.mapControl.map.getCameraPosition().target) > 10000.0F) {
                this.currentCenterMap = this.mapControl.map.getCameraPosition().target;
            } else if (this.mapControl.distance(this.currentBikeCenter, this.mapControl.map.getCameraPosition().target) > 100.0F && zoomLevel > 11.0F) {
                // Set before the search so the result is merged into the existing markers rather
                // than replacing them.
                this.pannedMapView = true;
                this.currentBikeCenter = this.mapControl.map.getCameraPosition().target;
                LatLng radCalc = this.mapControl.map.getProjection().getVisibleRegion().latLngBounds.northeast;
                int radius = (int) this.mapControl.distance(this.currentBikeCenter, radCalc);
                this.startSearchQuery(this.currentBikeCenter, radius);
            }
        }

    }

    private void initMapCameraPosition(Location lastUserLocation) {
        // Priority order is the searched place, then the saved camera, then the last fix at zoom
        // 14; if none applies, the camera is not moved.
        if (this.searchedPosition != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(this.searchedPosition, 14.0F);
            this.mapControl.map.moveCamera(cameraUpdate);
            this.searchedPosition = null;
        } else if (this.savedCameraPosition != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(this.savedCameraPosition);
            this.mapControl.map.moveCamera(cameraUpdate);
        } else if (lastUserLocation != null) {
            LatLng userLatLng = new LatLng(lastUserLocation.getLatitude(), lastUserLocation.getLongitude());
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(userLatLng, 14.0F);
            this.mapControl.map.moveCamera(cameraUpdate);
        }

        CameraPosition cameraPosition = this.mapControl.map.getCameraPosition();
        // Resetting the reference centre stops the first camera change after this move from
        // counting as a large jump.
        this.currentCenterMap = cameraPosition.target;
    }

    public void setupMap() {
        this.currentCenterMap = this.mapControl.map.getCameraPosition().target;
        this.currentBikeCenter = this.currentCenterMap;
        // Every camera change runs startSearchOnCameraPosition, so a search and a polygon fetch
        // follow each pan that passes the thresholds.
        this.mapControl.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            public void onCameraChange(CameraPosition cameraPosition) {
                AbstractSearchFragment.this.startSearchOnCameraPosition(cameraPosition);
            }
        });
        this.changeMapType();
        this.mapControl.setInfoClickListener(this.infoWindowClickListener());
        this.mapControl.setInfoWindowAdapter(this.infoWindowAdapter());
    }

    protected void checkForBusinessZone() {
        LatLng centerMap = null;
        if (this.mapControl.map != null) {
            centerMap = this.mapControl.map.getCameraPosition().target;
        }

        // A centre with latitude or longitude exactly 0 is treated as the map's uninitialised
        // position, and no zones are fetched.
        if (centerMap != null && centerMap.latitude != 0.0D && centerMap.longitude != 0.0D) {
            LatLng radCalc = this.mapControl.map.getProjection().getVisibleRegion().latLngBounds.northeast;
            float[] results = new float[6];
            Location.distanceBetween(centerMap.latitude, centerMap.longitude, radCalc.latitude, radCalc.longitude, results);
            // The radius is the distance in metres from the map centre to the visible north-east
            // corner, with a floor of 100. For example, a 60 m result at high zoom is sent as 100,
            // while 2400 m is sent as is.
            int radius = (int) results[0];
            if (radius < 100) {
                this.fetchPolygon(centerMap, 100);
            } else {
                this.fetchPolygon(centerMap, radius);
            }
        }

    }

    protected LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        // Updates every 10 s, at most every 5 s, at balanced power accuracy.
        mLocationRequest.setInterval(10000L);
        mLocationRequest.setFastestInterval(5000L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return mLocationRequest;
    }

    protected void startLocationUpdates(FusedLocationProviderApi locationApi, GoogleApiClient googleApiClient) {
        // The fragment itself is the LocationListener, so fixes arrive in onLocationChanged until
        // stopLocationUpdates removes it.
        locationApi.requestLocationUpdates(googleApiClient, this.createLocationRequest(), this);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Reads the platform's status_bar_height dimension; if the resource id is not found, the
        // height is 0.
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = this.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    protected void setupCallbacks() {
        if (this.locationView != null) {
            // Sets locationView to 118 dp and asks for a new layout so the change takes effect.
            this.locationView.getLayoutParams().height = (int) Utils.DipToPixel(getContext(), 118);
            this.locationView.requestLayout();
        }

    }

    private void refreshMarkers() {
        // Empties the map and both lookup maps together so they stay in step, then redraws from
        // the cached locations list.
        this.mapControl.clearMarkers();
        this.markerMap.clear();
        this.objectMap.clear();
        this.addStationMarkers();
    }

    protected void hideMarkers(Class<?> objectClass) {
        // Collects the matching keys first and removes them in a second pass, because removing
        // from objectMap while iterating its key set would throw.
        HashSet removeMarkers = new HashSet(47);
        Iterator iterator = this.objectMap.keySet().iterator();

        while (iterator.hasNext()) {
            String markerId = (String) iterator.next();
            CABObject object = this.objectMap.get(markerId);
            if (objectClass.isInstance(object)) {
                removeMarkers.add(markerId);
            }
        }

        iterator = removeMarkers.iterator();

        while (iterator.hasNext()) {
            String markerId = (String) iterator.next();
            Marker marker = this.markerMap.remove(markerId);
            // An id can be in objectMap without a Marker in markerMap, so the marker is removed
            // only when found.
            if (marker != null) {
                marker.remove();
            }

            this.objectMap.remove(markerId);
        }

    }

    protected void removeStationMarkers() {
        this.hideMarkers(RentLocation.class);
        // After removing the stations of the given class, the map's markers are cleared through
        // MapControl.
        this.mapControl.clearMarkers();
    }

    protected void createStationMarkers() {
        RentMarkerFactory markerFactory = this.getCABApplication().rentMarkerFactory();

        // Expects locations to be non-null and to hold only RentLocation objects;
        // addStationMarkers checks the null case first.
        for (CABObject station : this.locations) {
            RentLocation rentLocation = (RentLocation) station;
            boolean rentLocationAlreadyAvailable = false;
            // In merge mode every objectMap value is cast to RentLocation, so other objects in the
            // map would throw here.
            if (this.pannedMapView) {
                // after panning, only stations without an identical marker get a new one
                Set markerIds = this.objectMap.keySet();
                Iterator iterator = markerIds.iterator();

                while (iterator.hasNext()) {
                    String markerId = (String) iterator.next();
                    RentLocation markerObject = (RentLocation) this.objectMap.get(markerId);
                    // A station matches when description and address are equal. If its free-bike
                    // count also matches, it is kept; if the count changed, the old marker is
                    // dropped and a fresh one is added below.
                    if (rentLocation.getDescription().equals(markerObject.getDescription()) && rentLocation.getAddress().equals(markerObject.getAddress())) {
                        if (rentLocation.getFreeBikes().size() == markerObject.getFreeBikes().size()) {
                            Log.d("createStationMarkers", rentLocation.getDescription() + " = " + markerObject.getDescription());
                            rentLocationAlreadyAvailable = true;
                        } else {
                            Marker staleMarker = this.markerMap.remove(markerId);
                            if (staleMarker != null) {
                                staleMarker.remove();
                            }

                            // Removing through the key set's iterator also removes the entry from
                            // objectMap.
                            iterator.remove();
                        }
                        break;
                    }
                }
            } else {
                Marker marker = markerFactory.addMarker(rentLocation, this.mapControl);
                this.markerMap.put(marker.getId(), marker);
                this.objectMap.put(marker.getId(), rentLocation);
            }

            // In merge mode, stations that were new or changed get a marker; in the non-merge
            // branch the marker was already added above.
            if (!rentLocationAlreadyAvailable && this.pannedMapView) {
                Marker marker = markerFactory.addMarker(rentLocation, this.mapControl);
                this.markerMap.put(marker.getId(), marker);
                this.objectMap.put(marker.getId(), rentLocation);
            }
        }
    }

    protected void addStationMarkers() {
        // With no stations yet, this only logs; without a ready map nothing is drawn, and the
        // markers follow once onMapReady calls this again.
        if (this.locations == null) {
            TraceLog.Log("search", "no stations to show");
        } else if (this.mapControl != null) {
            TraceLog.Log("search", "show station markers");
            this.createStationMarkers();
        }

    }

    /**
     * Old station markers go before parsing unless the map was panned; after a parse failure or
     * null result the cached stations are drawn again. pannedMapView is reset after a non-empty
     * result has been drawn and after a failed one.
     */
    protected void processStationResults(byte[] resultRaw) {
        // Markers are only cleared before a full redraw; in merge mode they stay so that
        // createStationMarkers can compare against them.
        if (!this.pannedMapView) {
            this.removeStationMarkers();
        }

        SoapObject result = null;
        try {
            result = SoapObject.parseResponse(resultRaw);
        } catch (SoapFault e) {
            e.printStackTrace();
            Log.e("cab", "parse response error", e);
        }
        // A parse failure is reported as a request error after the cached stations are redrawn in
        // full mode, since the flag is cleared first.
        if (result == null) {
            this.pannedMapView = false;
            this.addStationMarkers();
            this.handleErrorCases(CABService.REQUEST_ERROR, null, -1);
            return;
        }

        int locationCount = result.getPropertyCount();
        // An empty result keeps the previous stations and markers, clears searchPending and calls
        // startSearchQuery with radius 0 at the last stored location.
        if (locationCount == 0) {
            LatLng searchPosition = this.getCABApplication().getLastUserLocation();
            Log.d("cab", "station locations count = 0");
            if (searchPosition == null) {
                TraceLog.Log("search", "No useful search location");
                return;
            }

            this.searchPending = false;
            this.startSearchQuery(searchPosition, 0);
        } else {
            // A non-empty result replaces the cached list completely, so later redraws show only
            // these stations.
            this.locations = new ArrayList(locationCount);

            for (int i = 0; i < locationCount; ++i) {
                SoapObject serverLocation = (SoapObject) result.getProperty(i);
                RentLocation rentLocation = new RentLocation(serverLocation);
                this.locations.add(rentLocation);
            }

            this.addStationMarkers();
            this.pannedMapView = false;
            this.searchingBikes = false;
        }

    }

    private void createGeocodingReceiver(long requestId) {
        // Only one geocoding receiver is ever created and registered; later address searches reuse
        // it.
        if (this.geocodingReceiver == null) {
            this.geocodingReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                    TraceLog.Log("geo", "geo result code " + resultCode);
                    switch (resultCode) {
                        // Only result code 0 is handled; the addresses and query are read from the
                        // result bundle and passed on.
                        case 0:
                            long requestId = intent.getLongExtra("REQUEST_ID", -1L);
                            TraceLog.Log("geo", "request id " + requestId);
                            Bundle resultData = intent.getBundleExtra(GeocodingServiceHelper.RESULT);
                            String query = resultData.getString("REQUEST_QUERY");
                            ArrayList addresses = resultData.getParcelableArrayList(GeocodingServiceHelper.RESULT);
                            AbstractSearchFragment.this.processAddressResults(query, addresses);
                            break;
                        default:
                            break;
                    }
                }
            };
            IntentFilter filter = new IntentFilter(GeocodingServiceHelper.INTENT_RESULT_GEOCODING);
            TraceLog.Log("cab", "registered " + GeocodingServiceHelper.INTENT_RESULT_GEOCODING);
            LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.geocodingReceiver, filter);
        }

    }

    protected BroadcastReceiver getSearchStationReceiver() {
        return new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Log.d("cab", "station result");
                int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                TraceLog.Log("cab", "station result code " + resultCode);
                // The progress for this request is hidden first, whatever the result code.
                AbstractSearchFragment.this.hideProgress(this);
                // Without an application nothing is processed, so searchingBikes stays set.
                if (AbstractSearchFragment.this.getCABApplication() != null) {
                    switch (resultCode) {
                        case 0:
                            long requestId = intent.getLongExtra("REQUEST_ID", -1L);
                            TraceLog.Log("hal", "request id " + requestId);
                            // The raw response is fetched from the service helper by the request
                            // id carried in the broadcast.
                            byte[] resultRaw = CABServiceHelper.current().retrieveResult(requestId);
                            AbstractSearchFragment.this.processStationResults(resultRaw);
                            // Cleared after processing whatever the outcome, so the next camera
                            // move or refresh can search again.
                            AbstractSearchFragment.this.searchingBikes = false;
                            Log.d("cab", "station result success");
                            break;
                        default:
                            // Error codes go to handleErrorCases with the whole intent.
                            AbstractSearchFragment.this.handleErrorCases(resultCode, intent, -1);
                            AbstractSearchFragment.this.searchingBikes = false;
                    }
                }

            }
        };
    }

    protected BroadcastReceiver getPolygonReceiver() {
        return new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                Log.d("polygon", "polygon result code " + resultCode);
                AbstractSearchFragment.this.hideProgress(this);
                // Results arriving after the fragment is detached are dropped, since drawing needs
                // resources and the map.
                if (AbstractSearchFragment.this.isAdded()) {
                    switch (resultCode) {
                        case 0:
                            long requestId = intent.getLongExtra("REQUEST_ID", -1L);
                            Log.d("polygon", "request id " + requestId);
                            // The polygon result is read without the request id, so the helper's
                            // latest polygon result is used.
                            ArrayList coords = CABServiceHelper.current().retrievePolygonResult();
                            ArrayList points = Utils.parseCoordinatesArray(coords);
                            // An empty or null zone list removes the shown polygon; otherwise the
                            // polygon is drawn the first time and updated afterwards.
                            if (coords != null && coords.size() != 0) {
                                if (AbstractSearchFragment.this.polygon == null) {
                                    AbstractSearchFragment.this.drawPolygon(points);
                                } else {
                                    AbstractSearchFragment.this.updatePolygon(points);
                                }
                            } else {
                                AbstractSearchFragment.this.hideBusinessArea();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    protected void drawPolygon(ArrayList<ArrayList<LatLng>> coordinates) {
        // Builds an inverted polygon from the zone rings with the primary colour and a gray fill.
        PolygonOptions polygonOptions = (new PolygonOptionsBuilder()).buildInverted(coordinates, this.getResources().getColor(R.color.color_primary), this.getResources().getColor(R.color.polygon_gray));
        this.polygon = this.mapControl.addPolygon(polygonOptions);
    }

    protected void updatePolygon(ArrayList<ArrayList<LatLng>> coordinates) {
        List oldHoles = this.polygon.getHoles();
        // Redraws only when the zone rings differ from the current holes. For example, the same
        // two rings in any order keep the existing polygon, while a third ring or a changed ring
        // forces a redraw.
        if (coordinates.size() != oldHoles.size() || !oldHoles.containsAll(coordinates)) {
            this.hideBusinessArea();
            this.drawPolygon(coordinates);
        }

    }

    protected void hideBusinessArea() {
        if (this.polygon != null) {
            // Clearing the field makes the next polygon result draw a fresh polygon instead of
            // updating a removed one.
            this.polygon.remove();
            this.polygon = null;
        }

    }

    public void makeMapTimeStamp() {
        SharedPreferences.Editor editor = this.settings.edit();
        // The stamp has second resolution and is written under the key that
        // getTimeSinceLastMapRefresh reads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = sdf.format(new Date());
        editor.putString("maptimestamp", timeStamp);
        editor.apply();
    }

    protected int getTimeSinceLastMapRefresh() {
        // When no stamp is stored, the current time is parsed instead, so the result is 0 minutes.
        String timeStamp = this.settings.getString("maptimestamp", "-1");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentTimeString = sdf.format(new Date());
        Date dateTimeStamp = null;
        Date currentTime = null;

        try {
            if (timeStamp != "-1") {
                dateTimeStamp = sdf.parse(timeStamp);
            } else {
                dateTimeStamp = sdf.parse(currentTimeString);
            }

            currentTime = sdf.parse(currentTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int result = -1;
        if (dateTimeStamp != null) {
            // Whole minutes, rounded down by integer division: a stamp 90 seconds old gives 1 and
            // one 59 seconds old gives 0. If parsing fails, the result stays -1.
            result = (int) ((currentTime.getTime() - dateTimeStamp.getTime()) / 60000L);
        }

        return result;
    }

    public CABCoreApplication getCoreApplication() {
        return this.getCABApplication();
    }

    public MapControl getMapControl() {
        return this.mapControl;
    }

    public Integer getstationFullScreenHeight() {
        // Set in onCreateView, onActivityCreated and onConfigurationChanged; it stays null if the
        // host is never a CABCoreMain.
        return this.stationFullScreenHeight;
    }

    public HashMap<String, CABObject> getObjectMap() {
        // Returns the live map rather than a copy, so changes made by callers affect marker
        // lookups.
        return this.objectMap;
    }

    protected void setMyLocationButtonGranted() {
        if (this.myLocationFab != null) {
            this.myLocationFab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // apiClientHelper was assigned before this listener was set, so it is non-null
                    // here.
                    GoogleApiClient googleApiClient = AbstractSearchFragment.this.apiClientHelper.getGoogleApiClient();
                    if (googleApiClient.isConnected()) {
                        LocationManager locationManager = (LocationManager) AbstractSearchFragment.this.getActivity().getSystemService("location");
                        boolean gpsEnabled = locationManager.isProviderEnabled("gps");
                        boolean networkEnabled = locationManager.isProviderEnabled("network");
                        // With neither provider on, the location message is shown; with only the
                        // network provider on, the GPS message is shown. The lookup of the last
                        // fix goes ahead in both cases.
                        if (gpsEnabled || networkEnabled) {
                            if (!gpsEnabled) {
                                ((CABBaseActivity) AbstractSearchFragment.this.getActivity()).showGPSLocationMsg();
                            }
                        } else {
                            ((CABBaseActivity) AbstractSearchFragment.this.getActivity()).showLocationMsg();
                        }

                        LocationAvailability locationAvailability = null;
                        FusedLocationProviderApi locationApi = LocationServices.FusedLocationApi;
                        locationAvailability = locationApi.getLocationAvailability(googleApiClient);
                        // Recentres and searches only when the provider reports a location and has
                        // a last fix; otherwise the click only shows the messages above.
                        if (locationAvailability != null && locationAvailability.isLocationAvailable() && locationApi.getLastLocation(googleApiClient) != null) {
                            Location lastLocation = locationApi.getLastLocation(googleApiClient);
                            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                            AbstractSearchFragment.this.refreshLocation(AbstractSearchFragment.this.mapControl, latLng);
                        }
                    }

                }
            });
        }

    }

    protected void setMyLocationButtonDenied() {
        if (this.myLocationFab != null) {
            // When permission is denied, the button leads to the permission settings dialog
            // instead of locating the user.
            this.myLocationFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CABBaseActivity) AbstractSearchFragment.this.getActivity()).showPermissionSettingsDialog();
                }
            });
        }

    }
}

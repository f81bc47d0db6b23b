/*
 * Shows a map on which rental stations near the camera are searched for, drawn as markers and
 * overlaid with operating-area and no-go zone polygons. onCreateView creates the MapView, and
 * onMapReady wraps the map in a MapControl, installs a camera listener, runs the
 * location-permission check and starts the first search; later camera moves feed
 * startSearchOnCameraPosition. Station and zone requests return only a request id, and each result
 * arrives as a local broadcast whose action is that id. Markers and their stations share marker-id
 * keys in markerMap and objectMap, and markers keeps their order.
 */
package de.fenvonia.callabike.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.seltetec.core.debug.TraceLog;
import com.seltetec.core.location.GeocodingService;
import com.seltetec.core.location.GeocodingServiceHelper;
import com.seltetec.core.ui.dialog.AbstractListDialogFragment;
import com.seltetec.core.ui.dialog.IDialogParentActivity;
import com.seltetec.core.ui.dialog.SimpleListDialogFragment;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.SphericalUtil;

import de.fenvonia.callabike.App;
import de.fenvonia.callabike.CABBaseActivity;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.data.RentLocation;
import de.fenvonia.callabike.apiclient.lib.CABObject;
import de.fenvonia.callabike.apiclient.lib.CABService;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.apiclient.lib.CABZoneService;
import de.fenvonia.callabike.dialogs.DialogCreator;
import de.fenvonia.callabike.dialogs.PromotionDialogFragment;
import de.fenvonia.callabike.dismantling.ui.DismantlingDusseldorfDialog;
import de.fenvonia.callabike.map.MapControl;
import de.fenvonia.callabike.map.RentMarkerFactory;
import de.fenvonia.callabike.remote.RemoteController;
import de.fenvonia.callabike.remote.RemoteSearch;
import de.fenvonia.callabike.store.Settings;
import de.fenvonia.callabike.ui.CABCoreMain;
import de.fenvonia.callabike.util.AppRequiredUtils;
import de.fenvonia.callabike.util.PolygonOptionsBuilder;
import de.fenvonia.callabike.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.PermissionRequest;

import timber.log.Timber;

/**
 * Subclasses can swap the layout and title through layoutId and titleId, react to the end of the
 * permission flow through onPermissionDialogClosed, and react to back presses through
 * onActionBackPressed. The fragment is also the map-ready callback and the dialog parent, so
 * dialogs call back into connectDialogListeners here.
 */
public abstract class AbstractSearchFragment extends CABBaseFragment implements
		IDialogParentActivity, OnMapReadyCallback {
    /**
     * Bundle key under which onSaveInstanceState stores the camera position and onCreateView reads
     * it back into savedCameraPosition.
     */
    private static final String CAMERA_POSTION_KEY = "de.fenvonia.callabike.fragments.MainSearchFragment.cameraPostion";
    /**
     * Lowest zoom used when jumping to a picked place; selectTargetZoomLevel never zooms out below
     * it.
     */
    private static final float DEFAULT_POSITION_ZOOM = 17.0f;
    /**
     * Dialog id matched in connectDialogListeners.
     */
    private static final int DIALOG_ADDRESS_LIST = 1;

	/**
	 * Request code for the Places autocomplete activity, matched in onActivityResult.
	 */
	private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 9;

	/**
	 * checkForBusinessZone clamps the zone query distance to the range between this and
	 * MAX_FETCH_ZONE_DISTANCE, and the polygon receiver reuses the same bounds for the no-go
	 * query.
	 */
	protected static final int MIN_FETCH_ZONE_DISTANCE = 100;
    protected static final int MAX_FETCH_ZONE_DISTANCE = 150000;
    /**
     * Floor for the station search radius derived from the visible map, so a tightly zoomed view
     * still asks for a usable area.
     */
    protected static final int MIN_FETCH_STATION_DISTANCE = 200;
	/**
	 * Zoom levels below this never start a station search from a camera move.
	 */
	private static final int MIN_ZOOM_SEARCH = 11;
    /**
     * Business-zone polygons are only fetched from a camera move at this zoom or closer.
     */
    private static final int MIN_ZOOM_BUSINESS_SEARCH = 8;
    private static final int ZOOM_LEVEL_SEARCH = 14;
    private static final int DEFAULT_SEARCH_RADIUS = 1000;
    /**
     * A station search starts when the map is zoomed out by more than this since the last search.
     * For example, going from zoom 14 to 13 is a delta of 1 and triggers one, while 14 to 13.5
     * does not.
     */
    private static final float ZOOM_DELTA_SEARCH = 0.8f;
    /**
     * Marker ids in display order, oldest first; createStationMarkers evicts from the front once
     * DISPLAY_MAX_BIKES would be exceeded.
     */
    public LinkedList<String> markers = new LinkedList<String>();
    /**
     * Stations from the most recent successful search, kept so markers can be redrawn without a
     * new request when the map becomes ready or a response fails.
     */
    public ArrayList<RentLocation> lastLocations = new ArrayList<RentLocation>(
            DEFAULT_SEARCH_MAX_BIKES);
    @Inject
    Settings settings;
    public LatLng remoteControlledLatLng = null;
    /**
     * Maps a marker id to the object it shows; each id here has a matching entry in markerMap.
     */
    protected HashMap<String, CABObject> objectMap = new HashMap<String, CABObject>(
            50);
    protected HashMap<String, Marker> markerMap = new HashMap<String, Marker>(
            50);
    /**
     * Ids whose back press has already been handled; onBackPressReceiver ignores a broadcast for
     * any id present here.
     */
    private Map<String, Integer> backPressMap = new HashMap<String, Integer>();
    /**
     * Operating-area polygon currently on the map, or null when none is shown.
     */
    private Polygon polygon = null;
    /**
     * No-go polygon; once drawn it is never replaced, because only the no-go receiver assigns it,
     * and only while it is null.
     */
    private Polygon controlNoGoPolygon = null;
    protected FloatingActionButton myLocationFab;
    private CameraPosition savedCameraPosition;
    private BroadcastReceiver searchStationReceiver;
    private BroadcastReceiver polygonReceiver;
    private BroadcastReceiver noGoPolygonReceiver;
    private BroadcastReceiver geocodingReceiver;
    protected View rootView;
    private MapView googleMapView;
    private FusedLocationProviderClient locationClient;
    protected MapControl mapControl;
    protected Address searchAddress;
    /**
     * When set before onActivityCreated, the remote search location is applied; the location
     * callback clears it after applying a pending remote location.
     */
    private boolean remoteControlled;
    /**
     * Display height minus the status bar, recomputed in onStart and on configuration change.
     */
    private Integer stationFullScreenHeight;
    /**
     * Guards startSearchQuery so only one station request is in flight; the station receiver
     * clears it when a response or error arrives.
     */
    private boolean searchingBikes = false;
    /**
     * Disabled while the autocomplete activity is open so a second tap cannot launch another one.
     */
    private boolean searchViewEnable = true;
    private boolean dismantlingDialogShown = false;
    /**
     * True while a search was started by a pan or explicit search; processStationResults keeps the
     * existing markers in that case instead of removing them first.
     */
    private Boolean pannedMapView = false;
    /**
     * Zoom at the last camera-triggered station search, used to detect zooming out.
     */
    private float lastZoom = ZOOM_LEVEL_SEARCH;
    /**
     * Reference centre for the large-jump check in startSearchOnCameraPosition.
     */
    private LatLng currentCenterMap;
    /**
     * Camera target at the last camera-triggered station search; moving more than 100 from it
     * starts a new one.
     */
    private LatLng currentBikeCenter;
    /**
     * Set when a search is requested before the map exists; onMapReady then searches from the
     * camera position instead of only redrawing cached markers.
     */
    protected boolean searchPending;
    /**
     * Place picked through autocomplete, applied once by initMapCameraPosition and then cleared.
     */
    private LatLng searchedPosition;
    private int statusBarHeight;
    protected Marker searchLocationMarker;
    private MenuItem searchMenuItem;
    private MenuItem refreshMenuItem;
    private boolean hideMenuItems;
    /**
     * Injection must run before any use of settings, and the Places and Maps SDKs are initialised
     * here, before onCreateView builds the MapView.
     */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getComponent().inject(this);
        Places.initialize(getActivity(), getString(R.string.google_map_key));
        MapsInitializer.initialize(getActivity());
	}

    @SuppressWarnings("all")
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The layout is chosen by the subclass through layoutId, and it must contain map_view,
		// my_location_fab, progressBar and coord_main_search, which are looked up by id.
		rootView = inflater.inflate(layoutId(), container, false);
		initViews(rootView);

		googleMapView = (MapView) rootView.findViewById(R.id.map_view);
		// The MapView gets a fresh, empty bundle rather than the fragment's saved state; the
		// camera is restored separately from CAMERA_POSTION_KEY.
		Bundle mapViewSavedInstanceState = new Bundle();
		googleMapView.onCreate(mapViewSavedInstanceState);

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(CAMERA_POSTION_KEY)) {
			savedCameraPosition = savedInstanceState
					.getParcelable(CAMERA_POSTION_KEY);
		}

		if (((CABBaseActivity) getActivity()).getSupportActionBar() != null){
            ((CABBaseActivity) getActivity()).getSupportActionBar()
                    .setShowHideAnimationEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
					titleId());
        }
        // The map arrives later in onMapReady; until then mapControl is null, and the methods that
        // read it either check for null or set searchPending.
        googleMapView.getMapAsync(this);
		return rootView;
	}

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A remote-controlled search is applied here; if the map is not ready yet,
        // remoteControlled only stores the target for the location callback.
        if (remoteControlled) {
            remoteControlled();
            Log.d("remote", "remoteControlled map");
        }

        // Measured before onStart, which subtracts it from the display height.
        statusBarHeight = getStatusBarHeight();
        // Keeps the fragment instance, and with it the marker maps and cached stations, across
        // configuration changes.
        setRetainInstance(true);
		this.setHasOptionsMenu(true);
	}

	public void onStart() {
		super.onStart();
		// Example: a 1920-pixel display with a 63-pixel status bar gives a stationFullScreenHeight
		// of 1857.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		stationFullScreenHeight = metrics.heightPixels - statusBarHeight;
	}

	@Override
	public void onResume() {
		super.onResume();
        googleMapView.onResume();
        // Does nothing until a location permission grant has created locationClient.
        startLocationUpdatesIfLocationPermissionGranted();
        setRootLayout(rootView.findViewById(R.id.coord_main_search));
        // Registered on every resume but only unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                onBackPressReceiver, new IntentFilter("BACKPRESS"));
        TraceLog.Log("search", "on resume");
        // A pending switch to bookings is consumed once: it is performed and then the flag is
        // reset.
        if (getCABApplication().isSwitchToBookings()) {
            ((CABCoreMain) getActivity()).switchToBookings();
            getCABApplication().setSwitchToBookings(false);
        }
    }

    @Override
	public void onPause() {
		super.onPause();
        googleMapView.onPause();
        // Location updates are stopped while paused and restarted in onResume.
        stopLocationUpdates();
        // The business-area polygon is removed on pause; the next camera move or pending search
        // fetches it again.
        hideBusinessArea();
    }

    @Override
    public void onStop() {
        // Stores the camera target and zoom as the last user location, so startPendingSearch and
        // processStationResults can fall back to it later.
        if (mapControl != null) {
            CameraPosition position = mapControl.map.getCameraPosition();
            LatLng latLng;
            if (position != null) {
                latLng = new LatLng(position.target.latitude, position.target.longitude);
                getCABApplication().storeLastUserLocation(latLng, position.zoom);
            }
        }
        super.onStop();
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        googleMapView.onDestroy();

    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered only if it was ever created; the station and zone
        // receivers exist only after their first request.
        if (onBackPressReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    onBackPressReceiver);
        }

        if (geocodingReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    geocodingReceiver);
        }

        if (searchStationReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    searchStationReceiver);
        }

        if (polygonReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    polygonReceiver);
        }

        if (noGoPolygonReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    noGoPolygonReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        googleMapView.onSaveInstanceState(outState);
        if (mapControl != null) {
            // Read back in onCreateView and used by initMapCameraPosition when no searched place
            // is waiting.
            outState.putParcelable(CAMERA_POSTION_KEY, mapControl.map.getCameraPosition());
        }
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
        googleMapView.onLowMemory();

    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
			case PLACE_AUTOCOMPLETE_REQUEST_CODE:
				// The search button is re-enabled whatever the outcome, including cancellation,
				// since it was disabled when the activity was launched.
				searchViewEnable = true;
				if (resultCode == Activity.RESULT_OK) {
					Place place = Autocomplete.getPlaceFromIntent(data);
					// Only the place fields listed in searchPlacesFields are requested, and the
					// location is the one selectedSearchAddress reads.
					selectedSearchAddress(place);
				} else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
					Status status = Autocomplete.getStatusFromIntent(data);
					Log.e("GooglePlacesError", status.getStatusMessage());
				}
				break;

			default:
				break;
		}

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both values are recomputed because the display height and status bar size can change
		// with orientation.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		statusBarHeight = getStatusBarHeight();
		stationFullScreenHeight = metrics.heightPixels - statusBarHeight;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from a previously inflated menu from piling up.
        menu.clear();
        inflater.inflate(R.menu.frag_search, menu);
        searchMenuItem = menu.findItem(R.id.search);
        refreshMenuItem = menu.findItem(R.id.menu_refresh);
        // Reapplies the last requested visibility, because hideMenuItems may have been called
        // before these items existed.
        hideMenuItems(hideMenuItems);
    }

    @Override
	public void onMapReady(GoogleMap googleMap) {
        // mapControl becomes non-null only here, which is the point from which searches, markers
        // and polygons can work.
        mapControl = new MapControl(googleMap);
        mapControl.setListeners();
        setupMap();
        currentCenterMap = googleMap.getCameraPosition().target;
        currentBikeCenter = googleMap.getCameraPosition().target;
        // Redraws stations cached from an earlier search, for example after the view was recreated
        // while the instance was retained.
        addStationMarkers();
        mapControl.map.getUiSettings().setCompassEnabled(true);
        mapControl.map.getUiSettings().setMyLocationButtonEnabled(false);
        // Top padding of 120 dp keeps the map's own controls and centre clear of the overlay at
        // the top of the layout.
        mapControl.map.setPadding(0, (int) Utils.DipToPixel(getContext(),120),0,0);
        mapControl.map.getUiSettings().setAllGesturesEnabled(true);
        changeMapType();
		// Asks for fine location through the permissions dispatcher; on grant,
		// actOnLocationPermissionGranted runs and positions the camera, otherwise the denied
		// handlers do.
		AbstractSearchFragmentPermissionsDispatcher
				.actOnLocationPermissionGrantedWithPermissionCheck(this, googleMap);
        // getTimeSinceLastMapRefresh returns whole minutes, so a refresh less than 60 seconds ago
        // with no pending search only redraws markers; otherwise a search starts from the current
        // camera.
        if (getTimeSinceLastMapRefresh() < 1 && searchPending == false) {
            refreshMarkers();
        } else {
            startSearchOnCameraPosition(mapControl.map.getCameraPosition());
        }
	}

    protected void showPromotionDialog() {
        // Only logs whether the promotion dialog is already attached; it does not show one.
        Fragment promotion = getChildFragmentManager().findFragmentByTag(PromotionDialogFragment.FRAGMENT_TAG);
        if (promotion != null) {
            Log.i("PromotionDialog", "Found Fragment: " + promotion.toString());
        }
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
			case R.id.search:
				if (searchViewEnable) {
					try {

						// Cleared before launching so repeated taps are ignored until
						// onActivityResult runs; the catch re-enables it if building or starting
						// the intent fails.
						searchViewEnable = false;
						Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, searchPlacesFields).build(getActivity());
						startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);

					} catch (Exception e) {
						searchViewEnable = true;
						Timber.e(e);
					}
				}
				break;
			case R.id.menu_refresh:
				// Passing the field lets startPendingSearch mark the search as pending when the
				// map is not ready yet.
				startPendingSearch(mapControl);
				return true;
			default:
				break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
    public void onPrepareOptionsMenu(Menu menu) {
        searchMenuItem = menu.findItem(R.id.search);
    }

    @SuppressLint("MissingPermission")
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	void actOnLocationPermissionGranted(GoogleMap googleMap) {
        // Shows the map's own location dot, while the map's location button stays disabled and
        // my_location_fab takes its place.
        googleMap.setMyLocationEnabled(true);
		locationClient = LocationServices
				.getFusedLocationProviderClient(getActivity());
		locationClient
				.getLastLocation()
				.addOnCompleteListener(new OnCompleteListener<Location>() {
					@Override
					public void onComplete(Task<Location> task) {
						Location location = null;
						// A failed or empty last-location lookup passes null, so the camera falls
						// back to a searched place or saved position or stays where it is.
						if (task.isSuccessful())
							location = task.getResult();
						initMapCameraPosition(location);
					}
				});
		// locationClient has just been created, so this now actually starts the periodic updates.
		startLocationUpdatesIfLocationPermissionGranted();
		setMyLocationButtonIfPermissionGranted();
		onPermissionDialogClosed();
    }

    void showExplainDialog(PermissionRequest request) {
		DialogCreator.createPermissionRationalDialog(getContext(), request)
				.show();
    }

    @Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Hands the result to the permissions dispatcher, which calls the granted, denied or
		// never-ask-again method.
		AbstractSearchFragmentPermissionsDispatcher
				.onRequestPermissionsResult(this, requestCode, grantResults);
	}

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void showDeniedForLocation() {
		handleLocationPermissionDenied();
		onPermissionDialogClosed();
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    void showNeverAskForLocation() {
		handleLocationPermissionDenied();
		onPermissionDialogClosed();
	}

	/**
	 * Without permission the camera can only use a searched place or saved position, and the
	 * location button opens the permission settings instead.
	 */
	private void handleLocationPermissionDenied() {
		initMapCameraPosition(null);
		setMyLocationButtonIfPermissionDenied();

	}
	protected void onPermissionDialogClosed() {
		// hook for subclasses
    }

    protected int layoutId() {
        return R.layout.fragment_main_search;
    }

	protected int titleId() {
		return R.string.title_search;
	}

    protected void setDismantlingDailogWasShown() {
        dismantlingDialogShown = true;
    }

    protected void onActionBackPressed(final String id) {
        // Records the id so the back-press receiver ignores later broadcasts for it.
        backPressMap.put(id, 1);
    }

    protected void startSearchQuery(final LatLng point, final int radius) {
        // Returns without queuing anything while a request is in flight; the call is simply
        // dropped.
        if (searchingBikes) {
            return;
        } else {
            searchingBikes = true;
        }
        // The service answers asynchronously, and the broadcast action for the answer is the
        // returned request id.
        long requestId = CABServiceHelper.current().getAvailableBikes(
                point.latitude, point.longitude, DEFAULT_SEARCH_MAX_BIKES,
                radius);
        // The previous receiver is removed so that a late answer to an earlier request does not
        // draw markers, and its progress indicator is hidden.
        if (searchStationReceiver != null) {
            hideProgress(searchStationReceiver);
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(searchStationReceiver);
        }
        searchStationReceiver = getSearchStationReceiver();

        showProgress(searchStationReceiver);
		IntentFilter filter = new IntentFilter(String.valueOf(requestId));
		TraceLog.Log("cab", "registered " + requestId);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                searchStationReceiver, filter);
        // The first search within 10000 of a fixed centre point, by spherical distance, shows an
        // optional dialog; the flag keeps it to once per fragment instance.
        if (checkIfLocationIsInDusseldorf(point) && !dismantlingDialogShown) {
            setDismantlingDailogWasShown();
            DismantlingDusseldorfDialog.Singleton.showOptional(this.getChildFragmentManager(), this.getContext());
        }
    }

    protected void startSearchQuery(final LatLng point) {
        int defaultSearchRadius = DEFAULT_SEARCH_RADIUS;
        startSearchQuery(point, defaultSearchRadius);
    }

    protected void fetchPolygon(final LatLng point, final int distance) {
        // The zone server base comes from the callabike.server system property, and the query
        // carries the camera centre, distance and the tags selecting operating areas.
        final String POLYGON = System.getProperty("callabike.server", "https://zones.example") + "/zones?lat="
                + point.latitude + "&lon=" + point.longitude + "&dist="
                + distance + "&tags=call-a-bike,operationArea";
        // With no current service helper, no request is made and no receiver is registered.
        if (CABServiceHelper.current() != null) {
            long requestId = CABServiceHelper.current().getPolygonZones(
                    POLYGON);
            if (polygonReceiver != null) {
                hideProgress(polygonReceiver);
                LocalBroadcastManager.getInstance(getActivity())
                        .unregisterReceiver(polygonReceiver);
            }
            polygonReceiver = getPolygonReceiver(point, distance);
            showProgress(polygonReceiver);
            IntentFilter filter = new IntentFilter(String.valueOf(requestId));
            TraceLog.Log("cab", "registered " + requestId);

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    polygonReceiver, filter);
        }
    }

    protected void fetchNoGoPolygon(final LatLng point, final int distance) {
        // Same query as fetchPolygon, but tagged for no-go areas; it is only sent by the
        // operating-area receiver after a non-empty result.
        final String NO_GO_POLYGON = System.getProperty("callabike.server", "https://zones.example") + "/zones?lat="
                + point.latitude + "&lon=" + point.longitude + "&dist="
                + distance + "&tags=call-a-bike,noGoArea";
        if (CABServiceHelper.current() != null) {
            long requestId = CABServiceHelper.current().getPolygonZones(
                    NO_GO_POLYGON);
            if (noGoPolygonReceiver != null) {
                hideProgress(noGoPolygonReceiver);
                LocalBroadcastManager.getInstance(getActivity())
                        .unregisterReceiver(noGoPolygonReceiver);
            }
            noGoPolygonReceiver = getNoGoPolygonReceiver();
            showProgress(noGoPolygonReceiver);
            IntentFilter filter = new IntentFilter(String.valueOf(requestId));
            TraceLog.Log("cab", "registered " + requestId);

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    noGoPolygonReceiver, filter);
        }
	}

    public void startPendingSearch(MapControl mapControl) {
        // The map is not ready, so the request is remembered and onMapReady searches from the
        // camera position instead.
        if (mapControl == null) {
            searchPending = true;
            TraceLog.Log("search", "set search pending");
            return;
        }
        LatLng latLng;
        // Without a pending address, the camera position is saved first and then read back as the
        // last user location, so the search uses the current view unless the camera sits near zero
        // latitude or longitude.
        if (searchAddress == null) {
            TraceLog.Log("search", "search address null");
            storeCurrentLocation();
            latLng = getCABApplication().getLastUserLocation();
            if (latLng == null) {
                TraceLog.Log("search", "No useful search location");
                return;
            }
        } else {
			TraceLog.Log("search", "use search address");
			LatLng addrPos = new LatLng(searchAddress.getLatitude(),
					searchAddress.getLongitude());
			latLng = addrPos;
            setSearchLocationMarker(latLng);
            // The address is used once; later pending searches fall back to the camera position.
            searchAddress = null;
        }
        // Marks the search as user-driven so processStationResults keeps existing markers when the
        // results arrive.
        pannedMapView = true;
        startSearchQuery(latLng);
        removeStationMarkers();
        checkForBusinessZone();
        // Stamps the refresh time that onMapReady checks through getTimeSinceLastMapRefresh.
        settings.makeMapTimeStamp();
    }

    private void processAddressResults(String query,
                                       ArrayList<Address> addressList) {
		// Builds display strings for the returned addresses; an empty list produces nothing.
		if (addressList.size() > 0) {
			ArrayList<String> contentarray = new ArrayList<String>(
					addressList.size());
			for (int i = 0; i < addressList.size(); i++) {
				contentarray.add(GeocodingServiceHelper
						.getAddressString(addressList.get(i)));
			}
			String[] contents = new String[contentarray.size()];
			for (int i = 0; i < contentarray.size(); i++) {
				contents[i] = contentarray.get(i);
			}
		}
	}

    public void submitAddressSearch(final String query) {
		// A null query sends no request.
		if (query != null) {
			long requestId = GeocodingServiceHelper.Current().searchForAddress(
					query);
			TraceLog.Log("geo", "pending request id " + requestId);
			// The geocoding receiver is created only once and listens for one fixed action, so the
			// request id here is only logged.
			createGeocodingReceiver(requestId);
		}
	}

	private void selectedSearchAddress(Place place) {
		LatLng latLng = new LatLng(place.getLatLng().latitude, place.getLatLng().longitude);
		// Stored with zoom 14 as the last user location, while the camera itself moves to at least
		// DEFAULT_POSITION_ZOOM.
		getCABApplication().storeLastUserLocation(latLng, ZOOM_LEVEL_SEARCH);
		// Kept for initMapCameraPosition, so a later permission callback centres on this place
		// rather than the device location.
		searchedPosition = latLng;
		searchAddress = null;
		setSearchLocationMarker(latLng);
		removeStationMarkers();
		// mapControl is used without a null check; the search button only exists after the view
		// and menu are created.
		mapControl.moveTo(latLng, selectTargetZoomLevel());
		startSearchQuery(latLng);
	}

    private float selectTargetZoomLevel() {
        float currentZoom = mapControl.currentZoomLevel();
        // Never zooms out: current zoom 12 gives 17, current zoom 18 stays 18.
        return Math.max(currentZoom, DEFAULT_POSITION_ZOOM);
    }

    public void setSearchLocationMarker(final LatLng latLng) {
        if (mapControl == null) {
            return;
        }
        // The marker is placed at mapControl.locationMarkerLocation, which is set on the previous
        // line.
        mapControl.setLocationMarkerLocation(latLng);
        // The previous search marker is removed so only one is on the map at a time.
        if (searchLocationMarker != null) {
            searchLocationMarker.remove();
        }
        searchLocationMarker = mapControl.addMarker(mapControl.locationMarkerLocation,
                getActivity().getString(R.string.location_marker_label), "",
                R.drawable.marker_location);
    }

    protected void initViews(View view) {
        myLocationFab = view.findViewById(R.id.my_location_fab);
        ProgressBar sp = view.findViewById(R.id.progressBar);
        initProgressBar(sp);
    }

    protected void refreshLocation(final MapControl map, final LatLng latLng) {
        // Zooms to ZOOM_LEVEL_SEARCH and searches with the default radius of
        // DEFAULT_SEARCH_RADIUS.
        map.zoomTo(latLng, ZOOM_LEVEL_SEARCH);
        startSearchQuery(latLng);
    }
    public void changeMapType() {

        CABBaseActivity parent = (CABBaseActivity) getActivity();

        if (mapControl != null) {
            // The three checks run in order, so if more than one flag is set the later one wins
            // and satellite takes precedence.
            if (parent.isMapNormal()) {
                mapControl.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            if (parent.isMapTerrain()) {
                mapControl.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
            if (parent.isMapSattelite()) {
                mapControl.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        } else {
            Log.e("AbstractSearchFragment", "illegal state: map control is null");
        }
    }

	protected void startLocationUpdatesIfLocationPermissionGranted() {
		// locationClient is created only in actOnLocationPermissionGranted, so without permission
		// both start and stop do nothing.
		if (locationClient != null)
			locationClient.requestLocationUpdates(createLocationRequest(),
					locationCallback, null);
	}

	protected void stopLocationUpdates() {
		if (locationClient != null)
			locationClient.removeLocationUpdates(locationCallback);
	}

	protected LocationRequest createLocationRequest() {
		LocationRequest request = new LocationRequest();
		// Asks for updates about every 10 seconds, accepts them as often as every 5 seconds, and
		// balances accuracy against power use.
		request.setInterval(10000);
		request.setFastestInterval(5000);
		request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		return request;
	}

	/**
	 * Each update records the device position in the application and runs the app-required check
	 * for it; the stored remote target is applied at most once.
	 */
	protected LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			Location location = locationResult.getLastLocation();
			if (location == null)
				return;

			getCABApplication().setCurrentUserPosition(
					new LatLng(location.getLatitude(), location.getLongitude()));
			checkAppRequired(location);
			if (remoteControlled) {
				// Runs only when the map was not ready while remoteControlled stored the target;
				// mapControl is used here without a null check.
				if (remoteControlledLatLng != null) {

					setSearchLocationMarker(remoteControlledLatLng);
					mapControl.zoomTo(remoteControlledLatLng, ZOOM_LEVEL_SEARCH);
					startSearchQuery(remoteControlledLatLng);
					remoteControlled = false;
				}
			}
		}
	};

	public boolean remoteControlled() {
		// Only a remote control that is a search is handled; anything else returns false and
		// leaves the map alone.
		if (RemoteController.current.remoteControlled()
				&& RemoteController.current.remoteControlledSearch()) {

			// A non-validated customer is asked to log in at most once per application, tracked
			// through the application's shown-login flag.
			if (CustomerData.getCurrent().isValidated() == false
					&& !getCABApplication().hasShownLogin()) {
				getCABApplication().showedLogin();
				requestUserLogin();

            }

            RemoteSearch remote = (RemoteSearch) RemoteController.current
                    .getRemoteControl();
            // Stored before the map check so the location callback can apply it once the map
            // exists.
            remoteControlledLatLng = remote.getLocation();
            if (mapControl == null) {
                // map not ready yet: the location callback moves there and searches
                return true;
            }

            setSearchLocationMarker(remote.getLocation());
            mapControl.moveTo(remote.getLocation(),
                    mapControl.currentZoomLevel());
            startSearchQuery(remote.getLocation());
            return true;
        } else {
            return false;
        }
    }

    public void setRemoteControlled(Boolean remoteControlled) {
        this.remoteControlled = remoteControlled;
    }

    protected void storeCurrentLocation() {
        if (mapControl == null) {
            return;
        }
        LatLng currentCameraPosition = mapControl.currentCameraPosition();

        // A missing camera target, or one within 0.001 degrees of zero latitude or longitude, is
        // treated as no real position and not stored.
        if (currentCameraPosition == null
                || Math.abs(currentCameraPosition.latitude) <= 0.001
                || Math.abs(currentCameraPosition.longitude) <= 0.001) {
            return;
        }
        TraceLog.Log("geo", "Stored " + currentCameraPosition.latitude + "X"
                + currentCameraPosition.longitude);
		getCABApplication().storeLastUserLocation(currentCameraPosition,
				mapControl.currentZoomLevel());
	}

    public void hideMenuItems(boolean hideMenuItems) {
        // Kept so onCreateOptionsMenu can reapply the visibility after the menu is recreated.
        this.hideMenuItems = hideMenuItems;
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(!hideMenuItems);
        }
        if (refreshMenuItem != null) {
            refreshMenuItem.setVisible(!hideMenuItems);
        }
    }

    @Override
    public void connectDialogListeners(DialogFragment dialog, int id) {
        switch (id) {
        // The address-list dialog gets a pick listener that leaves the picked item unused.
        case DIALOG_ADDRESS_LIST:
            ((SimpleListDialogFragment) dialog)
                    .setOnListItemPickedListener(new AbstractListDialogFragment.OnListItemPickedListener<String>() {
						@Override
						public void onListItemPicked(int position, String item) {
						}
					});
			break;

		default:
			break;
		}

	}

    private void startSearchOnCameraPosition(CameraPosition position) {
        final float zoom = position.zoom;
        // Both centres are set in onMapReady and setupMap, so this returns early only if the
        // callback fires before that.
        if (currentCenterMap == null || currentBikeCenter == null) {
            return;
        }

        // only look for the business area when not zoomed out too far
        if (zoom >= MIN_ZOOM_BUSINESS_SEARCH) {
            checkForBusinessZone();
        }

        // A jump of more than 10000 from the reference centre, as measured by mapControl.distance,
        // only moves the reference and does not search.
        if (mapControl.distance(currentCenterMap,
                mapControl.map.getCameraPosition().target) > 10000) {
            currentCenterMap = mapControl.map.getCameraPosition().target;
        } else {

            // Otherwise it searches at zoom 11 or closer if the camera moved more than 100 from
            // the last search centre or zoomed out by more than ZOOM_DELTA_SEARCH.
            if (zoom >= MIN_ZOOM_SEARCH
                    && (mapControl.distance(currentBikeCenter,
                    mapControl.map.getCameraPosition().target) > 100 || lastZoom
                    - zoom > ZOOM_DELTA_SEARCH)) {
                pannedMapView = true;
                currentBikeCenter = mapControl.map.getCameraPosition().target;
                lastZoom = zoom;
                VisibleRegion visibleRegion = mapControl.map.getProjection()
                        .getVisibleRegion();
                LatLngBounds latLngBounds = visibleRegion.latLngBounds;
                LatLng northeast = latLngBounds.northeast;
                // The radius is the distance from the centre to the north-east corner of the
                // visible area, at least MIN_FETCH_STATION_DISTANCE; a computed 150 becomes 200.
                int searchRange = (int) mapControl.distance(currentBikeCenter,
                        northeast);
                if (searchRange <= MIN_FETCH_STATION_DISTANCE) {
                    searchRange = MIN_FETCH_STATION_DISTANCE;
                }
                // The station search is skipped when checkAppRequired returns true for the camera
                // target.
                if (!checkAppRequired(position.target))
                    startSearchQuery(currentBikeCenter, searchRange);
            }
        }

    }

    private void initMapCameraPosition(Location location) {
        if (mapControl != null && mapControl.map != null) {
            // Priority order: a place picked by search (applied once, then cleared), then the
            // saved camera, then the device location, otherwise the camera is left as is.
            if (searchedPosition != null) {
                CameraUpdate update = CameraUpdateFactory
                        .newLatLngZoom(searchedPosition, ZOOM_LEVEL_SEARCH);
                mapControl.map.moveCamera(update);
                searchedPosition = null;
            } else if (savedCameraPosition != null) {
                CameraUpdate update = CameraUpdateFactory
                        .newCameraPosition(savedCameraPosition);
                mapControl.map.moveCamera(update);
            } else if (location != null) {
                CameraUpdate update = CameraUpdateFactory
                        .newLatLngZoom(
                                new LatLng(location.getLatitude(), location
                                        .getLongitude()), ZOOM_LEVEL_SEARCH);
                mapControl.map.moveCamera(update);
            } else {
                Log.w("AbstractSearchFragment", "Not setting map location!");
            }
            CameraPosition cameraPosition = mapControl.map
                    .getCameraPosition();
            // The reference centre and zoom are reset to wherever the camera ended up, so this
            // move does not count as a jump or a zoom-out in startSearchOnCameraPosition.
            currentCenterMap = cameraPosition.target;
            lastZoom = cameraPosition.zoom;
        }
    }

    public void setupMap() {
        currentCenterMap = mapControl.map.getCameraPosition().target;
        currentBikeCenter = currentCenterMap;
        // Every camera change, including ones caused by moveTo and zoomTo calls here, runs the
        // search checks.
        mapControl.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                startSearchOnCameraPosition(cameraPosition);
            }
        });
        changeMapType();
    }

    protected void checkForBusinessZone() {

        LatLng point = null;

        if (mapControl.map != null) {
            CameraPosition cameraPosition = mapControl.map.getCameraPosition();
            point = cameraPosition.target;
        }

        // An exact zero latitude or longitude is treated as no position and skips the zone fetch.
        if (point == null || point.latitude == 0 || point.longitude == 0) {
            return;
        }
        VisibleRegion visibleRegion = mapControl.map.getProjection()
                .getVisibleRegion();
        LatLngBounds latLngBounds = visibleRegion.latLngBounds;
        LatLng northeast = latLngBounds.northeast;
        float[] result = new float[6];
        // Location.distanceBetween writes the distance in metres into result[0].
        android.location.Location.distanceBetween(point.latitude,
                point.longitude, northeast.latitude, northeast.longitude, result);
        int searchRange = (int) result[0];
        // Clamped to the range 100 to 150000; for example 50 becomes 100, 200000 becomes 150000
        // and 3000 stays 3000.
        if (searchRange < MIN_FETCH_ZONE_DISTANCE) {
            fetchPolygon(point, MIN_FETCH_ZONE_DISTANCE);
        } else if (searchRange > MAX_FETCH_ZONE_DISTANCE) {
            fetchPolygon(point, MAX_FETCH_ZONE_DISTANCE);
        } else {
            fetchPolygon(point, searchRange);
        }

    }

    public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's status bar height resource and returns 0 if it is absent.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
    }

    private void refreshMarkers() {
        // Removes every marker from the map and empties both maps, then rebuilds from the cached
        // lastLocations.
        mapControl.clearMarkers();
        markerMap.clear();
        objectMap.clear();
        addStationMarkers();
    }

    protected void hideMarkers(Class<?> classtype) {
        // Matching ids are collected first and removed in a second pass so objectMap is not
        // modified while being iterated.
        HashSet<String> removeSet = new HashSet<String>(47);
        for (Iterator<String> iterator = this.objectMap.keySet().iterator(); iterator
                .hasNext();) {
            String id = iterator.next();
            if (classtype.isInstance(objectMap.get(id))) {
                removeSet.add(id);
            }
        }
        for (Iterator<String> iterator = removeSet.iterator(); iterator
                .hasNext();) {
            String id = iterator.next();
            // The marker is removed from the map as well as from markerMap, and the object entry
            // goes with it.
            Marker marker = markerMap.remove(id);
            if (marker != null) {
                marker.remove();
            }
            objectMap.remove(id);
        }

    }

    protected void removeStationMarkers() {
        hideMarkers(RentLocation.class);
    }

    protected void createStationMarkers(ArrayList<RentLocation> list) {
        RentMarkerFactory rentMarkerFactory = getCABApplication()
                .rentMarkerFactory();
        LinkedList<String> keepEntries = new LinkedList<String>();
        LinkedList<String> newEntries = new LinkedList<String>();
        // Each location is compared by equals against every shown station, so a station already on
        // the map keeps its marker and id instead of getting a duplicate.
        for (int i = 0; i < list.size(); i++) {
            RentLocation loc = list.get(i);
            String entry = null;
            for (Iterator<String> iterator = objectMap.keySet().iterator(); iterator
                    .hasNext();) {
                String id = iterator.next();
                RentLocation rentLocation = (RentLocation) objectMap.get(id);
                if (loc.equals(rentLocation)) {
                    entry = id;
                    break;
                }
            }
            if (entry == null) {
                Marker marker = rentMarkerFactory.addMarker(loc, mapControl);
                markerMap.put(marker.getId(), marker);
                objectMap.put(marker.getId(), loc);
                newEntries.add(marker.getId());
            } else {
                keepEntries.add(entry);
            }
        }
        // cnt is the free space below DISPLAY_MAX_BIKES. Example: with 590 ids held and 20 new
        // markers, cnt starts at 10 and the loop removes the 10 oldest ids, raising cnt to 20.
        int cnt = DISPLAY_MAX_BIKES - markers.size();
        for (Iterator<String> iterator = markers.iterator(); iterator.hasNext()
                && newEntries.size() > cnt; cnt++) {
            String id = iterator.next();
            iterator.remove();
            // A removed id that also belongs to a station in this result keeps its marker; only
            // its place in the order list is dropped before being re-added below.
            if (!keepEntries.contains(id)) {
                Marker marker = markerMap.remove(id);
                if (marker != null) {
                    marker.remove();
                }
                objectMap.remove(id);
            }

        }
        // Stations in this result move to the back as most recent, followed by the new markers, so
        // the oldest unseen ones are evicted first next time.
        markers.removeAll(keepEntries);
        markers.addAll(keepEntries);
        markers.addAll(newEntries);
    }

    protected void addStationMarkers() {
        // An empty cache does nothing, so existing markers stay until removed elsewhere.
        if (lastLocations.isEmpty()) {
            TraceLog.Log("search", "no stations to show");
            return;
        }
        if (mapControl == null) {
            return;
        }
        TraceLog.Log("search", "show station markers");
        createStationMarkers(lastLocations);
    }

    protected void processStationResults(final byte[] response) {
        int cnt = -1;
        // A search not started by a pan or explicit request replaces all station markers rather
        // than merging with them.
        if (pannedMapView == false) {
            removeStationMarkers();
        }
        SoapObject obj = null;
        try {
            // On a SOAP fault or an empty parse, the cached stations are drawn again and the pan
            // flag is cleared.
            obj = SoapObject.parseResponse(response);
        } catch (SoapFault e1) {

            Timber.e(e1);
        }
        if (obj == null) {
            addStationMarkers();
            pannedMapView = false;
            handleErrorCases(CABService.REQUEST_ERROR, null, -1);
            return;
        }
        cnt = obj.getPropertyCount();

        // With zero results, searchPending is cleared and the last stored user location goes to
        // startSearchQuery with radius 0; nothing happens if no location is stored.
        if (cnt == 0) {
            LatLng location = getCABApplication().getLastUserLocation();

            if (location == null) {
                TraceLog.Log("search", "No useful search location");
                return;
            }
            searchPending = false;
            startSearchQuery(location, 0);
            return;
        }

        // A new list is created rather than cleared in place, so any list already passed out for
        // drawing is left unchanged.
        lastLocations = new ArrayList<RentLocation>(cnt);
        for (int i = 0; i < cnt; i++) {
            SoapObject internal = (SoapObject) obj.getProperty(i);
            RentLocation location = new RentLocation(internal);
            lastLocations.add(location);
        }

        addStationMarkers();

        // The pan flag only covers one response; the next one without a new pan replaces markers
        // again.
        pannedMapView = false;
        searchingBikes = false;
    }


	private void createGeocodingReceiver(long requestId) {
		// Created only once per fragment; later address searches reuse this receiver, which
		// listens on a fixed action instead of the request id.
		if (geocodingReceiver != null) {
			return;
		}
		geocodingReceiver = new BroadcastReceiver() {
			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context context, Intent intent) {

				int resultCode = intent.getIntExtra(
						"RESULT_CODE", -1);
				TraceLog.Log("geo", "geo result code " + resultCode);

				if (resultCode == GeocodingService.REQUEST_SUCCEEDED) {
					TraceLog.Log(
							"geo",
							"request id "
									+ intent.getLongExtra(
											"REQUEST_ID",
											-1));
					Bundle e = intent
							.getBundleExtra(GeocodingServiceHelper.RESULT);
					// The query string is read from the result bundle, and the address list is
					// stored in that bundle under the same RESULT key as the bundle itself.
					String query = e.getString("REQUEST_QUERY");

					ArrayList<Address> addressList = e
							.getParcelableArrayList(GeocodingServiceHelper.RESULT);
					processAddressResults(query, addressList);
				}
			}
		};

		IntentFilter filter = new IntentFilter(
				GeocodingServiceHelper.INTENT_RESULT_GEOCODING);
		TraceLog.Log("cab", "registered "
				+ GeocodingServiceHelper.INTENT_RESULT_GEOCODING);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				geocodingReceiver, filter);
	}

    protected BroadcastReceiver getSearchStationReceiver() {
        return new BroadcastReceiver() {
            @SuppressWarnings("unchecked")
            @Override
            public void onReceive(Context context, Intent intent) {
                int resultCode = intent.getIntExtra(
                        "RESULT_CODE", -1);
                TraceLog.Log("cab", "station result code " + resultCode);
                // The progress indicator this receiver showed is hidden before any other check, so
                // it also disappears on errors.
                hideProgress(this);
                if (getCABApplication() == null) {
                    return;
                }
                if (resultCode != CABService.REQUEST_SUCCEEDED) {
                    handleErrorCases(resultCode, intent, -1);
                    // Cleared on every outcome so a failed request does not block later searches.
                    searchingBikes = false;
                } else {
                    long requestID = intent.getLongExtra(
                            "REQUEST_ID", -1);
                    TraceLog.Log("hal", "request id " + requestID);

                    // The broadcast only signals completion; the response bytes are fetched from
                    // the service helper by request id.
                    byte[] response = CABServiceHelper.current().retrieveResult(
                            requestID);
                    processStationResults(response);
                    searchingBikes = false;
                }
            }
        };
    }

    protected BroadcastReceiver getPolygonReceiver(final LatLng point,
                                                   final int distance) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int resultCode = intent.getIntExtra(
                        "RESULT_CODE", -1);
                hideProgress(this);
                // A response arriving after the fragment is detached is dropped before any map
                // drawing.
                if (!isAdded()) {
                    return;
                }
                if (resultCode == CABZoneService.REQUEST_SUCCEEDED) {
                    ArrayList<ArrayList<String>> result = CABServiceHelper
                            .current().retrievePolygonResult();
                    ArrayList<ArrayList<LatLng>> geometry = Utils
                            .parseCoordinatesArray(result);

                    // A non-empty result draws the first polygon or updates the existing one, and
                    // then the no-go zones are fetched for the same centre; an empty one removes
                    // the operating area.
                    if (result != null && result.size() != 0) {
                        if (polygon == null) {
                            drawPolygon(geometry);

                        } else {
                            updatePolygon(geometry);
                        }
                        // Same clamping as checkForBusinessZone, so no-go zones cover the same
                        // distance as the operating area.
                        if (distance < MIN_FETCH_ZONE_DISTANCE) {
                            fetchNoGoPolygon(point, MIN_FETCH_ZONE_DISTANCE);
                        } else if (distance > MAX_FETCH_ZONE_DISTANCE) {
                            fetchNoGoPolygon(point, MAX_FETCH_ZONE_DISTANCE);
                        } else {
                            fetchNoGoPolygon(point, distance);
                        }

                    } else {
                        hideBusinessArea();
                    }

                }
            }
        };
    }

    protected BroadcastReceiver getNoGoPolygonReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int resultCode = intent.getIntExtra(
                        "RESULT_CODE", -1);
                hideProgress(this);
                if (!isAdded()) {
                    return;
                }
                if (resultCode == CABZoneService.REQUEST_SUCCEEDED) {
                    ArrayList<ArrayList<String>> result = CABServiceHelper
                            .current().retrievePolygonResult();
                    ArrayList<ArrayList<LatLng>> geometry = Utils
                            .parseCoordinatesArray(result);

                    if (result != null && result.size() != 0) {
                        // Drawn only the first time; later no-go results leave the existing
                        // polygon untouched.
                        if (controlNoGoPolygon == null) {
                            controlNoGoPolygon = drawNoGoPolygon(geometry);
                        }
                    }
                }
            }
        };
    }

    protected void drawPolygon(ArrayList<ArrayList<LatLng>> geometry) {

        PolygonOptionsBuilder builder = new PolygonOptionsBuilder();
        // Outlined in the primary colour and filled with a transparent grey, built from the parsed
        // coordinate rings.
        PolygonOptions polygonOptions = builder.build(
                geometry,
                getResources()
                        .getColor(R.color.color_primary),
                getResources().getColor(
                        R.color.polygon_grey_transparent)
        );
        polygon = mapControl.addPolygon(polygonOptions);
    }

    protected Polygon drawNoGoPolygon(ArrayList<ArrayList<LatLng>> geometry) {

        PolygonOptionsBuilder builder = new PolygonOptionsBuilder();

        // The builder adds the shape to the map itself through mapControl and returns it, unlike
        // drawPolygon, which adds the options here.
        return builder.buildNoGoZone(geometry, mapControl,
                getResources()
                        .getColor(R.color.color_primary),
                getResources().getColor(
                        R.color.polygon_grey_transparent)
        );

    }

    protected void updatePolygon(ArrayList<ArrayList<LatLng>> geometry) {
        // Compares the new rings against the polygon's holes; the same count and all rings
        // contained means nothing changes, otherwise the polygon is removed and drawn again.
        List<List<LatLng>> holesList = polygon.getHoles();

        if (geometry.size() == holesList.size() && holesList.containsAll(geometry)) {
            // do nothing. polygon already displayed and correct
        } else {
            hideBusinessArea();
            drawPolygon(geometry);
        }
    }

    protected void hideBusinessArea() {
        // Safe to call repeatedly: it acts only when a polygon is shown and then clears the field
        // so drawPolygon runs next time.
        if (polygon != null) {
            polygon.remove();
            polygon = null;
        }

    }

    protected int getTimeSinceLastMapRefresh() {
        // The stored stamp uses the same yyyyMMdd_HHmmss pattern as parsed here, and "-1" means
        // none has been recorded yet.
        String mapStamp = settings.getTimeSinceLastMapRefresh();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeString = formatter.format(new Date());

        Date firstDate = null;
        Date dateNow = null;
        try {
            firstDate = formatter
                    .parse((!mapStamp.equals("-1") ? mapStamp : timeString));
            dateNow = formatter.parse(timeString);
        } catch (ParseException e) {
            Timber.e(e);
        }

        long diffInSeconds = (firstDate != null ? (dateNow.getTime() - firstDate
                .getTime()) : -1) / 1000;

        // Returns whole minutes, truncated: 90 seconds gives 1, and 59 seconds gives 0; a parse
        // failure of the stamp gives -1.
        return firstDate != null ? ((int) diffInSeconds / 60) : -1;
	}

    public de.fenvonia.callabike.App getCoreApplication() {
        return getCABApplication();
    }

    public MapControl getMapControl() {
        return mapControl;
    }

    public Integer getstationFullScreenHeight() {
        return stationFullScreenHeight;
    }

    public HashMap<String, CABObject> getObjectMap() {
        return objectMap;
    }

    private BroadcastReceiver onBackPressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionKey = intent
                    .getStringExtra("ID");

            // Handles each id at most once, and only for intents that carry the
            // ACTION_BACK_PRESSED extra.
            if (backPressMap.get(actionKey) != null) {
                return;
            }
            if (intent.hasExtra("ACTION_BACK_PRESSED")) {
                onActionBackPressed(actionKey);
            }
        }
    };

    protected void setMyLocationButtonIfPermissionGranted() {
        if (myLocationFab != null) {
            myLocationFab.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onClick(View v) {
                    LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    boolean isProviderGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean isProviderNetwork = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    // With both providers off a location message is shown, and with only GPS off a
                    // GPS message; either way the last known location is still requested below.
                    if (!isProviderGPS && !isProviderNetwork) {
                        ((CABBaseActivity) getActivity()).showLocationMsg();
                    } else if (!isProviderGPS) {
                        ((CABBaseActivity) getActivity()).showGPSLocationMsg();
                    }

                    // locationClient is set in the permission-granted path, which is the only
                    // caller of this method, so it exists when the button is tapped.
                    locationClient
                            .getLastLocation()
                            .addOnCompleteListener(
                                    new OnCompleteListener<Location>() {
                                        @Override
                                        public void onComplete(
                                                Task<Location> task) {
                                            if (task.isSuccessful()) {
                                                Location location = task.getResult();
                                                if (location != null) {
                                                    LatLng userLocation = new LatLng(
                                                            location.getLatitude(),
                                                            location.getLongitude());
                                                    // A failed task or null location leaves the map
                                                    // unchanged; otherwise it zooms to the user and
                                                    // searches there.
                                                    refreshLocation(mapControl, userLocation);
                                                }

                                            }
                                        }
                                    });
                }
            });
        }
    }
    protected void setMyLocationButtonIfPermissionDenied(){
        if (myLocationFab != null) {
            // Without permission the button only opens the permission settings dialog.
            myLocationFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((CABBaseActivity) getActivity()).showPermissionSettingsDialog();
                }
            });
        }
    }

    private boolean checkAppRequired(Location location) {
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        return checkAppRequired(position);
    }

    private AppRequiredUtils appRequiredUtils;

    private boolean checkAppRequired(LatLng position) {
        // The helper is created on first use and reused for every later check.
        if (appRequiredUtils == null)
            appRequiredUtils = new AppRequiredUtils();
        return appRequiredUtils.checkAppRequired(position,getActivity());
    }

    private boolean checkIfLocationIsInDusseldorf(LatLng currentLocation) {
        LatLng dusseldorfCenterLatLng = new LatLng(51.230031, 6.794179);
        // Spherical great-circle distance in metres from a fixed centre point; 10000 or less
        // counts as inside.
        double distance = SphericalUtil.computeDistanceBetween(currentLocation, dusseldorfCenterLatLng);
        return distance <= 10000;
    }

    /**
     * Maximum number of stations asked for in one search, also the initial capacity of
     * lastLocations.
     */
    private static final int DEFAULT_SEARCH_MAX_BIKES = 30;
    /**
     * Cap on station markers tracked in markers before the oldest are evicted.
     */
    private static final int DISPLAY_MAX_BIKES = 600;

    /**
     * Fields requested from the autocomplete activity; only the location is read in
     * selectedSearchAddress.
     */
    List<Place.Field> searchPlacesFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
}

/*
 * Shows rent locations on the main map and, when a marker is tapped, fills a bottom sheet with the
 * station's address, free bikes and distance, draws a walking route to it and centres a small
 * backdrop map on it. Marker taps arrive through the listener set in setupMap and go to
 * onMarkerClickAction. That method restarts two loaders whose callbacks, built in onCreateView,
 * write the distance into the sheet and replace the single route polyline. The backdrop MapView
 * gets each lifecycle call the fragment forwards to it. onCreateView must have run before any
 * click or restore, since it creates the receivers and cabBottomSheet.
 */
package de.fenvonia.callabike.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.Bike;
import de.fenvonia.callabike.apiclient.data.RentLocation;
import de.fenvonia.callabike.background.DirectionLoader;
import de.fenvonia.callabike.background.DistanceLoader;
import de.fenvonia.callabike.bottomsheet.CabBottomSheet;
import de.fenvonia.callabike.bottomsheet.FreeBikesAdapter;
import de.fenvonia.callabike.bottomsheet.behaviours.AnchorSheetBehavior;
import de.fenvonia.callabike.bottomsheet.behaviours.BackdropBottomSheetBehavior;
import de.fenvonia.callabike.dialogs.RentBikeConfirmDialog;
import de.fenvonia.callabike.map.GMapV2Direction;
import de.fenvonia.callabike.map.RentMarkerFactory;
import de.fenvonia.callabike.particulate.ui.ParticulateAnnouncement;
import de.fenvonia.callabike.ui.CABCoreMain;
import de.fenvonia.callabike.util.RestoreInstanceStateListener;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class MainSearchFragment extends AbstractSearchFragment implements RestoreInstanceStateListener {
	
	/**
	 * Fixed zoom for the backdrop camera, applied together with the tapped marker's position in
	 * setupBackdropMap.
	 */
	private static final float BACKDROP_MAP_ZOOM = 17.0F;
	
	// The route is only drawn when the direction's duration value is below this
	private final static int MAX_DISTANCE_DISPLAY = 5000;
	
	/**
	 * The two loader ids differ, so restarting the distance loader never cancels a running
	 * direction load and vice versa.
	 */
	private final static int DISTANCE_LOADER_ID = 1;
	
	private final static int DIRECTION_LOADER_ID = 2;
	/**
	 * Both receivers are null until onCreateView assigns them, and onMarkerClickAction passes them
	 * to restartLoader.
	 */
	private LoaderManager.LoaderCallbacks<Document> directionReceiver;
	private LoaderManager.LoaderCallbacks<String> distanceReceiver;
	/**
	 * Becomes true once the permission dialog closes. From then on each onResume may show the
	 * announcement or the promotion dialog.
	 */
	private boolean permissionsClosed = false;
	
	/**
	 * Created in onCreateView and null before it. Map clicks, back presses, configuration changes
	 * and restores all dereference it.
	 */
	public CabBottomSheet cabBottomSheet;
	
	/**
	 * At most one route is on the map: a marker tap or a new direction result removes the old line
	 * first.
	 */
	private Polyline polyline;
	
	private FloatingActionButton stationDetailsFab;
	
	private LinearLayout bottomSheetLayout;
	
	private CoordinatorLayout coordinatorLayout;
	
	MapView backdropMapView;
	/**
	 * Assigned asynchronously in onMapReady. Until then setupBackdropMap returns without doing
	 * anything.
	 */
	GoogleMap backdropMap;
	
	/**
	 * Its height is grown or shrunk in updateFABAnchoring to line up the two FABs.
	 */
	private View fabAnchor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Runs first because the code below uses rootView, myLocationFab and the views that
		// initViews fills in.
		super.onCreateView(inflater, container, savedInstanceState);
		
		((CABCoreMain) getActivity()).subscribe(this);
		
		directionReceiver = new LoaderManager.LoaderCallbacks<Document>() {
			@NonNull
			@Override
			public Loader<Document> onCreateLoader(int id, @Nullable Bundle args) {
				// Uses the same bundle keys as the distance loader. onMarkerClickAction builds
				// both bundles with the user position and station position, so args is never null
				// here.
				LatLng userLocation = args.getParcelable("de.fenvonia.callabike.background.DistanceLoader.userLocation");
				LatLng destination = args.getParcelable("de.fenvonia.callabike.background.DistanceLoader.destination");
				return new DirectionLoader(getActivity(), userLocation, destination);
			}
			
			@Override
			public void onLoadFinished(@NonNull Loader<Document> loader, Document directionDoc) {
				GMapV2Direction m = new GMapV2Direction();
				// A null document or a duration of 5000 or more draws nothing. The old route was
				// already removed on the tap, so the map is left without a route.
				if (directionDoc != null && m.getDurationValue(directionDoc) < MAX_DISTANCE_DISPLAY) {
					ArrayList<LatLng> directionPoints = m.getDirection(directionDoc);
					
					int color = getResources().getColor(R.color.color_primary);
					// The stroke width comes from a string resource, so a non-numeric value there
					// would throw NumberFormatException.
					float polygonWidth = Float.parseFloat(getResources().getString(R.string.polygon_stroke_width));
					PolylineOptions rectLine = new PolylineOptions().width(polygonWidth).color(color);
					
					if (directionPoints != null) {
						for (int i = 0; i < directionPoints.size(); i++) {
							rectLine.add(directionPoints.get(i));
						}
						if (polyline != null) polyline.remove();
						polyline = getMapControl().map.addPolyline(rectLine);
					}
				}
			}
			
			@Override
			public void onLoaderReset(@NonNull Loader<Document> loader) {
			}
		};
		
		distanceReceiver = new LoaderManager.LoaderCallbacks<String>() {
			@NonNull
			@Override
			public Loader<String> onCreateLoader(int id, @Nullable Bundle args) {
				LatLng userLocation = args.getParcelable("de.fenvonia.callabike.background.DistanceLoader.userLocation");
				LatLng destination = args.getParcelable("de.fenvonia.callabike.background.DistanceLoader.destination");
				return new DistanceLoader(getActivity(), userLocation, destination);
			}
			
			@Override
			public void onLoadFinished(@NonNull Loader<String> loader, String distance) {
				// A null result leaves the distance text as onMarkerClickAction cleared it. The
				// leading newline puts the distance on its own line.
				if (distance != null) {
					cabBottomSheet.setStationDistanceTV("\n" + distance);
				}
			}
			
			@Override
			public void onLoaderReset(@NonNull Loader<String> loader) {
			}
		};
		
		// Passing null means the backdrop map never restores saved camera or marker state;
		// setupBackdropMap redraws it on each tap.
		backdropMapView.onCreate(null);
		initBackdropMap();
		cabBottomSheet = new CabBottomSheet((CABCoreMain) getActivity(),
				bottomSheetLayout,
				stationDetailsFab,
				myLocationFab,
				getProgressBar()
		);
		
		// Unfortunately, we must do this, because dimensions of views are only known after
		// onCreateView returns
		coordinatorLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
			                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
				
				updateFABAnchoring();
				// Removing the listener makes this a one-shot after the first layout. Later size
				// changes are handled by onConfigurationChanged, which calls updateFABAnchoring
				// again.
				coordinatorLayout.removeOnLayoutChangeListener(this);
			}
		});
		
		return rootView;
	}
	
	@Override
	protected void onPermissionDialogClosed() {
		permissionsClosed = true;
	}
	
	@Override
	protected void initViews(View rootView) {
		super.initViews(rootView);
		stationDetailsFab = rootView.findViewById(R.id.station_details_fab);
		bottomSheetLayout = rootView.findViewById(R.id.bottom_sheet_layout);
		backdropMapView = rootView.findViewById(R.id.backdrop_map);
		fabAnchor = rootView.findViewById(R.id.location_anchor_layout);
		coordinatorLayout = rootView.findViewById(R.id.coord_main_search);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		backdropMapView.onStart();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		backdropMapView.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		backdropMapView.onLowMemory();
	}
	
	@Override
	public void onResume() {
		backdropMapView.onResume();
		// The announcement is tried first. The promotion dialog appears only when showIfNotShown
		// returns false.
		if (permissionsClosed
				&& !ParticulateAnnouncement.Singleton
				.showIfNotShown(getChildFragmentManager(), getContext())) {
			showPromotionDialog();
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		backdropMapView.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		backdropMapView.onStop();
	}
	
	@Override
	public void setupMap() {
		super.setupMap();
		mapControl.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				
				// Returning true consumes the click, so Google Maps skips its default camera move
				// and info window.
				return onMarkerClickAction(marker);
			}
		});
		mapControl.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// A tap on empty map hides the station sheet.
				cabBottomSheet.sheetBehavior.setState(AnchorSheetBehavior.STATE_HIDDEN);
			}
		});
	}
	
	/**
	 * Route and distance text are cleared before the lookup so data from the previous station
	 * never shows while the loaders run. A marker with no RentLocation in the object map is
	 * consumed without opening the sheet.
	 */
	private boolean onMarkerClickAction(Marker marker) {
		if (polyline != null) polyline.remove();
		cabBottomSheet.clearStationDistanceTV();
		RentLocation rentLocation = (RentLocation) getObjectMap().get(marker.getId());
		if (rentLocation == null) {
			return true;
		}

		// Only a hidden sheet is raised to collapsed. An anchored or expanded sheet keeps its
		// state and just gets the new content.
		if (cabBottomSheet.sheetBehavior.getState() == AnchorSheetBehavior.STATE_HIDDEN) {
			cabBottomSheet.sheetBehavior.setState(AnchorSheetBehavior.STATE_COLLAPSED);
		}
		
		LatLng stationPosition = new LatLng(rentLocation.posLat, rentLocation.posLong);
		cabBottomSheet.setSelectedLocation(stationPosition);
		
		Bundle distanceArgs = new Bundle();
		distanceArgs.putParcelable("de.fenvonia.callabike.background.DistanceLoader.userLocation", getCoreApplication().getCurrentUserPosition());
		distanceArgs.putParcelable("de.fenvonia.callabike.background.DistanceLoader.destination", stationPosition);
		// restartLoader drops any load still running under this id, so a quick second tap replaces
		// the first request. forceLoad starts the new load at once.
		getActivity().getSupportLoaderManager().restartLoader(DISTANCE_LOADER_ID, distanceArgs, distanceReceiver).forceLoad();
		
		cabBottomSheet.setHeaderTitle(rentLocation.getFormattedAddress());
		
		FreeBikesAdapter.OnItemClicked itemClicked = new FreeBikesAdapter.OnItemClicked() {
			@Override
			public void clickItem(Bike bike) {
				RentBikeConfirmDialog rentBikeConfirmDialog = RentBikeConfirmDialog.Singleton.newInstance(bike);
				rentBikeConfirmDialog.setTitle(bike.getBikeTitle(getResources()));
				getChildFragmentManager().beginTransaction()
						.add(rentBikeConfirmDialog, "Rent_Dialog")
						.commitAllowingStateLoss();
			}
		};
		
		cabBottomSheet.setFreeBikesList(rentLocation.getFreeBikes(), itemClicked);
		
		// A separate bundle with the same two positions feeds the direction loader.
		Bundle args = new Bundle();
		args.putParcelable("de.fenvonia.callabike.background.DistanceLoader.userLocation", getCoreApplication().getCurrentUserPosition());
		args.putParcelable("de.fenvonia.callabike.background.DistanceLoader.destination", stationPosition);
		getActivity().getSupportLoaderManager().restartLoader(DIRECTION_LOADER_ID, args, directionReceiver).forceLoad();
		
		String stationText;
		int freeBikesSize;
		// With exactly one free bike the text is a newline, the free_bike label and that bike's
		// brand and number. The station_bike_free_return text is put in front only for a virtual
		// station. Any other count, 0 included, gives that text, a newline, the count and a label,
		// e.g. "\n3 " between them for three bikes.
		if ((freeBikesSize = rentLocation.getFreeBikes().size()) == 1) {
			Bike bike = rentLocation.getFreeBikes().get(0);
			stationText = "\n" +
					getResources().getString(R.string.free_bike) +
					" " + String.format(
					getResources().getString(R.string.station_view_number),
					bike.getMarkeName(getResources()),
					bike.getBikeNumber()
			);
			if (rentLocation.isVirtualStation()) {
				stationText = getResources().getString(R.string.station_bike_free_return) + stationText;
			}
		} else {
			stationText = getResources().getString(R.string.station_bike_free_return) + "\n"
					+ freeBikesSize + " "
					+ getResources().getString(R.string.station_view_free_bikes);
		}
		
		cabBottomSheet.setFreeBikesTV(stationText);
		
		// Done last. It is skipped silently if the backdrop map is not ready yet.
		setupBackdropMap(marker, rentLocation);
		
		return true;
	}
	
	@Override
	protected void onActionBackPressed(String search) {
		super.onActionBackPressed(search);
		cabBottomSheet.onBackPressed(getActivity());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CoordinatorLayout.LayoutParams params =
				(CoordinatorLayout.LayoutParams) backdropMapView.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(R.dimen.backdrop_map_height);
		BackdropBottomSheetBehavior behavior =
				(BackdropBottomSheetBehavior) params.getBehavior();
		behavior.setPeekHeight(
				getResources().getDimensionPixelSize(R.dimen.backdrop_map_peek_height)
		);
		backdropMapView.setLayoutParams(params);
		
		cabBottomSheet.setUpFabSlide();
		
		cabBottomSheet.sheetBehavior.setAnchorPoint(
				getResources().getDimensionPixelSize(R.dimen.bottom_sheet_anchor_point));
		
		// Children receive the new configuration before the FAB gap is measured again.
		coordinatorLayout.dispatchConfigurationChanged(newConfig);
		updateFABAnchoring();
		
	}
	
	private void initBackdropMap() {
		backdropMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				backdropMap = map;
				backdropMap.getUiSettings().setMyLocationButtonEnabled(false);
				backdropMap.getUiSettings().setAllGesturesEnabled(false);
			}
		});
	}
	
	private void setupBackdropMap(Marker marker, RentLocation rentLocation) {
		// The backdrop map is cleared after the camera starts moving, so only the current
		// station's marker stays. Its icon comes from RentMarkerFactory for this location, and the
		// map type is set to hybrid on every tap.
		if (backdropMap == null) return;
		CameraUpdate backdropCameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), BACKDROP_MAP_ZOOM);
		backdropMap.animateCamera(backdropCameraUpdate);
		backdropMap.clear();
		
		RentMarkerFactory markerFactory = new RentMarkerFactory();
		int iconResource = markerFactory.getIconResource(rentLocation);
		
		MarkerOptions markerOptions = new MarkerOptions()
				.position(marker.getPosition())
				.icon(BitmapDescriptorFactory.fromResource(iconResource));
		backdropMap.addMarker(markerOptions);
		
		backdropMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	}
	
	private void updateFABAnchoring() {
		// This is the gap between the bottom of myLocationFab and the top of stationDetailsFab
		// (a FAB's padding frames its icon). For example, y=100 with height 56 against y=140 gives
		// 16, so the anchor grows by 16 px. A negative gap shrinks it.
		int distance = (int) ((myLocationFab.getY() + myLocationFab.getHeight())
				- (stationDetailsFab.getY()));
		// Only adjust when the bottom of myLocationFab is not aligned with stationDetailsFab
		if (distance != 0) {
			// increase height of anchor view by the distance between the FABs
			CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fabAnchor.getLayoutParams();
			// Uses the current height plus the gap, so once the FABs line up a second call
			// measures 0 and changes nothing.
			params.height = fabAnchor.getHeight() + distance;
			fabAnchor.setLayoutParams(params);
		}
	}
	
	/**
	 * Inner width: e.g. a 100 px view with 8 px padding on each side gives 84.
	 */
	private int getWidthWithoutPadding(View v) {
		return v.getWidth() - (v.getPaddingLeft() + v.getPaddingRight());
	}
	
	/**
	 * Inner height, computed the same way from top and bottom padding.
	 */
	private int getHeightWithoutPadding(View v) {
		return v.getHeight() - (v.getPaddingTop() + v.getPaddingBottom());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Whatever sheet state was saved, the sheet starts hidden after a restore; a marker must
		// be tapped again to fill it.
		cabBottomSheet.sheetBehavior.setState(AnchorSheetBehavior.STATE_HIDDEN);
	}
	
	
}

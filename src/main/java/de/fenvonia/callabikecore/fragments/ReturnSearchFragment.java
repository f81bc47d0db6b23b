/*
 * Lets the user pick a return location for a rented bike on a map and then submit the return.
 * setupMap issues a location query for the camera centre and re-queries when the user pans far
 * enough; each query's answer arrives as a local broadcast whose action is the request id, and
 * processStationResults turns it into markers. Tapping a marker's info window selects a
 * ReturnLocation and leads either to a GPS help dialog or to confirmation-code entry, which sends
 * the return request. Every dialog's OK or other button, except the confirm-outside one, ends by
 * opening account info and finishing the activity.
 */
package de.fenvonia.callabikecore.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.seltetec.core.debug.TraceLog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.CABBaseActivity;
import de.fenvonia.callabikecore.dialogs.ConfirmationCodeDialog;
import de.fenvonia.callabikecore.dialogs.ICodeEntry;
import de.fenvonia.callabikecore.dialogs.ISimpleDialog;
import de.fenvonia.callabikecore.dialogs.SimpleMessageDialog;
import de.fenvonia.callabikecore.map.ReturnMarkerFactory;
import de.fenvonia.callabikelib.data.CustomerInfo;
import de.fenvonia.callabikelib.data.ReturnBikeInfo;
import de.fenvonia.callabikelib.data.ReturnLocation;
import de.fenvonia.callabikelib.lib.CABObject;
import de.fenvonia.callabikelib.lib.CABService;
import de.fenvonia.callabikelib.lib.CABServiceHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;

public class ReturnSearchFragment extends AbstractSearchFragment implements ISimpleDialog,ICodeEntry{

    /**
     * Receiver for the current location search; it stays registered until
     * createSearchStationReceiver replaces it.
     */
    private BroadcastReceiver resultReceiver;
    /**
     * Receiver for a pending return request; it unregisters itself and becomes null on its first
     * broadcast.
     */
    private BroadcastReceiver returnReceiver;

    /**
     * Location chosen in the info window, read by codeEntered for its uid, so it must be set
     * before a code is entered.
     */
    private ReturnLocation returnLocation;

    private String bikeNr;
    private int bikeVersion;
	
	/**
	 * Reference point for the large-jump check in the camera listener; moving it never triggers a
	 * query.
	 */
	private LatLng currentCenterMap;
	/**
	 * Centre of the last location query; pans are measured from here.
	 */
	private LatLng currentBikeCenter;
	
	/**
	 * True while results from a pan-triggered query are pending, making createStationMarkers skip
	 * duplicates.
	 */
	private Boolean pannedMapView = false;
	
	/**
	 * Last confirmation code entered, exposed through getCouponCode.
	 */
	public String couponCode = "";
	    
	/**
	 * Request ids passed to SimpleMessageDialog and returned through clickedOK, which branches on
	 * them.
	 */
	public static final int DIALOG_RETURN_INFO = 3;
	public static final int DIALOG_CONFIRM_OUTSIDE = 4;
	public static final int DIALOG_RETURN_GPS = 6;

	/**
	 * Must be called before a return starts: bikeNr feeds the dialogs and request, and the version
	 * picks the return path in returnBike.
	 */
	public void setBikeNrVersion(String bikeNr, int version){
		this.bikeNr = bikeNr;
		this.bikeVersion = version;
	}
	
	@Override
	protected int layoutId() {
		return R.layout.fragment_return_search;
	}

	@Override
	protected int titleId() {
		return R.string.action_return;
	}
	
	/**
	 * Without a map there is nothing to search on, so only searchPending is set and
	 * startPendingSearch is not called.
	 */
	public void startSearch(Address searchAddress) {
		this.searchAddress = searchAddress;
		if(mapControl!=null){
			TraceLog.Log("search", "start search now");
			startPendingSearch();
		}else{
			TraceLog.Log("search", "set search pending");
			searchPending = true;
		}
	}

	@Override
	protected GoogleMap.InfoWindowAdapter infoWindowAdapter() {
		return getCABApplication().infoReturnWindowAdapter(objectMap);
	}

	@Override
	protected GoogleMap.OnInfoWindowClickListener infoWindowClickListener() {
		return new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker selectedMarker) {
				// objectMap is keyed by marker id, so the clicked marker maps straight back to the
				// location it was created for.
				returnLocation = (ReturnLocation)objectMap.get(selectedMarker.getId());
				if(returnLocation!=null){
					returnBike();
				}
				
			}
		};
	}

	@Override
	public void setupMap() {
		TraceLog.Log("search", "set up map");
		// Both centres start at the initial camera target, and a first query runs immediately.
		currentCenterMap = mapControl.map.getCameraPosition().target;
		currentBikeCenter = currentCenterMap;
		startSearchQuery(currentBikeCenter);
		hideBusinessArea();
		checkForBusinessZone();
		mapControl.map.getUiSettings().setZoomControlsEnabled(false);
		// A camera move 20000 units from currentCenterMap only recentres that point; a move of 150
		// from currentBikeCenter at zoom 14 marks a pan and queries again; at zoom 11 or below, or
		// within 100, nothing is queried.
		mapControl.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			// Starts at 0, so the first camera change always records the real zoom.
			private float zoomLevel = 0;	
			
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				TraceLog.Log("search", "zoom "+zoomLevel+" camera "+cameraPosition.zoom);
				if(cameraPosition.zoom!=zoomLevel){
					zoomLevel = cameraPosition.zoom;
				}
				checkForBusinessZone();
				if(mapControl.distance(currentCenterMap, mapControl.map.getCameraPosition().target)>10000){					
					currentCenterMap = mapControl.map.getCameraPosition().target;
				}else if(mapControl.distance(currentBikeCenter, mapControl.map.getCameraPosition().target)>100 && zoomLevel>11){
					pannedMapView = true;
					currentBikeCenter = mapControl.map.getCameraPosition().target;
					startSearchQuery(currentBikeCenter);
				}
			}
		});
		
		mapControl.setMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				TraceLog.Log("search", "clicked something");
				// Returning false keeps the map's default click behaviour, which opens the info
				// window.
				return false;
			}
		});
		
		mapControl.setInfoClickListener(infoWindowClickListener());
		mapControl.setInfoWindowAdapter(infoWindowAdapter());
		
	}
	
	protected void enterConfirmationCode() {
		ConfirmationCodeDialog nrEntryDialog = ConfirmationCodeDialog.newInstance(bikeNr);
		nrEntryDialog.show(getChildFragmentManager(), "CONFIRMCODEDIALOG");
	}
	
	@Override
	public void codeEntered(String confirmationCode) {
	    this.couponCode = confirmationCode;

	    long requestId = CABServiceHelper.current().returnBike(bikeNr, confirmationCode, returnLocation.getUid());
	    createReturnReceiver(requestId, bikeNr);
	}
	    
	@Override
	public String getCouponCode() {
	    return couponCode;
	}
	
	@Override
	public void clickedOK(int requestId) {
		switch (requestId) {
		case DIALOG_CONFIRM_OUTSIDE:
			enterConfirmationCode();
			break;
        case DIALOG_RETURN_INFO:
        	CustomerInfo.resetCurrent();
			((CABBaseActivity) getActivity()).showAccountInfo();
            getActivity().finish();
            break;
		default:
			((CABBaseActivity) getActivity()).showAccountInfo();
			getActivity().finish();
			break;
		}
		
	}

	@Override
	public void clickedOther(int requestId) {
		((CABBaseActivity) getActivity()).showAccountInfo();
		getActivity().finish();
	}
	
	protected void showReturnInfo(ReturnBikeInfo returnBikeInfo) {
		String infoFormat = (String) getResources().getText(R.string.return_bike_info);
		// The duration is passed to DateUtils.formatElapsedTime as seconds, so 3725 becomes
		// "1:02:05".
		String returnInfo = String.format(infoFormat, returnBikeInfo.getReturnTime(),
				DateUtils.formatElapsedTime(returnBikeInfo.getDuration()), returnBikeInfo
						.getPrice().toString());

		SimpleMessageDialog returnDialog = SimpleMessageDialog.newInstance(DIALOG_RETURN_INFO,
				String.format(getString(R.string.returned_bike_label), bikeNr), null,
				returnInfo, getString(R.string.ok_label));
		returnDialog.show(getChildFragmentManager(), "RETURNINFODIALOG");
	}
	
	private void returnGPSBike() {
		String gpsReturnInfo =  getString(R.string.return_gps);

		SimpleMessageDialog returnDialog = SimpleMessageDialog.newInstance(DIALOG_RETURN_GPS,
				getString(R.string.return_help_title), null,
				gpsReturnInfo, getString(R.string.ok_label));
		returnDialog.show(getChildFragmentManager(), "RETURNGPSBIKE");
	}
	
	private void returnBike() {
		// For bikeVersion 3 or 5 only the GPS help dialog appears, whose OK ends in the default
		// branch of clickedOK with no return request; any other version asks for a code.
		if(bikeVersion == 3 || bikeVersion == 5){
			returnGPSBike();
		}else{
			enterConfirmationCode();
		}
	}

	@Override
	protected void removeStationMarkers() {
		hideMarkers(ReturnLocation.class);
	}

	@Override
	protected void createStationMarkers() {
		ReturnMarkerFactory markerFactory = getCABApplication().returnMarkerFactory();
		Boolean update = false;
		for (CABObject cabObject : locations) {
			ReturnLocation returnLocation = (ReturnLocation)cabObject;
			Marker marker;
			Boolean existingMarker = false;
			// After a pan, a location is skipped if objectMap already holds one with equal
			// description, address and max slots, so overlapping queries add no second marker.
			if(pannedMapView){
				Set<String> markerSet = objectMap.keySet();
				Iterator<String> iterator = markerSet.iterator();
				while(iterator.hasNext()){
					String markerId = iterator.next();
					ReturnLocation markerLocation = ((ReturnLocation)objectMap.get(markerId));
					if(returnLocation.getDescription().equals(markerLocation.getDescription()) && returnLocation.getAddress().equals(markerLocation.getAddress()) && returnLocation.getMaxSlots() == markerLocation.getMaxSlots()){
						Log.d("createStationMarkers", returnLocation.getDescription()+" = "+markerLocation.getDescription());
						existingMarker = true;
						break;
					}
				}
			}else{
				// Outside a pan every location gets a new marker.
				marker = markerFactory.addMarker(returnLocation, mapControl);
				markerMap.put(marker.getId(), marker);
				objectMap.put(marker.getId(), returnLocation);
			}
			if(!existingMarker && pannedMapView){
				marker = markerFactory.addMarker(returnLocation, mapControl);
				markerMap.put(marker.getId(), marker);
				objectMap.put(marker.getId(), returnLocation);
			}
		}
	}

	@Override
	protected void processStationResults(byte[] raw){
		// Markers are removed before parsing; on a null response or SoapFault the previous
		// locations are shown again.
		removeStationMarkers();
		// A SoapFault is only printed, leaving response null so the error path below handles it.
		SoapObject response = null;
		try {
			response = SoapObject.parseResponse(raw);
		} catch (SoapFault e) {
			e.printStackTrace();
		}
		if(response==null){
			pannedMapView = false;
			if(locations!=null){
				addStationMarkers();
			}
			handleErrorCases(CABService.REQUEST_ERROR, null, -1);
			return;
		}

		int propertyCount = response.getPropertyCount();
		// The list is rebuilt from scratch with one ReturnLocation per response property; a
		// response with no properties leaves it empty and adds no markers.
		locations = new ArrayList<CABObject>(propertyCount);
		for (int i = 0; i < propertyCount; i++) {
			SoapObject locItem = (SoapObject)response.getProperty(i);
			ReturnLocation returnLocation = new ReturnLocation(locItem);
			locations.add(returnLocation);
		}
		addStationMarkers();
		// Cleared only after markers are added, so createStationMarkers sees the pan flag.
		pannedMapView = false;
	}

	private void createReturnReceiver(long requestId, String bikeNr){
		// register for receiving result
		if (returnReceiver != null) {
		    hideProgress(returnReceiver);
		    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(returnReceiver);
		}

		returnReceiver = getReturnReceiver(requestId);
		showProgress(returnReceiver);

		// The broadcast action is the request id as text, e.g. 42 becomes "42", so only that
		// request's answer reaches this receiver.
		IntentFilter filter = new IntentFilter(String.valueOf(requestId));
		TraceLog.Log("cab", "registered " + requestId);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(returnReceiver, filter);
	}

	private BroadcastReceiver getReturnReceiver(final long requestId) {

	    BroadcastReceiver receiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	           	// Unregistering first makes the receiver one-shot.
	           	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(returnReceiver);
	           	returnReceiver = null;
	           	hideProgress(this);
	            int resultCode = intent.getIntExtra("RESULT_CODE", -1);
	            TraceLog.Log("cab", "station result code " + resultCode);
	            switch (resultCode) {
	                case 0: // success
	                    long resultId = intent.getLongExtra("REQUEST_ID", -1);
	                    TraceLog.Log("hal", "request id " + resultId);
	                    // Uses the captured requestId, not the one in the intent, to fetch the
	                    // stored result.
	                    byte[] raw = CABServiceHelper.current().retrieveResult(requestId);
	                    SoapObject response;
	        			try {
	        				response = SoapObject.parseResponse(raw);
	        			} catch (SoapFault e) {
	        				e.printStackTrace();
	        				// Error dialog id -1 ends in the default branch of clickedOK.
	        				SimpleMessageDialog errorDialog = SimpleMessageDialog.newInstance(-1,
	        						getString(R.string.action_return), null,
	        						e.getMessage(), getString(R.string.ok_label));
	        				errorDialog.show(getChildFragmentManager(), "RETURNERRORDIALOG");
	        				break;
	        			}
	        			// On success the info dialog uses DIALOG_RETURN_INFO, whose OK resets the
	        			// customer info before leaving.
	        			ReturnBikeInfo returnBikeInfo = new ReturnBikeInfo(response);
	        			showReturnInfo(returnBikeInfo);
	        			
	                    break;
	                default:
	                    handleErrorCases(resultCode, intent, -1);
	            }
	        }
	    };

	    return receiver;
	}

	protected void createSearchStationReceiver( long requestId) {
		// register for receiving result
		if (resultReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
		}

		resultReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// Unlike the return receiver, this one stays registered after handling a result.
				hideProgress(this);

				int resultCode = intent.getIntExtra("RESULT_CODE", -1);
				TraceLog.Log("cab", "station result code " + resultCode);
				// Skips processing when the application reference is null.
				if(getCABApplication()!=null){
					switch (resultCode) {
					case 0: // success
						long requestId = intent.getLongExtra("REQUEST_ID", -1);
						TraceLog.Log("hal", "request id " + requestId);
						byte[] raw = CABServiceHelper.current().retrieveResult(requestId);
						processStationResults(raw);
						break;
					default:
						handleErrorCases(resultCode, intent, -1);
					}
				}

			}
		};

		IntentFilter filter = new IntentFilter(String.valueOf(requestId));
		TraceLog.Log("cab", "registered " + requestId);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, filter);

	}
}

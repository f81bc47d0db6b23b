/*
 * Application subclass holding state that activities share: a static context set in onCreate, the
 * user's map position, flags for login, play services and switching to bookings, and one lazily
 * created LocationFixProvider. initialSetup, called with a CoreStartupTask, initialises the remote
 * and service helpers, then asks for customer info if none is current. The answer arrives as a
 * local broadcast whose action is the request id; it is parsed into CustomerInfo, made current and
 * serialized to the cache directory, from which readCustomerInfoFromFile can restore it. It also
 * builds map info-window adapters, marker factories, a version string and a directions intent.
 */
package de.fenvonia.callabikecore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.seltetec.core.CoreApplication;
import com.seltetec.core.CoreStartupTask;
import com.seltetec.core.debug.TraceLog;
import com.seltetec.core.location.GeocodingServiceHelper;
import com.seltetec.core.location.LocationFixProvider;
import com.seltetec.core.ui.ISetupMonitor;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.map.CABInfoRentWindowAdapter;
import de.fenvonia.callabikecore.map.CABInfoReturnWindowAdapter;
import de.fenvonia.callabikecore.map.RentMarkerFactory;
import de.fenvonia.callabikecore.map.ReturnMarkerFactory;
import de.fenvonia.callabikecore.remote.RemoteController;
import de.fenvonia.callabikelib.data.CustomerInfo;
import de.fenvonia.callabikelib.lib.CABObject;
import de.fenvonia.callabikelib.lib.CABServiceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;

import org.fenvonia.ksoap2.SoapFault;

public class CABCoreApplication extends CoreApplication {

	/*
	 * Google Analytics Var
	 */

	// Categories
	public static final String GA_BOOKING_CATEGORY = "booking";
	public static final String GA_DEEPLINK_CATEGORY = "DeepLink";

	// Actions;
	public static final String GA_ACTION_CREATED = "created";

	// Labels in Booking category
	public static final String GA_CUSTOMER_ACCOUNT = "account";
	public static final String GA_NEW_CUSTOMER="register";
	public static final String GA_REPORT_PROBLEM = "report-problem";
	public static final String GA_CURRENT_BOOKING = "booking-list-current";
	public static final String GA_PAST_BOOKING = "booking-list-old";
	public static final String GA_RETURN_INFO = "booking-return-info";


	// Screens in Booking category
	public static final String GA_INFO_SCREEN = "infos";
	public static final String GA_MAP_SCREEN = "map";
	public static final String GA_RENT_BY_NR_SCREEN = "rent-nr";
	public static final String GA_SETTINGS_SCREEN = "settings";
	public static final String GA_LOGIN_SCREEN="login";
	public static final String GA_FORGOT_PWD = "login-forgot";
	public static final String GA_STATION_VIEW_SMALL = "station-small"; //screen station view with small map view
	public static final String GA_STATION_VIEW_BIG = "station-big"; //screen station view with map maximised 


	public static final String GA_LABEL_STATION_LIST_RENT= "From station list: station"; //Station as value for bookings made from station list
	public static final String GA_LABEL_DIRECT_RENT = "Direct Rent by number: by-number"; //By-Number as value for bookings made from rent by number screen


	/**
	 * The flag is kept on the application so it outlives any single activity; this class only
	 * stores it and hands it back through isSwitchToBookings.
	 */
	public void setSwitchToBookings(boolean switchToBookings) {
		this.switchToBookings = switchToBookings;
	}

	public boolean isSwitchToBookings() {
		return switchToBookings;
	}


	/**
	 * Static copy of the application instance, assigned in onCreate; getAppContext returns null
	 * until then.
	 */
	private static Context context;


	/**
	 * Returns false only when the ga_release_key string resource is empty, and logs the key's
	 * value on every call.
	 */
	public boolean isAnalyticsSet(){
	
		Log.i("GA_RELEASE", "keyy"+this.getApplicationContext().getResources().getString(R.string.ga_release_key) +" !!!");
		
		if(this.getApplicationContext().getResources().getString(R.string.ga_release_key).isEmpty()){
			return false;
			
		}
		return true;
	}

	/**
	 * Reads the flag stored under GA_ENABLED_KEY from the preferences file named by pref_filename,
	 * defaulting to true when nothing was stored, and assigns that preferences object to the
	 * settings field as a side effect.
	 */
	public boolean getGaSettings() {
		
		settings = getSharedPreferences(getString(R.string.pref_filename), MODE_PRIVATE);
		 boolean isEnabled=  settings.getBoolean(GA_ENABLED_KEY, true);
		return  isEnabled;
	}
	private String GA_ENABLED_KEY = "GA_SETTINGS_KEY";
	
	/**
	 * Null until a caller sets it through setCurrentUserPosition.
	 */
	private LatLng currentUserPosition;

	/**
	 * Created on the first call to getLocationFixProvider, so every caller of that method shares
	 * one instance.
	 */
	private LocationFixProvider locationProvider;

	private boolean tryToGetFirstFix = true;

	/**
	 * Set once by showedLogin and never reset in this class.
	 */
	private boolean hasShownLogin = false;

	private boolean playServiceOK = false;

	/**
	 * At most one receiver stays registered through this field, because createCustomerInfoReceiver
	 * unregisters the previous one before replacing it.
	 */
	private BroadcastReceiver customerInfoReceiver;
	
	private SharedPreferences settings;
	
	private boolean switchToBookings =false;

	@Override
	public void onCreate() {
		super.onCreate();
		
		//setup debug after onCreate is called 
		TraceLog.Setup(getApplicationContext());
		

		if (TraceLog.debuggable()) {
		}
		
		// preferences is not declared here; savePassword reloads it if it is still null.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		context = this;
		
		// The GAExceptionHandler constructor registers the instance as the default handler, so
		// that registration keeps it alive and no field is needed.
		initUncaughtExceptionHandler();
		
	}


	private void initUncaughtExceptionHandler() {
		new GAExceptionHandler();
	}

	public static Context getAppContext() {
		return CABCoreApplication.context;
	}

	/**
	 * Falls back to "?" for both parts if the package lookup fails. For versionName 2.1 and
	 * versionCode 15 this gives "<app_name> Version 2.1-15", and in debug builds "<app_name>
	 * Version 2.1 (DEBUG)-15".
	 */
	public String versionInfoString() {

		String versionNumber = "?";
		String versionName = "?";
		try {
			versionNumber = "" +
					getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionName =
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {

		}

		// The suffix is appended even when the lookup failed, giving for example "? (DEBUG)" as
		// the name part.
		if (TraceLog.debuggable()) {
			versionName += " (DEBUG)";
		}

		return getString(R.string.app_name) + " Version " + versionName + "-" +    versionNumber  ;
	}

	public void setCurrentUserPosition(LatLng pos) {
		currentUserPosition = pos;
	}

	public LatLng getCurrentUserPosition() {
		return currentUserPosition;
	}

	public boolean isPlayServiceOK() {
		return playServiceOK;
	}

	public void setPlayServiceOK(boolean playServiceOK) {
		this.playServiceOK = playServiceOK;
	}

	/**
	 * Stores only when both coordinates exceed 0.001 in magnitude: (52.5, 13.4) is stored, while
	 * (0.0, 13.4) and (52.5, 0.0005) are ignored.
	 */
	public void storeLastUserLocation(LatLng currentPosition, float zoomLevel) {

		if (currentPosition != null
				&& Math.abs(currentPosition.latitude) > 0.001
				&& Math.abs(currentPosition.longitude) > 0.001) {
			getLocationFixProvider().storeUserLocation(currentPosition.latitude, currentPosition.longitude, zoomLevel);
		}

	}

	/**
	 * Index 0 is latitude and 1 is longitude. A position is dropped only when both are near zero,
	 * so (0.0005, 13.4) is still returned, unlike in storeLastUserLocation.
	 */
	public LatLng getLastUserLocation() {

		double[] lastUserLocationData = getLocationFixProvider().getLastUserLocation();

		if ( lastUserLocationData== null) {
			return null;
		}

		if (Math.abs(lastUserLocationData[0]) < 0.001
				&& (Math.abs(lastUserLocationData[1]) < 0.001)) {
			return null;
		}

		return new LatLng(lastUserLocationData[0], lastUserLocationData[1]);
	}

	public LocationFixProvider getLocationFixProvider() {
		if (locationProvider == null) {
			locationProvider = new LocationFixProvider(this);
		}

		return locationProvider;
	}

	public boolean hasShownLogin() {
		return hasShownLogin;
	}

	public void showedLogin() {
		hasShownLogin = true;
	}

	/**
	 * Requests customer info only when no CustomerInfo is current; the returned request id becomes
	 * the broadcast action that the receiver listens for.
	 */
	private void updateCustomerInfo() {
		CustomerInfo customerInfo = CustomerInfo.getCurrent();

		if (customerInfo == null) {
			long currentId = CABServiceHelper.current().getCustomerInfo();
			createCustomerInfoReceiver(currentId);
		}

	}

	/**
	 * Order matters: CABServiceHelper must be made current before updateCustomerInfo calls
	 * CABServiceHelper.current().
	 */
	protected void initialSetup(CoreStartupTask startupTask,
			ISetupMonitor setupMonitor) throws Exception {

		super.initialSetup(startupTask, setupMonitor);

		RemoteController.Init(this);

		SharedPreferences settings = getSharedPreferences(getString(R.string.pref_filename), MODE_PRIVATE);
		CABServiceHelper.EnsureCurrent(settings, this);
		GeocodingServiceHelper.EnsureCurrent(this);
		
		// Called only for its side effect of creating the shared location provider during startup.
		this.getLocationFixProvider();

		updateCustomerInfo();
	}

	public void indicateErrorMessage(String errorMessage) {
		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

	}


	/**
	 * Both adapters receive the caller's map itself, keyed by string, so later changes to that map
	 * are visible to them.
	 */
	public GoogleMap.InfoWindowAdapter infoRentWindowAdapter(
			HashMap<String, CABObject> objectMap) {
		return new CABInfoRentWindowAdapter(this, objectMap);
	}

	public GoogleMap.InfoWindowAdapter infoReturnWindowAdapter(
			HashMap<String, CABObject> objectMap) {
		return new CABInfoReturnWindowAdapter(this, objectMap);
	}

	/**
	 * Each call returns a new anonymous subclass that overrides nothing.
	 */
	public RentMarkerFactory rentMarkerFactory() {

		return new RentMarkerFactory() {
		};
	}

	public ReturnMarkerFactory returnMarkerFactory() {

		return new ReturnMarkerFactory() {

		};
	}

	/**
	 * Defaults to true when the user never set pref_save_password.
	 */
	public boolean savePassword() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}

		return preferences.getBoolean(getString(R.string.pref_save_password), true);
	}

	private Uri directionsURI(LatLng src, LatLng dst) {

		Uri.Builder uri = new Uri.Builder();
		uri.fragment(null);
		uri.scheme("http");
		uri.authority("maps.google.com");
		uri.path("maps");
		uri.appendQueryParameter("f", "d");
		uri.appendQueryParameter("hl", "en");

		uri.appendQueryParameter("saddr", Double.toString(src.latitude) + "," +
				Double.toString(src.longitude));

		uri.appendQueryParameter("daddr", Double.toString(dst.latitude) + "," +
				Double.toString(dst.longitude));

		uri.appendQueryParameter("ie", "UTF8");
		uri.appendQueryParameter("om", "0");

		return uri.build();
	}

	public void getDirections(Activity activity, LatLng src, LatLng dst) {

		// ACTION_VIEW on an http URI lets any app that handles the link, or a browser, open it;
		// startActivity throws ActivityNotFoundException when nothing can.
		Intent intent = new Intent(Intent.ACTION_VIEW, directionsURI(src, dst));
		activity.startActivity(intent);
	}

	/**
	 * On a SoapFault the current CustomerInfo stays unchanged and nothing is written to the cache
	 * file.
	 */
	protected void processCustomerInfoResult(byte[] resultRaw, long requestId) {

		try {

			CustomerInfo customerInfo = new CustomerInfo();
			customerInfo.readFromRawResponse(resultRaw);

			CustomerInfo.setCurrent(customerInfo);
			saveCustomerInfoToFile();


		} catch (SoapFault e) {
			e.printStackTrace();
		}
	}


	/**
	 * Overwrites the file "CustomerInfo" in the cache directory with the serialized current
	 * CustomerInfo; I/O errors are only printed.
	 */
	public void saveCustomerInfoToFile(){

		String FileName="CustomerInfo";

		try {
			File file = new File(getApplicationContext().getCacheDir(), FileName);

			FileOutputStream fos = new FileOutputStream(file);
			try {
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(CustomerInfo.getCurrent());

				// Closing the object stream also closes fos; the finally block still closes fos
				// when writeObject throws first.
				os.close();
			} finally {
				fos.close();
			}

			Log.i("CustomerInfo", "CustomerInfo saved!");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Does nothing when the file is absent. Because the file lives in the cache directory, the
	 * system may delete it, and callers must handle having no current CustomerInfo.
	 */
	public void readCustomerInfoFromFile(){
		String FileName="CustomerInfo";
		File file = new File(getApplicationContext().getCacheDir(), FileName);

		try {
			if(file.exists()){
				FileInputStream fis = new FileInputStream(file);
				try {
					ObjectInputStream is = new ObjectInputStream(fis);
					// Replaces the current CustomerInfo only after a full successful read; any
					// caught exception leaves the previous value in place.
					CustomerInfo.setCurrent((CustomerInfo) is.readObject());
					Log.i("read CustomerInfo", "read CustomerInfo");
					is.close();
				} finally {
					fis.close();
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Broadcasts are matched by the request id written as a string action, for example "42".
	 */
	protected void createCustomerInfoReceiver(long requestId) {
		if (customerInfoReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(customerInfoReceiver);

		}
		customerInfoReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// The receiver unregisters itself on its first delivery, so it handles exactly one
				// result for its request.
				LocalBroadcastManager.getInstance(CABCoreApplication.this.getBaseContext())
				.unregisterReceiver(customerInfoReceiver);
				// A missing extra yields -1, and only code 0 leads to fetching and processing the
				// result; every other code is only logged.
				int resultCode = intent.getIntExtra("RESULT_CODE", -1);
				TraceLog.Log("cab", "customer info result code " + resultCode);

				switch (resultCode) {
				case 0:
					TraceLog.Log("cab", "got customer info");
					// The id is read back from the intent and not taken from the enclosing call;
					// the result stored under it is fetched from CABServiceHelper.
					long requestId = intent.getLongExtra("REQUEST_ID", -1);
					byte[] resultRaw = CABServiceHelper.current().retrieveResult(requestId);

					processCustomerInfoResult(resultRaw, requestId);
				}

			}
		};

		IntentFilter filter = new IntentFilter(String.valueOf(requestId));
		LocalBroadcastManager.getInstance(this).registerReceiver(customerInfoReceiver, filter);
	}

}

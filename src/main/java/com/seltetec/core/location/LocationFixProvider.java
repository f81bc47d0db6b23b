/*
 * Obtains a location fix on its own looper thread and hands it either to a listener or out as a
 * local broadcast, and can keep listening when asked to. The constructor starts
 * UserLocationThread, which first tries the best acceptable last-known location from the system.
 * Only when none qualifies does it register one shared listener on every provider and arm a
 * 30-second timeout. A fix counts only if it is non-null, not near 0,0 and at most 20 minutes old,
 * and the accepted fix is kept in a static field read through getLastKnownFix. shutdown quits the
 * thread's looper and removes the listener, and it may run before the thread has created its
 * handler.
 */
package com.seltetec.core.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.seltetec.core.R;
import com.seltetec.core.debug.TraceLog;

import java.util.Calendar;
import java.util.List;

public class LocationFixProvider {

  /**
   * Shared by all instances: each broadcast fix sets it, a timeout clears it, and getLastKnownFix
   * drops it once it no longer qualifies.
   */
  private static Location lastFix;
  /**
   * Action used by both fix and timeout broadcasts; receivers tell them apart by which extra key
   * is present.
   */
  public static String INTENT_LOCATION_FIX;

  public static final String LOCATION_FIX = "location.fix";
  public static final String LOCATION_FIX_TIMEOUT = "location.fix.timeout";

  /**
   * All in milliseconds: a 30 s timeout, a 20 min maximum fix age, and a 2 min gap beyond which
   * one fix counts as clearly newer or older than another.
   */
  private static int FIX_TIME_OUT = 30000;
  private static int FIX_TIME_LIMIT = 20*60000;
  private static int OLDER_THRESHOLD =  2* 60000;

  private List<LocationListener> listeners;
  private LocationListener locationListener;
  private LocationManager locationManager;
  /**
   * When true, the first accepted fix or the timeout ends the session; when false, every
   * acceptable update is delivered until shutdown is called.
   */
  private boolean shutdownAfterFirstFix = true;
  /**
   * Non-null only while UserLocationThread's looper runs; startup and shutdown test it under the
   * instance lock.
   */
  private Handler userLocationThreadHandler = null;
  private LocationFixListener locationFixListener;
  private boolean hasBroadcastFix;
  /**
   * Set when shutdown arrives before the thread has created its handler, so the thread returns
   * without starting listeners.
   */
  private boolean shutdownRequested;

  private Context context = null;

  private LocationFixProvider() {
  }

  public LocationFixProvider(Context context) {
    this.context = context;
    // This field is static, so the most recent instance built sets the action for every
    // instance.
    LocationFixProvider.INTENT_LOCATION_FIX = "intent.location.fix."+context.getPackageName();
    startup();
  }

  public LocationFixProvider(Context context, boolean shutdownAfterFirstFix) {
    this.context = context;
    this.shutdownAfterFirstFix = shutdownAfterFirstFix;
    LocationFixProvider.INTENT_LOCATION_FIX = "intent.location.fix."+context.getPackageName();
    startup();
  }


  private static void FixLog(final String tag, final String text) {
    TraceLog.Log(tag, text);
  }

  /**
   * Rechecks the cached fix on each call, since it ages: a fix stored 21 minutes ago is cleared
   * here and null is returned.
   */
  public static Location getLastKnownFix() {
    if (!isAcceptableLocation(lastFix)){
      lastFix = null;
    }
    return lastFix;
  }

  public double[] getLastUserLocation() {

    SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);

    float zoom = prefs.getFloat(context.getString(R.string.pref_user_location) + "zoom", 0);
    // A missing zoom reads as 0 and anything below 1 becomes 12; missing coordinates read back as
    // 0,0.
    zoom = zoom < 1 ? 12f : zoom;
    // Coordinates are kept as longs of millionths of a degree: 48.1234567 is stored as 48123456 by
    // the truncating cast and read back as 48.123456.
    long latitude = prefs.getLong(context.getString(R.string.pref_user_location) + "lat", 0);
    long longitude = prefs.getLong(context.getString(R.string.pref_user_location) + "long", 0);

    double[] result = {latitude/1000000.0d, longitude/1000000.0d, zoom};

    TraceLog.Log("loc", "fetched position "+result);
    return result;

  }

  public void storeUserLocation(double latitude, double longitude, float zoom) {

    SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);

    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong(context.getString(R.string.pref_user_location)+"lat",  (long)(latitude*1000000));
    editor.putLong(context.getString(R.string.pref_user_location)+"long", (long)(longitude*1000000));
    editor.putFloat(context.getString(R.string.pref_user_location)+"zoom", zoom);
    // apply writes asynchronously, so the caller does not block on disk.
    editor.apply();
    TraceLog.Log("loc", "stored position lat "+latitude+" long "+longitude+" zoom "+zoom);

  }

  /**
   * If the manager is not set yet, this fetches it from the context without starting any
   * listeners.
   */
  public boolean locationServicesEnabled() {
    if (locationManager == null){
      locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
    // Returns true as soon as one provider in the full list is enabled, and false when the list is
    // empty.
    List<String> providers = locationManager.getAllProviders();
    for (String provider: providers){
      if (locationManager.isProviderEnabled(provider)){
        return true;
      }
    }
    return false;
  }

  public boolean didBroadcastFix(){
    return hasBroadcastFix;
  }

  private void broadcastLocationFix(Location location) {
    lastFix = location;
    hasBroadcastFix = true;

    // A registered listener takes the fix directly and no broadcast is sent; otherwise the
    // Location travels as a parcelable extra under LOCATION_FIX.
    if (locationFixListener != null){
      locationFixListener.onLocationFixReceived(lastFix);
    } else {
      Intent intent = new Intent(LocationFixProvider.INTENT_LOCATION_FIX);
      intent.putExtra(LOCATION_FIX, location);
      TraceLog.Log("fix", "broadcast " + LocationFixProvider.INTENT_LOCATION_FIX);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
  }

  private void broadcastLocationTimeOut() {
    // Clearing the static cache makes getLastKnownFix return null after a timeout.
    lastFix = null;

    if (locationFixListener != null){
      locationFixListener.onLocationFixTimedOut();
    } else {
      Intent intent = new Intent(LocationFixProvider.INTENT_LOCATION_FIX);
      intent.putExtra(LocationFixProvider.LOCATION_FIX_TIMEOUT, "");
      TraceLog.Log("fix", "broadcast timeout " + LocationFixProvider.INTENT_LOCATION_FIX);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
  }

  private void startTimeOut() {

    TraceLog.Log("fix", "provider timeout");

    // The Handler binds to the calling thread's looper, here UserLocationThread's. When shutdown
    // quits that looper after a fix, this pending timeout is discarded and never runs.
    new Handler().postDelayed(new Runnable() {
      public void run() {

        broadcastLocationTimeOut();
        if (LocationFixProvider.this.shutdownAfterFirstFix) {
          shutdown();
        }

      }
    }, LocationFixProvider.FIX_TIME_OUT);
  }

  private void startListeners() {
    // Every provider is tried, enabled or not; startListener logs the state but registers
    // regardless.
    List<String> providers = locationManager.getAllProviders();
    for (final String provider : providers) {
      startListener(provider);
    }

  }

  private static boolean isAcceptableLocation(Location loc) {
    if (loc == null) {
      FixLog("gpsfix", "not acceptable: null");
      return false;
    } else if ((Math.abs(loc.getLatitude()) < 0.001) && (Math.abs(loc.getLongitude()) < 0.001)) {
      FixLog("gpsfix", "not acceptable: location 0,0");
      return false;
    }

    // Compares the fix's UTC time with the device clock: with FIX_TIME_LIMIT at 1,200,000 ms, a
    // fix 21 minutes old is rejected.
    if (Calendar.getInstance().getTimeInMillis() - loc.getTime() > FIX_TIME_LIMIT) {
      FixLog("gpsfix", "not acceptable: too old");
      return false;
    }

    return true;
  }

  private void receivedLocation(Location location) {
    FixLog("gpsfix", "new " + printLocationInfo(location));

    // Unacceptable updates are dropped silently, so listening goes on until one qualifies or the
    // timeout fires.
    if (isAcceptableLocation(location)) {
      broadcastLocationFix(location);
      if (LocationFixProvider.this.shutdownAfterFirstFix) {
        shutdown();
      }
    }
  }

  private String printLocationInfo(Location location) {
    if (location == null) {
      return "null location";
    }

    long diff = Calendar.getInstance().getTimeInMillis() - location.getTime();
    return "provider: " + location.getProvider() + ", age: " + ((float) diff) / 1000 +
            ", coordinates: " + location.getLatitude() + "X" + location.getLongitude() +
            ", accuracy: " + location.getAccuracy();
  }

  private Location bestLastKnownLocation() {
    Location current;
    // Empty Criteria with enabledOnly false, so the suggested provider may be disabled; its
    // location is only a first candidate.
    String bestProvider = locationManager.getBestProvider(new Criteria(), false);

    Location bestLocation = null;
    if (bestProvider != null) {
      bestLocation = locationManager.getLastKnownLocation(bestProvider);
      current = bestLocation;
      FixLog("gpsfix", "best? " + printLocationInfo(current));
    }

    // Only this first candidate is screened here; loop candidates are compared by isBetterLocation
    // alone, so startupListeners checks the result again.
    if (!isAcceptableLocation(bestLocation)) {
      bestLocation = null;
    }

    for (final String provider : locationManager.getAllProviders()) {
      if (!locationManager.isProviderEnabled(provider)) {
        continue;
      }

      current = locationManager.getLastKnownLocation(provider);
      FixLog("gpsfix", "last " + printLocationInfo(current));
      if (current != null && isBetterLocation(current, bestLocation)) {
        bestLocation = current;
      }
    }
    return bestLocation;
  }

  protected boolean isBetterLocation(Location location, Location currentBestLocation) {
    if (currentBestLocation == null) {
      // A new location is always better than no location
      return true;
    }

    // Check whether the new location fix is newer or older
    long timeDelta = location.getTime() - currentBestLocation.getTime();
    boolean isSignificantlyNewer = timeDelta > OLDER_THRESHOLD;
    boolean isSignificantlyOlder = timeDelta < -OLDER_THRESHOLD;
    boolean isNewer = timeDelta > 0;

    // If it's been more than two minutes since the current location, use the new location
    if (isSignificantlyNewer) {
      return true;
      // If the new location is more than two minutes older, it must be worse
    } else if (isSignificantlyOlder) {
      return false;
    }

    // Check whether the new location fix is more or less accurate
    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    boolean isLessAccurate = accuracyDelta > 0;
    boolean isMoreAccurate = accuracyDelta < 0;
    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    // Check if the old and new location are from the same provider
    boolean isFromSameProvider = isSameProvider(location.getProvider(),
            currentBestLocation.getProvider());

    // Time outranks accuracy, as the checks above show. Inside the 2-minute window, a fix 60 s
    // newer with accuracy 250 m against 30 m gives accuracyDelta 220: it is less accurate and over
    // 200, so it loses even when both come from the same provider.
    if (isMoreAccurate) {
      return true;
    } else if (isNewer && !isLessAccurate) {
      return true;
    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
      return true;
    }
    return false;
  }

  private boolean isSameProvider(String provider1, String provider2) {
    if (provider1 == null) {
      return provider2 == null;
    }
    return provider1.equals(provider2);
  }

  private LocationListener startListener(final String provider) {


    // The enabled check only logs; updates are requested either way.
    if (!locationManager.isProviderEnabled(provider)) {
      FixLog("gpsfix", "Provider Disabled " + provider);
    } else {
      FixLog("gpsfix", "Provider Enabled " + provider);
    }

    // One listener object is shared across all providers, so a single removeUpdates in
    // shutdownListeners detaches every registration.
    if (locationListener == null) {
      locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
          receivedLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
      };
    }

    // Zero minimum time and distance ask for every update. Without a Looper argument, callbacks go
    // to the calling thread's looper, so this must run on UserLocationThread after Looper.prepare.
    locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
    return locationListener;
  }

  private void startupListeners() {

    TraceLog.Log("fix", "provider starting");
    // The manager is fetched again here even if locationServicesEnabled already set it.
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    Location lastKnownLocation = bestLastKnownLocation();
    if (isAcceptableLocation(lastKnownLocation)) {

      FixLog("accepted first fix", printLocationInfo(lastKnownLocation));

      // With a registered listener the fix goes straight to it, so lastFix and hasBroadcastFix
      // stay unchanged on this path.
      if (locationFixListener != null){
        locationFixListener.onLocationFixReceived(lastKnownLocation);
      } else {
        broadcastLocationFix(lastKnownLocation);
      }
      if (LocationFixProvider.this.shutdownAfterFirstFix) {
        shutdown();
      }
    } else {
      // No usable cached fix: listen on all providers and arm the timeout, both bound to this
      // thread's looper.
      startListeners();
      startTimeOut();
    }
  }

  private void shutdownListeners(){
    TraceLog.Log("fix", "provider shutting down");
    if (locationListener != null) {
      locationManager.removeUpdates(locationListener);
    }
    listeners = null;
    locationFixListener = null;
  }

  /**
   * Starts a thread only when none holds a handler; shutdownRequested is reset so that an earlier
   * shutdown does not stop the new thread.
   */
  public synchronized void startup() {
    if (userLocationThreadHandler == null){
      shutdownRequested = false;
      new UserLocationThread().start();
    }
  }

  public void shutdown(){
    synchronized (this) {
      // Quitting the looper makes Looper.loop in run return, and run then removes the listener on
      // that thread as well.
      if (userLocationThreadHandler != null){
        userLocationThreadHandler.getLooper().quit();
      } else {
        // The thread has not created its handler yet, so this flag makes it return before starting
        // listeners.
        shutdownRequested = true;
      }
      userLocationThreadHandler = null;
    }

    // Runs outside the lock; run also calls it when its loop ends, so the listener may be removed
    // twice.
    shutdownListeners();
  }

  public class UserLocationThread extends Thread {
    @Override
    public void run() {
      TraceLog.Log("loc", "thread running");
      try {
        // Must come before new Handler() and before updates are requested, since both need a
        // looper on this thread.
        Looper.prepare();
        // Checking the flag and publishing the handler in one locked block means shutdown either
        // finds the handler or sets the flag in time.
        synchronized (LocationFixProvider.this) {
          if (shutdownRequested) {
            return;
          }
          userLocationThreadHandler = new Handler();
        }

        startupListeners();

        // Blocks here, dispatching location updates and the timeout, until shutdown quits the
        // looper.
        Looper.loop();
      } catch (Exception e) {
        // Any failure during setup or dispatch is reported as a timeout, so receivers are not left
        // waiting.
        e.printStackTrace();
        broadcastLocationTimeOut();
      }
      shutdownListeners();
    }
  }
}

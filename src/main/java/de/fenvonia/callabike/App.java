/*
 * Application object that sets up process-wide services at startup and holds state shared across
 * screens. onCreate clears some cached Maps data files once, installs a newer security provider on
 * old devices, builds the Dagger component, plants an analytics logging tree and then requests
 * customer info. Customer info arrives asynchronously: the request ID from the service helper
 * becomes the action of a local broadcast receiver. That receiver parses the result, makes it
 * current and serializes it to a cache file that readCustomerInfoFromFile can restore. The class
 * also holds the user's position, a lazily created location fix provider, login and bookings
 * flags, and builds map direction links.
 */
package de.fenvonia.callabike;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.seltetec.core.CoreApplication;
import com.seltetec.core.CoreStartupTask;
import com.seltetec.core.debug.TraceLog;
import com.seltetec.core.location.GeocodingServiceHelper;
import com.seltetec.core.location.LocationFixProvider;
import com.seltetec.core.ui.ISetupMonitor;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.security.ProviderInstaller;

import de.fenvonia.callabike.analytics.AnalyticsLoggingTree;
import de.fenvonia.callabike.apiclient.data.CustomerInfo;
import de.fenvonia.callabike.apiclient.lib.CABService;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.di.AppComponent;
import de.fenvonia.callabike.di.AppModule;
import de.fenvonia.callabike.di.DaggerAppComponent;
import de.fenvonia.callabike.map.RentMarkerFactory;
import de.fenvonia.callabike.remote.RemoteController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.fenvonia.ksoap2.SoapFault;

import timber.log.Timber;

public class App extends CoreApplication {
    /**
     * Kept in memory only, so it is null until setCurrentUserPosition is called and is lost when
     * the process ends.
     */
    private LatLng currentUserPosition;

    private LocationFixProvider locationProvider;

    /**
     * Plain in-memory flag, set by showedLogin and never cleared here, so it is false again after
     * a process restart.
     */
    private boolean hasShownLogin = false;

    private boolean switchToBookings = false;

    public void setSwitchToBookings(boolean switchToBookings) {
        this.switchToBookings = switchToBookings;
    }

    public boolean isSwitchToBookings() {
        return switchToBookings;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run inside attachBaseContext, after the base context is attached, so classes from
        // secondary dex files can be loaded before onCreate uses them.
        MultiDex.install(this);
    }

    private static Context context;

    // Deletes cached Google Maps data files once, then remembers that it was done
    private void googleHotFix() {
        try {
            SharedPreferences pref = getSharedPreferences("google_bug_154855417", MODE_PRIVATE);
            if (!pref.contains("fixed")) {
                File data_file = new File(this.getFilesDir(), "ZoomTables.data");
                File file2 = new File(this.getFilesDir(), "SavedClientParameters.data.cs");
                File gmm_flags = new File(this.getFilesDir(), "DATA_ServerControlledParametersManager.data." + getBaseContext().getPackageName());
                File gmm_flags_cs = new File(this.getFilesDir(), "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());
                data_file.delete();
                file2.delete();
                gmm_flags.delete();
                gmm_flags_cs.delete();
                // The flag is written only after all four deletes, so an exception before this
                // point leaves it unset and the cleanup is retried on the next launch.
                pref.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreate() {
        // Runs before super.onCreate, so the stale files are gone before any core setup runs.
        googleHotFix();
        super.onCreate();

        TraceLog.Setup(this.getApplicationContext());

        // Enable TLSv1.2 on pre-Lollipop devices via the Play Services security provider
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeeded(this.getApplicationContext());
                SSLContext sslContext;
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException ex) {
                Timber.e(ex);
            }
        }

        TraceLog.debuggable();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Backs the static getAppContext, which returns null until this line has run.
        context = this;

        // The component is stored statically and handed out by getComponent; it is null before
        // this point.
        appComponent = DaggerAppComponent.builder()
                .appModule(new AppModule(this))
                .build();

        Timber.plant(new AnalyticsLoggingTree());

        // check customer info (initialSetup, which does this too, has no caller in this app)
        CABServiceHelper.EnsureCurrent(getSharedPreferences(getString(R.string.pref_filename), MODE_PRIVATE), this);
        // This call uses CABServiceHelper.current(), so the helper must already be set up by
        // EnsureCurrent on the line before.
        updateCustomerInfo();
    }

    private BroadcastReceiver customerInfoReceiver;
    private static AppComponent appComponent;

    @Deprecated
    public static Context getAppContext() {
        return App.context;
    }

    public String versionInfoString() {
        String version = "?";
        String build = "?";
        try {
            // Both values come from the same package lookup, so if it throws, neither is replaced
            // and both stay "?".
            build = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // For example, version "4.14.8" with build 123 gives "4.14.8-123", or "4.14.8
        // (DEBUG)-123" when debuggable. If the package lookup fails, both parts are "?".
        if (TraceLog.debuggable()) {
            version += " (DEBUG)";
        }
        return getString(R.string.app_name) + " Version " + version + "-" + build;
    }

    public void setCurrentUserPosition(LatLng position) {
        currentUserPosition = position;
    }

    public LatLng getCurrentUserPosition() {
        return currentUserPosition;
    }

    public void storeLastUserLocation(LatLng position, float accuracy) {
        if (position == null) return;
        // Both coordinates must exceed 0.001 in magnitude: (52.52, 13.40) is stored, while (52.52,
        // 0.0) or a null position is ignored.
        if (Math.abs(position.latitude) > 0.001 && Math.abs(position.longitude) > 0.001) {
            getLocationFixProvider().storeUserLocation(position.latitude, position.longitude, accuracy);
        }
    }

    // if null, there's no position or near 0,0 which obviously is an erroneous position
    public LatLng getLastUserLocation() {
        final double location[] = getLocationFixProvider().getLastUserLocation();
        if (location != null) {
            // A stored point is returned if either coordinate reaches 0.001 in magnitude; (0.0,
            // 0.0) or a missing fix gives null.
            if (Math.abs(location[0]) >= 0.001 || Math.abs(location[1]) >= 0.001) {
                return new LatLng(location[0], location[1]);
            }
        }
        return null;
    }

    /**
     * Created on first use and cached, so every caller shares one provider for the life of the
     * application.
     */
    public LocationFixProvider getLocationFixProvider() {
        if (this.locationProvider == null) {
            this.locationProvider = new LocationFixProvider(this);
        }

        return this.locationProvider;
    }

    public boolean hasShownLogin() {
        return hasShownLogin;
    }

    public void showedLogin() {
        hasShownLogin = true;
    }

    /**
     * Sends a request only when no current customer info exists; otherwise the cached value is
     * kept and no receiver is registered.
     */
    private void updateCustomerInfo() {
        CustomerInfo info = CustomerInfo.getCurrent();
        if (info == null) {
            long requestID = CABServiceHelper.current().getCustomerInfo();
            createCustomerInfoReceiver(requestID);
        }
    }

    @Override
    protected void initialSetup(CoreStartupTask task, ISetupMonitor setupMonitor) throws Exception {
        super.initialSetup(task, setupMonitor);

        RemoteController.Init(this);

        // Uses the same named preferences file as onCreate, so both paths set up the service
        // helper from identical settings.
        final SharedPreferences sp = this.getSharedPreferences(this.getString(R.string.pref_filename), Context.MODE_PRIVATE);
        CABServiceHelper.EnsureCurrent(sp, this);
        GeocodingServiceHelper.EnsureCurrent(this);

        this.getLocationFixProvider();

        // check customer info
        updateCustomerInfo();
    }

    public void indicateErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public RentMarkerFactory rentMarkerFactory() {
        // Each call returns a new anonymous subclass with no overrides, so callers never share an
        // instance.
        return new RentMarkerFactory() {
        };

    }

    public boolean savePassword() {
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Saving the password is on by default when the preference has never been written.
        return preferences.getBoolean(getString(R.string.pref_save_password), true);
    }

    /**
     * Builds a plain HTTP directions link with both points written as Double.toString of each
     * coordinate joined by a comma, which the builder percent-encodes. For example, from (52.5,
     * 13.4) the start address becomes saddr=52.5%2C13.4.
     */
    private Uri directionsURI(LatLng pFrom, LatLng pTo) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.fragment(null);
        uriBuilder.scheme("http");
        uriBuilder.authority("maps.google.com");
        uriBuilder.path("maps");
        uriBuilder.appendQueryParameter("f", "d");
        uriBuilder.appendQueryParameter("hl", "en");
        uriBuilder.appendQueryParameter("saddr", Double.toString(pFrom.latitude) + "," + Double.toString(pFrom.longitude));
        uriBuilder.appendQueryParameter("daddr", Double.toString(pTo.latitude) + "," + Double.toString(pTo.longitude));
        uriBuilder.appendQueryParameter("ie", "UTF8");
        uriBuilder.appendQueryParameter("om", "0");
        return uriBuilder.build();
    }

    public void getDirections(Activity a, LatLng pFrom, LatLng pTo) {
        Intent intent = new Intent(Intent.ACTION_VIEW, directionsURI(pFrom, pTo));
        a.startActivity(intent);
    }

    /**
     * On a SoapFault the error is logged and the previous current info stays as it was, so nothing
     * is written to the cache file.
     */
    protected void processCustomerInfoResult(byte[] resultData, long requestID) {
        try {
            CustomerInfo info = new CustomerInfo();
            info.readFromRawResponse(resultData);
            CustomerInfo.setCurrent(info);
            saveCustomerInfoToFile();
        } catch (SoapFault soapFault) {
            Timber.e(soapFault);
        }
    }

    /**
     * Writes the current customer info with Java serialization to a file named CustomerInfo in the
     * cache directory, overwriting any earlier copy. The object stream is closed before the file
     * stream. I/O errors are logged and the previous file may remain.
     */
    public void saveCustomerInfoToFile() {
        try {
            File cacheDir = new File(getApplicationContext().getCacheDir(), "CustomerInfo");

            FileOutputStream fileOut = new FileOutputStream(cacheDir);
            try {
                ObjectOutputStream out = new ObjectOutputStream(fileOut);
                out.writeObject(CustomerInfo.getCurrent());
                out.close();
            } finally {
                fileOut.close();
            }
            Log.i("CustomerInfo", "CustomerInfo saved!");
        } catch (FileNotFoundException e) {
            Timber.e(e);
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    public void readCustomerInfoFromFile() {
        File cacheDir = new File(getApplicationContext().getCacheDir(), "CustomerInfo");
        try {
            // A missing file is skipped silently. Read or class errors are only printed, and the
            // current customer info is left unchanged.
            if (cacheDir.exists()) {
                FileInputStream streamIn = new FileInputStream(cacheDir);
                try {
                    ObjectInputStream objectinputstream = new ObjectInputStream(streamIn);
                    CustomerInfo.setCurrent((CustomerInfo) objectinputstream.readObject());
                    Log.i("read CustomerInfo", "read CustomerInfo");
                    objectinputstream.close();
                } finally {
                    streamIn.close();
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

    protected void createCustomerInfoReceiver(long commandID) {
        // Only one receiver may be registered at a time, so an earlier pending one is removed
        // before a new request gets its own.
        if (customerInfoReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(customerInfoReceiver);
        }

        customerInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters itself first, so each receiver handles at most one broadcast,
                // whether the request succeeded or not.
                LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(customerInfoReceiver);
                // A missing result code reads as -1, which is treated like any other failure:
                // nothing is processed.
                int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                TraceLog.Log("cab", "customer info result code " + resultCode);
                if (resultCode == CABService.REQUEST_SUCCEEDED) {
                    TraceLog.Log("cab", "got customer info");
                    long reqID = intent.getLongExtra("REQUEST_ID", -1);
                    byte[] buf = CABServiceHelper.current().retrieveResult(reqID);
                    processCustomerInfoResult(buf, reqID);
                }
            }
        };

        // The action is the request ID as a decimal string; for example, ID 42 matches only
        // broadcasts with action "42".
        IntentFilter intentFilter = new IntentFilter(String.valueOf(commandID));
        LocalBroadcastManager.getInstance(this).registerReceiver(customerInfoReceiver, intentFilter);
    }


    public static AppComponent getComponent() {
        return appComponent;
    }

}

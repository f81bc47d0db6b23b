// Stand-in for Google Play services' fused location provider (play-services-location 21.0.1),
// which does not run under Robolectric: the client's last location and its updates are the
// location that the run sets, through setLocation in tests or the system property
// callabike.location=LAT,LNG for the start program. With none set, the last location is null.
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * state() runs first in both public entry points, so each test's application starts with no
 * location and no callbacks before callabike.location is applied; the client is a proxy answering
 * only the calls below, and anything else throws.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    /** The application of the test that the state below belongs to: a new test starts afresh. */
    private static Application owner;
    private static Location location;
    private static final Map<LocationCallback, Handler> callbacks = new LinkedHashMap<>();

    /** Sets the device's location, and sends it to the callbacks that asked for updates. */
    public static void setLocation(double latitude, double longitude) {
        state();
        location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        callbacks.forEach(ShadowLocationServices::send);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return getFusedLocationProviderClient((Context) activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        state();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLastLocation":
                            return Tasks.forResult(location);
                        case "requestLocationUpdates":
                            // The LocationRequest is ignored: a callback hears the location only
                            // on registering and on each setLocation, and the Executor form, whose
                            // second argument is no callback, throws below.
                            if (args.length == 3 && args[1] instanceof LocationCallback) {
                                Handler handler = new Handler(args[2] != null ? (Looper) args[2] : Looper.myLooper());
                                callbacks.put((LocationCallback) args[1], handler);
                                send((LocationCallback) args[1], handler);
                                return Tasks.forResult(null);
                            }
                            break;
                        case "removeLocationUpdates":
                            callbacks.remove(args[0]);
                            return Tasks.forResult(null);
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                    }
                    throw new UnsupportedOperationException("FusedLocationProviderClient." + method.getName());
                });
    }

    private static void send(LocationCallback callback, Handler handler) {
        if (location != null) {
            LocationResult result = LocationResult.create(Collections.singletonList(location));
            handler.post(() -> callback.onLocationResult(result));
        }
    }

    private static void state() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            location = null;
            callbacks.clear();
            String property = System.getProperty("callabike.location");
            if (property != null) {
                String[] latLng = property.split(",");
                setLocation(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim()));
            }
        }
    }
}

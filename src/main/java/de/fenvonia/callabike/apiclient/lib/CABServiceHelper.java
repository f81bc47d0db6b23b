/*
 * Builds SOAP requests for the bike server and runs them asynchronously through one shared
 * instance. Each public request method fills a SoapObject with CommonParams and its own fields,
 * then sendIntentRequest gives it a random id, queues it on CABService (or a plain string on
 * CABZoneService) and returns that id at once. The service answers through a ResultReceiver; the
 * reply is rebroadcast locally on the main thread with the id as the action, and the raw response
 * bytes wait in pendingResults until retrieveResult takes them. EnsureCurrent must run before
 * current() returns an instance.
 */
package de.fenvonia.callabike.apiclient.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.data.SalesChannel;
import de.fenvonia.callabike.apiclient.data.TechnicalUser;
import de.fenvonia.callabike.apiclient.data.TripLimits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.fenvonia.ksoap2.serialization.SoapObject;

public class CABServiceHelper {

    /**
     * Keys for intent extras and bundle entries shared with CABService and with broadcast
     * listeners.
     */
    public static final String REQUEST_ID = "REQUEST_ID";
    public static final String RESULT_CODE = "RESULT_CODE";
    public static String REQUEST = "REQUEST";
    public static String RESULT = "RESULT";
    public static String RESULT_RAW = "RESULT_RAW";
    public static String RESULT_RECEIVER = "RESULT_RECEIVER";
    public static String RESULT_ERROR = "RESULT_ERROR";
    public static String RESULT_ERROR_CODE = "RESULT_ERROR_CODE";
    public static String RESULT_ERROR_MESSAGE = "RESULT_ERROR_MESSAGE";
    public static String MESSAGE = "MESSAGE";
    /**
     * Sent as Version inside every CommonParams.
     */
    public static String SERVER_VERSION = "2";
    private static CABServiceHelper curent;
    private static Object lock = new Object();

    public enum STATION_FLAVOR {
        CALLABIKE, EBIKE, BERLIN, REGIORADS
    };

    /**
     * Fault numbers as CABService reads them from a fault's detail; REQUEST_ERROR is also the code
     * it uses when no number can be read.
     */
    public static final int INTERN = 40200;
    public static final int REQUEST_ERROR = 40201;//Fehler in der Anfrage
    public static final int AUTH = 40202;

    public static final int RIGHTS = 40203;
    public static final int NO_CUSTOMERDATA = 40204;
    public static final int NO_CUSTOMERPASSWD = 40205;
    public static final int CUSTOMER_NOT_FOUND = 40206;
    public static final int CUSTOMER_FORBIDDEN = 40208;
    public static final int BIKENUMBER_EMPTY = 40209;
    public static final int BIKE_NOT_FOUND = 40210;
    public static final int BIKE_FORBIDDEN = 40211;
    public static final int BIKE_RENTED = 40212;
    public static final int NOT_RENTED = 40213;// nicht gemietet
    public static final int BIKE_NO_QCODE = 40214;// kein QR-Code
    public static final int BIKE_QCODE_WRONG = 40215;// falscher QR-Code
    public static final int LOCATION_NO_UID = 40216;// keine Zielstation
    public static final int LOCATION_WRONG_UID = 40217;// falsche Zielstation
    public static final int LIST_COUNT_EMPTY = 40218;// maxResults ist 0
    public static final int LIST_COUNT_MAX = 40219;
    public static final int SEARCH_RADIUS_NEGATIV = 40220;// searchRadius ist negativ
    public static final int SEARCH_LOCATION_EMPTY = 40221;// Suchposition fehlt
    public static final int PW_REQUEST_NO_PHONE = 40222;
    public static final int PW_REQUEST_NO_SUCCESS = 40223;// kein SMS wurde verschickt
    public static final int REQUEST_BLOCKED = 40224;

    public static final int USAGE_TYPE_MISSING = 40255;
    public static final int USAGE_TYPE_UNKNOWN = 40256;

    public static final int BONUSCODE_EMPTY = 40238;
    public static final int BONUSCODE_NOTFOUND = 40239;
    public static final int BONUSCODE_ERROR = 40240;

    public static final int VERIFY_PHONE_NR = 40241;

    /**
     * The technical user goes into every request's CommonParams, while customer data is added only
     * by the requests that need it.
     */
    private TechnicalUser technicalUser;
    private CustomerData customer;

    /**
     * Set by registerPolygon and returned as is by retrievePolygonResult; nothing in this class
     * clears it.
     */
    public ArrayList<ArrayList<String>> polygonCoordinates;

    /**
     * Id's of all pendingRequests
     */
    private Set<Long> pendingRequests = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * all intent-Results mapped to the originating requestId
     */
    private ConcurrentHashMap<Long, byte[]> pendingResults = new ConcurrentHashMap<Long, byte[]>();

    /**
     * Filled lazily by getSettings with the default preferences of the application context.
     */
    private SharedPreferences settings;

    private Context context;

    /**
     * Keeps the application context so the static instance holds no activity. Setting
     * defaultEncoding is global and affects every SoapObject in the process. Customer data is set
     * up from the prefs passed in, while settings uses the default preferences.
     */
    private CABServiceHelper(final SharedPreferences prefs, final Context context) {
        this.context = context.getApplicationContext();
        getSettings();
        SoapObject.defaultEncoding = "ISO-8859-1";

        technicalUser = TechnicalUser.defaultUser(context);
        customer = CustomerData.setupCurrent(prefs, context);

    }

    /**
     * creates the shared instance of CABServiceHelper if none exists yet.
     *
     * @param prefs context SharedPreferences
     * @param context
     */
    public static void EnsureCurrent(final SharedPreferences prefs, final Context context) {
        // Double-checked: the outer test skips the lock once the instance exists, the inner one
        // keeps two racing callers from both building it; arguments of later calls are ignored.
        if (curent == null) {
            synchronized (lock) {
                if (curent == null) {
                    curent = new CABServiceHelper(prefs, context);
                }
            }
        }
    }

    /**
     * Null until EnsureCurrent has run.
     */
    public static CABServiceHelper current() {
        return curent;
    }

    private final SharedPreferences getSettings() {
        if (settings == null) {
            settings = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return settings;
    }

    public long getCustomerInfo() {
        final SoapObject request = request("CABSERVER.getCustomerInfo");
        request.addProperty("CommonParams", commonParams());
        request.addProperty("CustomerData", customer.createRequestObject());
        return sendIntentRequest(request);
    }

    /**
     * Same as the two-argument form with no sales channel, so no salesChannel property is sent.
     */
    public long rentBike(final String bikeNumber) {
        return rentBike(bikeNumber, null);
    }

    public long rentBike(final String bikeNumber, final String salesChannelSeries) {
        final SoapObject request = request("CABSERVER.rentBike");
        request.addProperty("CommonParams", commonParams());
        request.addProperty("CustomerData", customer.createRequestObject());
        request.addProperty("BikeNumber", bikeNumber);
        // The sales channel is added only when a series identifier is given.
        if (salesChannelSeries != null) {
            request.addProperty("salesChannel", createSalesChannel(salesChannelSeries));
        }
        return sendIntentRequest(request);
    }

    public long reserveBike(final String bikeNumber) {
        final SoapObject request = request("CABSERVER.reserveBike");
        request.addProperty("CommonParams", commonParams());
        request.addProperty("CustomerData", customer.createRequestObject());
        request.addProperty("BikeNumber", bikeNumber);
        return sendIntentRequest(request);
    }

    public long getCompletedTrips(final TripLimits limits) {
        final SoapObject request = request("CABSERVER.listCompletedTrips");
        request.addProperty("CommonParams", commonParams());
        request.addProperty("CustomerData", customer.createRequestObject());
        request.addProperty("TripLimits", limits.createRequestObject());
        return sendIntentRequest(request);
    }

    /**
     * Customer data is added only when a password is stored, so a search also works with no
     * logged-in customer.
     */
    public long getAvailableBikes(final double latitude,
                                         final double longitude,
                                         final int maxResults,
                                         final int radius) {
        final SoapObject request = request("CABSERVER.listFreeBikes");
        request.addProperty("CommonParams", commonParams());
        request.addProperty("SearchPosition", geoPosition(latitude, longitude));
        request.addProperty("maxResults", maxResults);
        request.addProperty("searchRadius", radius);
        addSafeCustomerData(request);
        return sendIntentRequest(request);
    }

    public long getBikeInfo(
                                   final String bikeNumber
                                  ) {
        final SoapObject request = request("CABSERVER.getBikeInfo");
        request.addProperty("CommonParams", commonParams());
        request.addProperty("BikeNumber", bikeNumber);
        addSafeCustomerData(request);
        return sendIntentRequest(request);
    }


    /**
     * Like returnBike and requestNewPassword, this sends no customer data, only CommonParams and
     * its own fields.
     */
    public long getReturnLocations(double myLocationLat,
                                          double myLocationLongi,
                                          int maxResults,
                                          int radius,
                                          String bikeNumber) {
        final SoapObject request = request("CABSERVER.listReturnLocations");
        request.addProperty("CommonParams", commonParams());
        request.addProperty("BikeNummer", bikeNumber);
        request.addProperty("SearchPosition", geoPosition(myLocationLat, myLocationLongi));
        request.addProperty("maxResults", maxResults);
        request.addProperty("searchRadius", radius);
        return sendIntentRequest(request);
    }

    public long returnBike(final String bikeNumber,
                                  final String qrCode,
                                  final String locUid) {
        final SoapObject request = request("CABSERVER.returnBike");
        request.addProperty("CommonParams", commonParams());
        request.addProperty("BikeNumber", bikeNumber);
        request.addProperty("ReturnCode", qrCode);
        request.addProperty("LocationUID", locUid);
        return sendIntentRequest(request);
    }

    public long requestNewPassword(final String phOne) {
        final SoapObject request = request("CABSERVER.requestNewPassword");
        request.addProperty("CommonParams", commonParams());
        request.addProperty("PhoneNumber", phOne);
        return sendIntentRequest(request);
    }

    /**
     * Sends the string as is to CABZoneService through the String overload of sendIntentRequest;
     * the returned id is used the same way as for SOAP requests.
     */
    public long getPolygonZones(String sendLater) {
        Log.i("polygon", "get Poylgon " + sendLater);
        long id = sendIntentRequest(sendLater);
        return id;
    }

    public long redeemCoupon(final String couponCode) {
        final SoapObject request = request("CABSERVER.redeemBonusCode");
        request.addProperty("CommonParams", commonParams());
        request.addProperty("CustomerData", customer.createRequestObject());
        request.addProperty("BonusCode", couponCode);
        return sendIntentRequest(request);
    }

    /**
     * Every request and nested type is a SoapObject in the namespace current at call time, so it
     * follows AppMode.
     */
    private SoapObject request(String requestName) {
        return new SoapObject(CABEndpointProvider.getDefaultNameSpace(), requestName);
    }

    /**
     * CommonParams(:COMPLEXTYPE)
     *
     * @return CommonParams SoapObject
     */
    protected SoapObject commonParams() {
        // RequestTime is taken when the params are built, so each request carries its own time;
        // LanguageUID is always 1.
        final SoapObject commonParams = request("Type_CommonParams");
        commonParams.addProperty("UserData", technicalUser.createRequestObject());
        commonParams.addProperty("LanguageUID", 1);
        commonParams.addProperty("RequestTime", new Date());
        commonParams.addProperty("Version", SERVER_VERSION);

        return commonParams;
    }

    /**
     * wraps an Geoposition to allow requests to the CAB-Server
     *
     * @param longitude
     * @param latitude
     * @return SearchPosition SoapObject
     */
    protected SoapObject geoPosition(double latitude,
                                            double longitude) {
        // Coordinates go out as Double.toString text, e.g. 52.52 becomes "52.52"; magnitudes below
        // 0.001 use E notation, as 0.0001 gives "1.0E-4".
        final SoapObject geoPos = request("Type_GeoPosition");
        geoPos.addProperty("Longitude", Double.toString(longitude));
        geoPos.addProperty("Latitude", Double.toString(latitude));
        return geoPos;
    }

    /**
     * SOAP requests always go to CABService.
     */
    public long sendIntentRequest(final SoapObject request){
        return sendIntentRequest(request, new Intent(context, CABService.class), CABService.class);
    }

    /**
     * Plain string requests go to CABZoneService.
     */
    public long sendIntentRequest(final String request){
        return sendIntentRequest(request, new Intent(context, CABZoneService.class), CABZoneService.class);
    }


    public long sendIntentRequest(final Serializable request, Intent intent, Class theService) {

        // Marked pending before the service starts and removed only when the reply is broadcast.
        final long requestId = generateRequestID();
        pendingRequests.add(requestId);

        // A ResultReceiver with no handler runs onReceiveResult on the thread that calls send,
        // here the service's worker, so the reply is moved to the main looper.
        final ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                // Posted to the main thread, the reply is broadcast after the caller's current
                // message, once it has registered for the id: a service already at work may answer
                // before that.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        broadcastResponse(requestId, resultCode, resultData);
                    }
                });
            }
        };

        intent.putExtra(REQUEST_ID, requestId);
        intent.putExtra(RESULT_RECEIVER, receiver);
        intent.putExtra(REQUEST, request);

        Log.i("cab helper", "start service " + requestId);
        // Any class other than CABService is routed to CABZoneService.
        if(theService == CABService.class) {
            CABService.enqueueWork(context, intent);
        } else {
            CABZoneService.enqueueWork(context, intent);
        }
        // The id returns before any reply exists; callers register a local receiver for the action
        // String.valueOf(id) to hear the result.
        return requestId;
    }

    /**
     * Sends the broadcast with all served information attached. Also removes the given requestId
     * from the <code>pendingRequests</code> - Set
     *
     * @param requestId
     */
    private void broadcastResponse(long requestId, int resultCode, Bundle binder) {
        // The action is the id as text, e.g. id -42 gives action "-42", so each listener gets only
        // its own reply; RESULT holds the service's bundle with any error code and message.
        pendingRequests.remove(requestId);

        final Intent broadcastIntent = new Intent(String.valueOf(requestId));
        broadcastIntent.putExtra(REQUEST_ID, requestId);
        broadcastIntent.putExtra(RESULT_CODE, resultCode);
        broadcastIntent.putExtra(RESULT, binder);

        TraceLog.Log("cab", " broadcast response " + requestId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    /**
     * The lower 64 bits of a random UUID, so ids may be negative.
     */
    private long generateRequestID() {
        return UUID.randomUUID().getLeastSignificantBits();
    }

    /**
     * Called by CABService from its worker thread when a reply arrives; the concurrent map lets
     * the caller read it from another thread.
     */
    public void registerResult(long requestId, byte[] result) {
        pendingResults.put(requestId, result);
        TraceLog.Log("hal", "added " + requestId + ", result count " + pendingResults.size());
    }

    /**
     * Replaces any earlier polygon list.
     */
    public void registerPolygon(ArrayList<ArrayList<String>> polygonList) {
        polygonCoordinates = polygonList;
        Log.d("polygon", "polygon retrieved");
    }

    public ArrayList<ArrayList<String>> retrievePolygonResult() {
        return polygonCoordinates;
    }

    /**
     * Hands each result out once: it is removed after reading, so a second call for the same id,
     * or a call for a request that failed and never stored bytes, returns null.
     */
    public byte[] retrieveResult(long requestId) {

        final byte[] result = pendingResults.get(requestId);
        pendingResults.remove(requestId);

        TraceLog.Log("hal", "retrieved " + requestId + ", result count " + pendingResults.size());
        return result;
    }

    /**
     * Builds the salesChannel property from the series identifier.
     */
    private SoapObject createSalesChannel(String seriesIdentifier) {
        return new SalesChannel(seriesIdentifier).createRequestObject();
    }

    private void addSafeCustomerData(SoapObject request) {
        // Skipped when there is no customer or its password is null or empty.
        if(customer != null && customer.getPassword() != null && ! customer.getPassword().equals("") ) {
            request.addProperty("CustomerData", customer.createRequestObject());
        }
    }
}

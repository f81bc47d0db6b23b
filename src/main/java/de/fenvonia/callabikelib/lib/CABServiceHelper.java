/*
 * Process-wide singleton that builds the named CABSERVER SOAP calls, sends each to CABService (or
 * sends a URL string to CABZoneService) and returns a request id at once. When a result comes
 * back, it is rebroadcast through LocalBroadcastManager with the decimal request id as the intent
 * action. CABService stores raw response bytes in pendingResults beforehand, and the listener
 * takes them out with retrieveResult. EnsureCurrent must run before current() returns anything but
 * null, and callers should register for the id's action right after sending.
 */
package de.fenvonia.callabikelib.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabikelib.data.CustomerData;
import de.fenvonia.callabikelib.data.SalesChannel;
import de.fenvonia.callabikelib.data.TechnicalUser;
import de.fenvonia.callabikelib.data.TripLimits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.protocol.HTTP;
import org.fenvonia.ksoap2.serialization.SoapObject;

public class CABServiceHelper {

    /**
     * Keys of the intent and bundle extras exchanged between this helper, the services and the
     * broadcast listeners.
     */
    public static final String REQUEST_ID = "REQUEST_ID";
    public static final String RESULT_CODE = "RESULT_CODE";
    /**
     * Server error numbers as they arrive in the Number element of a SOAP fault's detail;
     * CABService compares against RIGHTS and BIKE_NOT_FOUND.
     */
    public static final int INTERN = 40200;
    public static final int REQUEST_ERROR = 40201;
    public static final int AUTH = 40202;
    public static final int RIGHTS = 40203;
    public static final int NO_CUSTOMERDATA = 40204;
    public static final int NO_CUSTOMERPASSWD = 40205;
    public static final int CUSTOMER_NOT_FOUND = 40206;
    public static final int BIKENUMBER_EMPTY = 40209;
    public static final int BIKE_NOT_FOUND = 40210;
    public static final int BIKE_FORBIDDEN = 40211;
    public static final int BIKE_RENTED = 40212;
    public static final int NOT_RENTED = 40213;
    public static final int BIKE_NO_QCODE = 40214;
    public static final int BIKE_QCODE_WRONG = 40215;
    public static final int LOCATION_NO_UID = 40216;
    public static final int LOCATION_WRONG_UID = 40217;
    public static final int LIST_COUNT_EMPTY = 40218;
    public static final int LIST_COUNT_MAX = 40219;
    public static final int SEARCH_RADIUS_NEGATIV = 40220;
    public static final int SEARCH_LOCATION_EMPTY = 40221;
    public static final int PW_REQUEST_NO_PHONE = 40222;
    public static final int PW_REQUEST_NO_SUCCESS = 40223;
    public static final int REQUEST_BLOCKED = 40224;
    public static final int CUSTOMER_FORBIDDEN = 40208;


    public static final int BONUSCODE_EMPTY = 40238;

    public static final int BONUSCODE_NOTFOUND = 40239;
    public static final int BONUSCODE_ERROR = 40240;
    public static final int VERIFY_PHONE_NR = 40241;

    public static final int USAGE_TYPE_MISSING = 40255;
    public static final int USAGE_TYPE_UNKNOWN = 40256;
    /**
     * Sent as Version in every CommonParams; it stays null until something assigns it.
     */
    public static String SERVER_VERSION = null;
    public static String REQUEST = "REQUEST";
    public static String MESSAGE = "MESSAGE";
    public static String RESULT = "RESULT";
    public static String RESULT_RAW = "RESULT_RAW";
    /**
     * Holds the ConnectException when CABService finds no network.
     */
    public static String RESULT_ERROR = "RESULT_ERROR";
    public static String RESULT_ERROR_CODE = "RESULT_ERROR_CODE";
    public static String RESULT_ERROR_MESSAGE = "RESULT_ERROR_MESSAGE";
    public static String RESULT_RECEIVER = "RESULT_RECEIVER";
    /**
     * Last polygon data passed to registerPolygon; it is null until the first call.
     */
    public ArrayList<ArrayList<String>> polygonCoordinates ;
    /**
     * Singleton instance, created lazily by EnsureCurrent and read through current().
     */
    private static CABServiceHelper curent;
    private static Object lock = new Object();
    private Context context;
    private SharedPreferences settings;
    private TechnicalUser technicalUser;
    private CustomerData customer;
    /**
     * Ids are added when a request is sent and removed when its response is broadcast, whatever
     * the outcome.
     */
    private Set<Long> pendingRequests = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Raw response bytes from CABService keyed by request id; each entry stays until
     * retrieveResult removes it.
     */
    private ConcurrentHashMap<Long, byte[]> pendingResults = new ConcurrentHashMap<Long, byte[]>();

    private CABServiceHelper(SharedPreferences settings, Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to an activity.
        this.context = context.getApplicationContext();
        this.getSettings();
        // Sets a static default on SoapObject, so it applies to every SOAP object in the process
        // and not only this helper's.
        SoapObject.defaultEncoding = HTTP.DEFAULT_CONTENT_CHARSET;
        this.technicalUser = TechnicalUser.defaultUser(context);
        // The settings argument goes to CustomerData, while this.settings itself comes from the
        // default shared preferences.
        this.customer = CustomerData.setupCurrent(settings, context);
    }

    /**
     * Only the first call creates the instance; later calls ignore their arguments.
     */
    public static void EnsureCurrent(SharedPreferences settings, Context context) {
        if (curent == null) {
            synchronized (lock) {
                if (curent == null) {
                    curent = new CABServiceHelper(settings, context);
                }
            }
        }
    }

    /**
     * Returns null until EnsureCurrent has run.
     */
    public static CABServiceHelper current() {
        return curent;
    }

    private final SharedPreferences getSettings() {
        if (null == this.settings) {
            this.settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        }
        return this.settings;
    }

    /**
     * Each public call method builds its request, queues it and returns the id at once; the
     * response arrives later through the broadcast for that id.
     */
    public long getCustomerInfo() {
        SoapObject request = request("CABSERVER.getCustomerInfo");
        request.addProperty("CommonParams", this.commonParams());
        request.addProperty("CustomerData", customer.createRequestObject());
        return this.sendIntentRequest(request);
    }

    public long rentBike(String bikeNC) {
        return this.rentBike(bikeNC, null);
    }

    /**
     * The salesChannel property is added only when a partner is given; the one-argument overload
     * passes null.
     */
    public long rentBike(String bikeNC, String commissionerPartner) {
        SoapObject request = request("CABSERVER.rentBike");
        request.addProperty("CommonParams", this.commonParams());
        request.addProperty("CustomerData", customer.createRequestObject());
        request.addProperty("BikeNumber", bikeNC);
        if (commissionerPartner != null) {
            request.addProperty("salesChannel", createSalesChannel(commissionerPartner));
        }
        return this.sendIntentRequest(request);
    }

    public long getCompletedTrips(TripLimits tLimits) {
        SoapObject request = request("CABSERVER.listCompletedTrips");
        request.addProperty("CommonParams", this.commonParams());
        request.addProperty("CustomerData", customer.createRequestObject());
        request.addProperty("TripLimits", tLimits.createRequestObject());
        return this.sendIntentRequest(request);
    }

    public long getAvailableBikes(double latitude, double longitude, int maxResults, int radius) {
        SoapObject request = request("CABSERVER.listFreeBikes");
        request.addProperty("CommonParams", this.commonParams());
        request.addProperty("SearchPosition", this.geoPosition(latitude, longitude));
        // Count and radius are boxed as Integer properties; they are not range-checked here.
        request.addProperty("maxResults", Integer.valueOf(maxResults));
        request.addProperty("searchRadius", Integer.valueOf(radius));
        return this.sendIntentRequest(request);
    }

    public long getReturnLocations(double latitude, double longitude, int maxResults, int radius, String bikeNC) {
        SoapObject request = request("CABSERVER.listReturnLocations");
        request.addProperty("CommonParams", this.commonParams());
        request.addProperty("BikeNummer", bikeNC);
        request.addProperty("SearchPosition", this.geoPosition(latitude, longitude));
        request.addProperty("maxResults", Integer.valueOf(maxResults));
        request.addProperty("searchRadius", Integer.valueOf(radius));
        return this.sendIntentRequest(request);
    }

    /**
     * Unlike the other customer calls, no CustomerData is sent, only the technical user in
     * CommonParams.
     */
    public long returnBike(String bikeNr, String returnCode, String uid) {
        SoapObject request = request("CABSERVER.returnBike");
        request.addProperty("CommonParams", this.commonParams());
        request.addProperty("BikeNumber", bikeNr);
        request.addProperty("ReturnCode", returnCode);
        request.addProperty("LocationUID", uid);
        return this.sendIntentRequest(request);
    }

    public long requestNewPassword(String phonenumber) {
        SoapObject request = request("CABSERVER.requestNewPassword");
        request.addProperty("CommonParams", this.commonParams());
        request.addProperty("PhoneNumber", phonenumber);
        return this.sendIntentRequest(request);
    }

    public long getPolygonZones(String url) {
        Log.i("poylgon", "get Poylgon " + url);
        // The URL string goes to CABZoneService instead of CABService, through the String
        // overload.
        return this.sendIntentRequest(url);
    }

    public long redeemCoupon(String CouponCode) {
        SoapObject request = request("CABSERVER.redeemBonusCode");
        request.addProperty("CommonParams", this.commonParams());
        request.addProperty("CustomerData", customer.createRequestObject());
        request.addProperty("BonusCode", CouponCode);
        return this.sendIntentRequest(request);
    }

    /**
     * All elements share the namespace of the current mode, so switching AppMode changes the
     * namespace of requests built afterwards.
     */
    private SoapObject request(String name) {
        return new SoapObject(CABEndpointProvider.getDefaultNameSpace(), name);
    }

    /**
     * Builds a fresh block for each request, stamped with the current time, LanguageUID fixed at 1
     * and SERVER_VERSION.
     */
    protected SoapObject commonParams() {
        SoapObject result = request("Type_CommonParams");
        result.addProperty("UserData", this.technicalUser.createRequestObject());
        result.addProperty("LanguageUID", Integer.valueOf(1));
        result.addProperty("RequestTime", new Date());
        result.addProperty("Version", SERVER_VERSION);
        return result;
    }

    /**
     * Coordinates travel as decimal strings, for example 52.52 becomes "52.52".
     */
    protected SoapObject geoPosition(double latitude, double longitude) {
        SoapObject result = request("Type_GeoPosition");
        result.addProperty("Longitude", Double.toString(longitude));
        result.addProperty("Latitude", Double.toString(latitude));
        return result;
    }

    public long sendIntentRequest(final SoapObject request) {
        // The id is stored before the service starts, so it is already pending when a reply
        // arrives.
        long requestId = this.generateRequestID();
        this.pendingRequests.add(requestId);
        // With a null handler, onReceiveResult runs on whichever thread delivers the result, not
        // on the main thread, so broadcast listeners must not assume the UI thread.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle in) {
                TraceLog.Log("cab", request.getName() + " result code " + resultCode);
                CABServiceHelper.this.broadcastResponse(requestId, resultCode, in);
            }
        };
        Intent msgIntent = new Intent(this.context, CABService.class);
        msgIntent.putExtra(CABServiceHelper.REQUEST_ID, requestId);
        msgIntent.putExtra(CABServiceHelper.RESULT_RECEIVER, receiver);
        // Put in as a Serializable extra; CABService reads it back with getSerializableExtra.
        msgIntent.putExtra(CABServiceHelper.REQUEST, request);
        TraceLog.Log("cab", "start service " + requestId);
        this.context.startService(msgIntent);
        return requestId;
    }

    /**
     * Same flow as the SoapObject overload, but the request is a plain URL string and the target
     * service is CABZoneService.
     */
    public long sendIntentRequest(final String request) {
        long requestId = this.generateRequestID();
        this.pendingRequests.add(requestId);
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle in) {
                CABServiceHelper.this.broadcastResponse(requestId, resultCode, in);
            }
        };
        Intent msgIntent = new Intent(this.context, CABZoneService.class);
        msgIntent.putExtra(CABServiceHelper.REQUEST_ID, requestId);
        msgIntent.putExtra(CABServiceHelper.RESULT_RECEIVER, receiver);
        msgIntent.putExtra(CABServiceHelper.REQUEST, request);
        Log.i("poylgon", "start service " + requestId);
        this.context.startService(msgIntent);
        return requestId;
    }

    private void broadcastResponse(long requestId, int resultCode, Bundle in) {
        this.pendingRequests.remove(requestId);
        // The action is the id in decimal, for example id -1234 gives the action "-1234", so
        // listeners filter on exactly that string.
        Intent broadcastIntent = new Intent(String.valueOf(requestId));
        broadcastIntent.putExtra(CABServiceHelper.REQUEST_ID, requestId);
        broadcastIntent.putExtra(CABServiceHelper.RESULT_CODE, resultCode);
        // The service's result bundle is nested unchanged under RESULT, so error code and message
        // must be read from that inner bundle.
        broadcastIntent.putExtra(CABServiceHelper.RESULT, in);
        TraceLog.Log("cab", " broadcast response " + requestId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    private long generateRequestID() {
        // Uses the low 64 bits of a random UUID, so ids can be negative; two requests getting the
        // same id is unlikely but not ruled out.
        long requestId = UUID.randomUUID().getLeastSignificantBits();
        return requestId;
    }

    public void registerResult(long requestId, byte[] rawResult) {
        // A second result under the same id replaces the first.
        pendingResults.put(requestId, rawResult);
        TraceLog.Log("hal", "added " + requestId + ", result count " + pendingResults.size());
    }

    /**
     * Removes the entry after reading, so a second call for the same id returns null. Ids whose
     * request failed never had a result stored and also give null.
     */
    public byte[] retrieveResult(long requestId) {
        byte[] result = pendingResults.get(requestId);
        pendingResults.remove(requestId);
        TraceLog.Log("hal", "retrieved " + requestId + ", result count " + pendingResults.size());
        return (result);
    }

    private SoapObject createSalesChannel(String commissionerPartner) {
        SalesChannel salesChannel = new SalesChannel(commissionerPartner);
        return salesChannel.createRequestObject();
    }

    public enum STATION_FLAVOR {
        CALLABIKE,
        STADTRADHH,
        KONRAD,
        EBIKE,
        LIDLBIKE,
        FORDBIKE
    }

	/**
	 * Replaces any earlier polygon data by reference; nothing is copied.
	 */
	public void registerPolygon(ArrayList<ArrayList<String>> rawResult) {
		polygonCoordinates=rawResult;
		Log.d("polygon", "polygon retrieved");

		
	}
	/**
	 * Returns the stored reference without clearing it, so repeated calls give the same list.
	 */
	public ArrayList<ArrayList<String>> retrievePolygonResult() {
		
		return polygonCoordinates;
	}

}

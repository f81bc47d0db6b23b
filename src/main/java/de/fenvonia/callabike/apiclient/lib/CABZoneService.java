package de.fenvonia.callabike.apiclient.lib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.app.ExtendedJobIntentService;

import de.fenvonia.callabike.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

import timber.log.Timber;

/**
 * Background job that downloads station zone polygons from the request URL, hands them to
 * CABServiceHelper, and reports the outcome to the caller's ResultReceiver using one of the codes
 * below.
 */
public class CABZoneService extends ExtendedJobIntentService {
    /**
     * Result codes sent as resultCode: zero means success and each negative value names a kind of
     * failure.
     */
    public static final int REQUEST_SUCCEEDED = 0;
    public static final int REQUEST_FAILED = -1;
    public static final int REQUEST_JSON_FAULT = -2;
    public static final int REQUEST_ERROR = -3;
    public static final int REQUEST_LOGIN_FAILED = -4;
    public static final int REQUEST_SERVER_OVERLOAD = -5;

    public static void enqueueWork(Context context, Intent work) {
        // Every job for this service uses job id 1, since JobIntentService expects one fixed id
        // per service class.
        CABZoneService.enqueueWork (context, CABZoneService.class, 1, work);
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Only checks that an active network exists; its connection state is not examined.
        return networkInfo != null;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        ResultReceiver resultReceiver = intent.getParcelableExtra(CABServiceHelper.RESULT_RECEIVER);

        // Done before anything else because executeRequest relies on CABServiceHelper.current().
        initCABServiceHelper();

        //Checking active network
        if (!isNetworkAvailable(this.getBaseContext())) {
            // With no network, no request is made and the receiver gets REQUEST_ERROR with a
            // ConnectException stored under RESULT_ERROR.
            ConnectException error = new ConnectException();
            Bundle bundle = new Bundle();
            bundle.putSerializable(CABServiceHelper.RESULT_ERROR, error);
            resultReceiver.send (REQUEST_ERROR, bundle);
            return;
        }

        // Defaults to -1 when the extra is absent.
        long requestId = intent.getLongExtra("REQUEST_ID", -1);
        String request = intent.getStringExtra(CABServiceHelper.REQUEST);

        executeRequest(requestId, request, resultReceiver);
    }

    /**
     * Each caught outcome sends exactly one result with an empty bundle; polygons are registered
     * only when download and parsing both succeed.
     */
    private void executeRequest(long requestId, String request, ResultReceiver resultReceiver) {
        StationZoneLoader loader = new StationZoneLoader();
        Bundle bundle = new Bundle();
        try {
            String jsondata = loader.loadStationZone(request);

            ArrayList<ArrayList<String>> polygons = loader.parseCoordinates(jsondata);

            CABServiceHelper.current().registerPolygon(polygons);
            resultReceiver.send (REQUEST_SUCCEEDED, bundle);
        } catch (MalformedURLException e) {
            Timber.e(e);
            resultReceiver.send (REQUEST_FAILED, bundle);
        } catch (IOException e) {
            Timber.e(e);
            resultReceiver.send (REQUEST_FAILED, bundle);
        } catch (NumberFormatException e) {
            Timber.e(e);
            resultReceiver.send(REQUEST_FAILED, bundle);
        } catch (JSONException e) {
            // The request URL is logged so the response that failed to parse can be traced.
            Timber.e("Zone Request: " + request);
            Timber.e(e);
            resultReceiver.send(REQUEST_JSON_FAULT, bundle);
        }
    }

    private void initCABServiceHelper() {
        //Setup CABServiceHelper
        CABServiceHelper.EnsureCurrent(getBaseContext().getSharedPreferences(getString(R.string.pref_filename), Context.MODE_PRIVATE), getBaseContext());
    }

    /**
     * Class for loading the data from the url request.
     *
     */
    private static class StationZoneLoader {
        /**
         * Loads data from url and returns it as string.
         *
         */
        protected String loadStationZone (String request) throws IOException {
                StringBuffer jsondata = new StringBuffer();
                URL url = new URL (request);
                HttpURLConnection connection;
                connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches (false);
                // Add basic auth credentials to header
                String password = "USERNAME:PASSWORD";
                // HTTP Basic auth header whose value is the Base64 of "user:password".
                connection.setRequestProperty ("Authorization", "basic " + Base64.encode(password.getBytes()));

                try {
                    connection.connect();

                    // An HTTP error status surfaces here as IOException, which the caller reports as
                    // REQUEST_FAILED.
                    InputStream in = connection.getInputStream();
                    try {
                        Reader reader = new InputStreamReader(in, "UTF-8");
                        while (true) {
                            int ch = reader.read();
                            if (ch == -1)
                                break;
                            jsondata.append ((char) ch);
                        }
                    } finally {
                        in.close();
                    }
                    return jsondata.toString();
                } finally {
                    connection.disconnect();
                }
        }

        /**
         * Parses string as content for a json array of polygons and returns their coordinates.
         *
         * @param data String containing the json array
         * @return a list of polygons, each a list of coordinate strings
         */
        private ArrayList<ArrayList<String>> parseCoordinates (String data) throws NumberFormatException, JSONException {
            ArrayList<ArrayList<String>> polygons = new ArrayList<>();
            // Top level must be a JSON array or JSONException is thrown; an empty array gives an
            // empty polygon list.
            JSONArray json = new JSONArray (data);

            // loop for every polygon
            for(int i = 0; i < json.length(); i++)
                polygons.add(parseJSONPolygonObject(json.getJSONObject(i)));

            return polygons;
        }

        /**
         * Parses a json object and returns a list of coordinates belonging to this polygon as strings
         *
         * @param polygon json object
         * @return a list of strings of coordinates representing the polygon
         */
        private ArrayList<String> parseJSONPolygonObject(JSONObject polygon) throws JSONException {
            ArrayList<String> coords = new ArrayList<>();

            // Polygon JSONArrays have three levels

            // first level: is the json array containing the polygon itself
            JSONArray polygonJSONArray = polygon
                    .getJSONObject("location")
                    .getJSONArray ("coordinates")
                    .getJSONArray(0);

            if(polygonJSONArray != null) {
                // second level: coordinates of the polygon
                for(int iCoord = 0; iCoord < polygonJSONArray.length(); iCoord++) {
                    JSONArray coordJSONArray = polygonJSONArray.getJSONArray(iCoord);

                    // third level: single entries for the longitude and latitude value
                    if(coordJSONArray != null)
                        // The backend delivers longitude first, so the order is swapped to latitude / longitude
                        coords.add(Float.parseFloat(coordJSONArray.getString(1)) + " / " + Float.parseFloat(coordJSONArray.getString(0)));
                }
            }

            return coords;
        }
    }
}

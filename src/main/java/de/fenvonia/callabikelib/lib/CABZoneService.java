/*
 * Downloads station zone polygons from a URL in a background IntentService and reports the outcome
 * to a ResultReceiver passed in the intent. onHandleIntent checks for a network, then
 * executeRequest uses StationZoneLoader to fetch the response text over HTTP with basic
 * authentication and parse it into lists of "lat / lon" strings. The parsed polygons are handed to
 * CABServiceHelper.current() before the success code is sent. Failures map to the negative result
 * codes.
 */
package de.fenvonia.callabikelib.lib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class CABZoneService extends IntentService {

	/**
	 * Negative codes mark failures. executeRequest sends REQUEST_FAILED for URL, I/O and number
	 * errors and REQUEST_JSON_FAULT for JSON errors.
	 */
	final static public int REQUEST_FAILED = -1;

	final static public int REQUEST_JSON_FAULT = -2;

	final static public int REQUEST_ERROR = -3;

	final static public int REQUEST_LOGIN_FAILED = -4;

	final static public int REQUEST_SERVER_OVERLOAD = -5;

	/** The Sever Responded properly */
	final static public int REQUEST_SUCCEEDED = 0;

	public CABZoneService() {
		super("CABZoneService");
	}

	/**
	 * Treats the network as available whenever an active network is reported, without checking
	 * whether it is connected.
	 */
	private boolean isNetworkAvailable(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		if (networkInfo == null) {
			return false;
		}
		return true;
	}

	@Override
	protected void onHandleIntent(Intent request) {

		// Every outcome, including the offline case, is reported through this receiver, so a
		// missing extra makes the later send calls throw a NullPointerException.
		final ResultReceiver result = (ResultReceiver) request
				.getParcelableExtra(CABServiceHelper.RESULT_RECEIVER);

		if (!isNetworkAvailable(getBaseContext())) {
			Bundle bundle = new Bundle();
			// When offline, no request is made: REQUEST_ERROR is sent with a ConnectException
			// stored under RESULT_ERROR.
			Exception exc = new ConnectException();
			bundle.putSerializable(CABServiceHelper.RESULT_ERROR, exc);
			result.send(REQUEST_ERROR, bundle);
			return;
		}
		
		Log.i("polygon", "onHandelIntent()");

		// The id defaults to -1 when absent and is used only for logging.
		final long requestID = request.getLongExtra("REQUEST_ID", -1);
		String url = request.getStringExtra(CABServiceHelper.REQUEST);
		
		executeRequest(requestID, url, result);
	}

	private void executeRequest(long requestID, String url, ResultReceiver result) {
		Log.i("polygon", " executing " + requestID);
		StationZoneLoader loader = new StationZoneLoader();

		Bundle response = new Bundle();
		try {

			// load polygons
			String responseString = loader.loadStationZone(url);
			ArrayList<ArrayList<String>> polygons = loader.parseCoordinates(responseString);
			// Registration happens before the success code is sent, so the receiver is notified
			// only after the polygons are stored. The success bundle stays empty.
			CABServiceHelper.current().registerPolygon(polygons);
			
			result.send(REQUEST_SUCCEEDED, response);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.i("polygon", "malformed exception");
			result.send(REQUEST_FAILED, response);
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("polygon", "io exception");
			result.send(REQUEST_FAILED, response);
		} catch (NumberFormatException e) {
			result.send(REQUEST_FAILED, response);
			Log.i("polygon", "numberformat exception");
			e.printStackTrace();
		} catch (JSONException e) {
			Log.i("polygon", "json exception");
			result.send(REQUEST_JSON_FAULT, response);
			e.printStackTrace();
		}
	}

	private static class StationZoneLoader {
		
		protected String loadStationZone(String urlstring) throws IOException {

			StringBuffer sb = new StringBuffer();

			// setup connection via basic http authentication
			HttpURLConnection httpconnection;
			URL url;

			url = new URL(urlstring);
			// Caching is disabled so that each call fetches fresh data from the server.
			httpconnection = (HttpURLConnection) url.openConnection();
			httpconnection.setUseCaches(false);
			httpconnection.setRequestProperty("Authorization", "basic "
					+ Base64.encode("USERNAME:PASSWORD".getBytes()));

			// connect to portal
			try {
				httpconnection.connect();
				InputStream inputstream = httpconnection.getInputStream();
				try {
					// read all data from connection stream
					int ch;
					// Each byte read is appended as one char. For example, byte 0x41 becomes 'A'.
					while ((ch = inputstream.read()) != -1) {
						sb.append((char) ch);
					}
				} finally {
					inputstream.close();
				}
			} finally {
				httpconnection.disconnect();
			}

			return sb.toString();
		}

		protected ArrayList<ArrayList<String>> parseCoordinates(String responseString)
				throws NumberFormatException, JSONException {

			ArrayList<ArrayList<String>> polygons = new ArrayList<ArrayList<String>>();

			// A JSON error here ends parsing and is passed on, so the caller reports a JSON
			// fault.
			try {
				JSONArray jarray = new JSONArray(responseString);
				if (jarray != null) {
					// Polygons keep the order of the response array, and an empty array yields an
					// empty list.
					for (int i = 0; i < jarray.length(); i++) {
						JSONObject jobj = jarray.getJSONObject(i);
						ArrayList<String> polygonArray = parseJSONPolygonObject(jobj);

						polygons.add(polygonArray);

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				throw e;
			}
			return polygons;
		}

		protected ArrayList<String> parseJSONPolygonObject(JSONObject polygon) {
			ArrayList<String> pointsArray = new ArrayList<String>();

			try {

				JSONObject location = polygon.getJSONObject("location");
				JSONArray coordinates = location.getJSONArray("coordinates");
				// Only the first ring of the coordinates array is read.
				JSONArray coordinates2 = coordinates.getJSONArray(0);

				if (coordinates2 != null) {
					for (int i = 0; i < coordinates2.length(); i++) {
						JSONArray jarray = coordinates2.getJSONArray(i);
						if (jarray != null) {

							// Points are stored as [lon, lat] and are swapped here, so [13.4,
							// 52.5] becomes "52.5 / 13.4". A non-numeric value throws
							// NumberFormatException, which reaches executeRequest.
							float lat = Float.parseFloat(jarray.getString(1));
							float lon = Float.parseFloat(jarray.getString(0));
							String s = lat + " / " + lon;

							pointsArray.add(s);

						}
					}
				}
			} catch (JSONException e) {
				// A JSON error inside one polygon is only logged here. The points read so far are
				// returned, and parseCoordinates goes on to the next object.
				e.printStackTrace();
			}

			return pointsArray;
		}

	}
}

/*
 * Runs geocoding requests on the IntentService worker thread, one intent at a time, and reports
 * each result through the ResultReceiver carried in the intent. onHandleIntent copies the request
 * id into a result bundle, checks connectivity and dispatches on the action extra. Address search
 * goes to the Google geocoding web API. Reverse lookup tries the platform Geocoder before that
 * API. Storing saves a query and an address into recent search suggestions. Results come back as
 * the REQUEST_* codes, with an Address or a list of them under GeocodingServiceHelper.RESULT, or
 * an exception under RESULT_ERROR.
 */
package com.seltetec.core.location;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.SearchRecentSuggestions;

import com.seltetec.core.R;
import com.seltetec.core.debug.TraceLog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodingService extends IntentService 
{
	/**
	 * Result codes passed to ResultReceiver.send; the helper forwards them unchanged in its
	 * broadcast.
	 */
	public static final int REQUEST_NO_NETWORK = -2;
	public static final int REQUEST_FAILED = -1;
	public static final int REQUEST_SUCCEEDED = 0;
	
	public static final int GEOCODING_ADDRESS_SEARCH = 1;
	public static final int GEOCODING_ADDRESS_STORE = 2;
	public static final int GEOCODING_ADDRESS_FROM_COORDINATES = 3;

	/**
	 * Overwritten by every intent; IntentService handles intents one after another, so each
	 * request answers through its own receiver.
	 */
	private ResultReceiver resultReceiver;

	public GeocodingService()
	{
		super("GeocodingService");
	}

	private boolean isNetworkAvailable(Context context) 
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		// Only a null NetworkInfo counts as offline; the connection state is not inspected.
		return (networkInfo != null);
	}	

	@Override
	protected void onHandleIntent(Intent intent)
	{
		TraceLog.Log("geo", "intent launch");

		resultReceiver = intent.getParcelableExtra(GeocodingServiceHelper.RESULT_RECEIVER);

		Bundle data = new Bundle();

		long id = intent.getLongExtra("REQUEST_ID", -1);
		data.putLong("REQUEST_ID", id);

		if (!isNetworkAvailable(getBaseContext()))
		{
			// The caller is told there is no network even for a store request, which then
			// continues below.
			resultReceiver.send(REQUEST_NO_NETWORK, data);
			// Storing an address needs no network, so that action still runs.
			if (intent.getIntExtra(GeocodingServiceHelper.ACTION, -1) != GEOCODING_ADDRESS_STORE)
				return;
		}

		int action = intent.getIntExtra(GeocodingServiceHelper.ACTION, -1);
		
		// An action other than the three constants matches no case, and no result is sent for it.
		switch (action)
		{
		case GEOCODING_ADDRESS_SEARCH:
			TraceLog.Log("geo", "address search");
			
			searchForAddress(intent.getStringExtra("REQUEST_QUERY"), data, resultReceiver);
			break;
			
		case GEOCODING_ADDRESS_STORE:
			TraceLog.Log("geo", "address store");
			storeAddressResult(intent.getStringExtra("REQUEST_ADDRESS"), intent.getStringExtra("REQUEST_QUERY"));
			
			break;
			
		case GEOCODING_ADDRESS_FROM_COORDINATES:
			TraceLog.Log("geo", "address from coordinates");
			
			// Missing coordinates default to 0 and are still looked up as a position.
			Double lat = intent.getDoubleExtra("REQUEST_LATITUDE", 0);
			Double lng = intent.getDoubleExtra("REQUEST_LONGITUDE", 0);
			
			lookupAddress(lat, lng, data, resultReceiver);
			
			break;
		}
	}
	
	protected void storeAddressResult(String addressString, String searchQuery)
	{
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, getBaseContext().getString(R.string.search_authority), AddressSuggestionsProvider.MODE);
		suggestions.saveRecentQuery(searchQuery, addressString);
	}
	
	/**
	 * Reads the whole stream as UTF-8 in bufferSize chunks until read returns -1. Any error,
	 * including a failed close, is printed and the text read so far is returned, so a cut-off
	 * response arrives as a partial string rather than an exception.
	 */
	public String slurp(final InputStream inputStream, final int bufferSize) 
	{
		final char[] buffer = new char[bufferSize];
		final StringBuilder out = new StringBuilder();
		
		try
		{
		    final Reader in = new InputStreamReader(inputStream, "UTF-8");

		    try
		    {
			    while (true) 
			    {
			        final int rsz = in.read(buffer, 0, buffer.length);

			        if (rsz < 0)
			            break;

			        out.append(buffer, 0, rsz);
			    }
		    }
		    finally
		    {
		    	in.close();
		    }
		}
		catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }

	    return out.toString();
	}
	
	/**
	 * Fetches the geocoding JSON for a free-text address, limited to Germany with German-language
	 * results. A transport failure returns null, while a body that is not valid JSON returns an
	 * empty object, so callers face two different empty outcomes.
	 */
	private JSONObject googleAPIGetLocationInfo(String address)
	{
		String googleTopLevelDomain = "";
		try
		{
			googleTopLevelDomain = URLEncoder.encode(address, "UTF-8");
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}

		HttpGet request = new HttpGet(
						"http://maps.google.com/maps/api/geocode/json?address="
								+ googleTopLevelDomain
								+ "&ka&sensor=false&components=country:DE&language=de");
		
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder stringBuilder = new StringBuilder();
		
		try
		{
			response = client.execute(request);
			
			InputStream content = response.getEntity().getContent();
			String s = slurp(content, 4096);
			stringBuilder.append(s);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		} 
		finally
		{
			client.getConnectionManager().shutdown();
		}
	
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject = new JSONObject(stringBuilder.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jsonObject;
	}
	
	protected ArrayList<Address> googleApiGetLocationAddressList(String searchString)
	{
		// A null from the fetch, or a reply without a results array, makes the next lines throw;
		// searchForAddress catches that and retries once.
		JSONObject json = googleAPIGetLocationInfo(searchString);
		JSONArray results = json.optJSONArray("results");
		int length = results.length();

		if (length == 0)
		{
			// No results gives null, which searchForAddress turns into an empty list reported as
			// success.
			return null;
		}
		
		ArrayList<Address>addressList = new ArrayList<Address>(results.length());
		for (int i = 0; i < results.length(); i++)
		{
			// Entries that parse to null are skipped, so the list can be shorter than results.
			Address address = parseAddressFromJson(results.optJSONObject(i));
			if (address != null)
				addressList.add(address);
		}

		return addressList;
	}

	/**
	 * Runs the web search and retries it once after any exception; only a second failure reports
	 * REQUEST_FAILED with the exception. Otherwise the query is sent back with the found
	 * addresses, which may be an empty list.
	 */
	protected void searchForAddress(String searchString, Bundle data, ResultReceiver receiver)
	{
		Geocoder gc = new Geocoder(this);
		List<Address>addresslist = null;
		
		try
		{
			addresslist = googleApiGetLocationAddressList(searchString);
		}
		catch(Exception ex)
		{
			TraceLog.Log("geo", "exception in address search");
			
			ex.printStackTrace();
			
			try
			{
				addresslist = googleApiGetLocationAddressList(searchString);
			}
			catch(Exception ex2)
			{
				data.putSerializable(GeocodingServiceHelper.RESULT_ERROR, ex2);
				receiver.send(REQUEST_FAILED, data);
				return;
			}
		}
		
		if (addresslist == null)
			addresslist = new ArrayList<Address>();
			
		// Copied into an ArrayList because putParcelableArrayList accepts only that type.
		ArrayList<Address>list = new ArrayList<Address>(addresslist.size());
		
		for (Address address : addresslist)
		{
			list.add(address);
		}

		data.putString("REQUEST_QUERY", searchString);
		data.putParcelableArrayList(GeocodingServiceHelper.RESULT, list);
		receiver.send(REQUEST_SUCCEEDED, data);
	}

	/**
	 * Posts the query parameters to the geocoding endpoint and parses the reply. Any network error
	 * or unparsable body yields an empty JSONObject, never null. A null response leaves the body
	 * empty, which then fails to parse and gives the same empty object.
	 */
	protected JSONObject getLocationInfo(String parameters)
	{
		StringBuilder stringBuilder = new StringBuilder();
		JSONObject obj = new JSONObject();

		try
		{
			String request = String.format("http://maps.googleapis.com/maps/api/geocode/json?%s&sensor=true&language=de&components=country:DE", parameters);
			TraceLog.Log("geo", request);
			HttpPost httppost = new HttpPost(request);

			HttpClient client = new DefaultHttpClient();

			try
			{
				HttpResponse response = client.execute(httppost);

				if (response != null)
				{
					String s = EntityUtils.toString(response.getEntity(), "UTF-8");
					TraceLog.Log("geo", s);
					stringBuilder.append(s);
				}
			}
			finally
			{
				client.getConnectionManager().shutdown();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return obj;
		}

		try
		{
			obj = new JSONObject(stringBuilder.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return obj;
	}
	
	protected JSONObject getLocationInfo(double lat, double lng)
	{
		// Locale.US keeps a dot as the decimal separator whatever the device locale: 52.52, 13.405
		// becomes "latlng=52.520000,13.405000", whereas a German locale would write commas inside
		// the numbers.
		return getLocationInfo(String.format(Locale.US, "latlng=%f,%f", lat, lng));
	}

	/**
	 * Builds an Address from the first web result only, keeping the requested coordinates rather
	 * than the result's own. The formatted address loses its last comma-separated part, so "Street
	 * 1, 12345 City, Country" becomes "Street 1, 12345 City". No results, or a first entry that is
	 * not an object, gives null.
	 */
	protected Address googleApiLookupAddress(double lat, double lng)
	{
		JSONObject jsonObject = getLocationInfo(lat, lng);

		JSONArray resultsObjectArray = jsonObject.optJSONArray("results");

		if (resultsObjectArray != null && resultsObjectArray.length() > 0)
		{
			JSONObject oneResultObject = resultsObjectArray.optJSONObject(0);

			Address result = new Address(Locale.getDefault());

			result.setLatitude(lat);
			result.setLongitude(lng);
			
			if (oneResultObject != null)
			{
				String address = oneResultObject.optString("formatted_address");
				
				int index = address.lastIndexOf(",");
				if (index > 0)
				{
					address = address.substring(0, index);
				}
				
				result.setAddressLine(0, address);
			}
			else
			{
				result = null;
			}

			return result;
		}

		return null;
	}

	/**
	 * Asks the platform Geocoder for one result; an empty answer or any exception gives null.
	 */
	private Address geocoderLookupAddress(double lat, double lng)
	{
		Address address = null;

		try
		{
			Geocoder gc = new Geocoder(this);
			List<Address>addresslist = gc.getFromLocation(lat, lng, 1);

			if (addresslist.size() > 0)
				address = addresslist.get(0);
			else
				TraceLog.Log("geo", "no address returned");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return address;
	}

	/**
	 * On API 9 and later the platform Geocoder is used when present and the web API otherwise;
	 * below API 9 only the Geocoder is tried. A null from the Geocoder is returned as is, without
	 * trying the web API here.
	 */
	protected Address lookupAddress(double lat, double lng)
	{
		if (Build.VERSION.SDK_INT >= 9)
		{
			if (Geocoder.isPresent())
			{
				TraceLog.Log("geo", "geocoder present");

				try
				{
					return geocoderLookupAddress(lat, lng);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			TraceLog.Log("geo", "geocoder not present");

			return googleApiLookupAddress(lat, lng);
		}
		else
		{
			TraceLog.Log("geo", "geocoder old OS");
			return geocoderLookupAddress(lat, lng);
		}
	}

	/**
	 * Reports a reverse-lookup result. When lookupAddress gives null or throws, the web API is
	 * queried directly, and its answer is sent as REQUEST_SUCCEEDED even if it is null, so
	 * receivers must handle a missing address on success. Only an exception from that second
	 * attempt reports REQUEST_FAILED.
	 */
	protected void lookupAddress(double lat, double lng, Bundle data,
			ResultReceiver receiver)
	{
		Address address = null;
		
		try
		{
			address = lookupAddress(lat, lng);
			if (address != null)
			{
				TraceLog.Log("geo", "got address " + address);
				data.putParcelable(GeocodingServiceHelper.RESULT, address);
				receiver.send(REQUEST_SUCCEEDED, data);
				return;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		try
		{
			TraceLog.Log("geo", "geocoder not present");

			address = googleApiLookupAddress(lat, lng);
			TraceLog.Log("geo", "got address " + address);
			data.putParcelable(GeocodingServiceHelper.RESULT, address);
			receiver.send(REQUEST_SUCCEEDED, data);
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
			data.putSerializable(GeocodingServiceHelper.RESULT_ERROR, e2);
			receiver.send(REQUEST_FAILED, data);
		}
	}

	/**
	 * Turns one web result into an Address whose single line is formatted_address without its last
	 * comma-separated part. Without geometry the address has no coordinates; a location lacking
	 * lat or lng returns null, which the caller drops.
	 */
	private Address parseAddressFromJson(JSONObject jsResult)
	{
		Address result = new Address(Locale.getDefault());

		String address = jsResult.optString("formatted_address");
		
		int index = address.lastIndexOf(",");
		if (index > 0)
		{
			address = address.substring(0, index);
		}
		
		result.setAddressLine(0, address);

		JSONObject geometry = jsResult.optJSONObject("geometry");

		if (geometry != null)
		{
			JSONObject jsLocation = geometry.optJSONObject("location");

			try
			{
				double latitude = jsLocation.getDouble("lat");
				double longitude = jsLocation.getDouble("lng");

				result.setLatitude(latitude);
				result.setLongitude(longitude);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return null;
			}
		}

		return result;
	}
}

/*
 * Starts GeocodingService requests from any context and rebroadcasts their results inside the app.
 * Callers first call EnsureCurrent to create the process-wide instance, which also sets
 * INTENT_RESULT_GEOCODING from the package name, then use Current() to start searches, reverse
 * lookups or suggestion stores. Each start returns a random request id. The service answers
 * through a ResultReceiver, and for search and reverse lookup the helper rebroadcasts that answer
 * with the id through LocalBroadcastManager, so listeners registered for INTENT_RESULT_GEOCODING
 * match replies by REQUEST_ID.
 */
package com.seltetec.core.location;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.seltetec.core.debug.TraceLog;

import java.util.UUID;

public class GeocodingServiceHelper
{
	/**
	 * Stays null until EnsureCurrent creates the first instance.
	 */
	public static String INTENT_RESULT_GEOCODING;
	public static String RESULT = "RESULT";
	public static final String RESULT_CODE = "RESULT_CODE";
	public static String RESULT_ERROR = "RESULT_ERROR";
	public static String RESULT_RECEIVER = "RESULT_RECEIVER";
	public static String REQUEST = "REQUEST";
	public static String ACTION = "ACTION";
	public static final String REQUEST_ID = "REQUEST_ID";
	public static final String LOOKUP_ID = "LOOKUP_ID";
	public static final String REQUEST_QUERY = "REQUEST_QUERY";
	public static final String REQUEST_ADDRESS = "REQUEST_ADDRESS";
	public static final String REQUEST_LATITUDE = "REQUEST_LATITUDE";
	public static final String REQUEST_LONGITUDE = "REQUEST_LONGITUDE";

	private static GeocodingServiceHelper curent;
	private static Object lock = new Object();
	
	private Context context;
	
	private GeocodingServiceHelper(Context ctx)
	{
		// The application context is kept so the long-lived singleton holds no reference to an
		// activity.
		context = ctx.getApplicationContext();
		INTENT_RESULT_GEOCODING = "intent.geocoding." + ctx.getPackageName();
	}
	
	/**
	 * Creates the instance once under lock; later calls, even with another context, keep the first
	 * one.
	 */
	public static void EnsureCurrent(Context ctx)
	{
		synchronized (lock)
		{
			if (curent == null)
				curent = new GeocodingServiceHelper(ctx);
		}
	}
	
	/**
	 * Returns null until EnsureCurrent has run.
	 */
	public static GeocodingServiceHelper Current()
	{
		return curent;
	}

	public long addressFromCoordinates(final double lat, final double lng)
	{
		return addressFromCoordinates(lat, lng, null);
	}
	
	public long addressFromCoordinates(final double lat, final double lng, final String lookupId)
	{
		final long requestid = generateRequestID();
		ResultReceiver resultReceiver = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				TraceLog.Log("geo helper", "3 result code " + resultCode);
				
				// The optional lookupId travels in the result bundle so a caller can tell apart
				// several lookups it started.
				if (lookupId != null)
					resultData.putString(LOOKUP_ID, lookupId);
				
				broadcastResponse(requestid, resultCode, resultData);
			}
		};

		Intent i = new Intent(context, GeocodingService.class);

		i.putExtra(REQUEST_ID, requestid);
		
		i.putExtra(RESULT_RECEIVER, resultReceiver);
		i.putExtra(REQUEST_LATITUDE, lat);
		i.putExtra(REQUEST_LONGITUDE, lng);
		
		i.putExtra(ACTION, GeocodingService.GEOCODING_ADDRESS_FROM_COORDINATES);
		
		TraceLog.Log("geo", "start service 3");
		context.startService(i);
		return requestid;
	}
	
	public long searchForAddress(final String queryString)
	{
		final long requestid = generateRequestID();
		ResultReceiver resultReceiver = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				TraceLog.Log("geo helper", "1 result code " + resultCode);
				broadcastResponse(requestid, resultCode, resultData);
			}
		};

		Intent i = new Intent(context, GeocodingService.class);

		i.putExtra(REQUEST_ID, requestid);		
		i.putExtra(RESULT_RECEIVER, resultReceiver);
		i.putExtra(ACTION, GeocodingService.GEOCODING_ADDRESS_SEARCH);
		i.putExtra(REQUEST_QUERY, queryString);
		
		TraceLog.Log("geo", "start service 1");
		context.startService(i);

		return requestid;
	}
	
	public long storeAddressResult(String result, String queryString)
	{
		final long requestid = generateRequestID();
		ResultReceiver resultReceiver = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				// Store results are only logged and never broadcast, so no reply arrives to match
				// the returned id.
				TraceLog.Log("geo helper", "2 result code " + resultCode);
			}
		};

		Intent i = new Intent(context, GeocodingService.class);

		i.putExtra(REQUEST_ID, requestid);		
		i.putExtra(RESULT_RECEIVER, resultReceiver);
		i.putExtra(ACTION, GeocodingService.GEOCODING_ADDRESS_STORE);
		i.putExtra(REQUEST_QUERY, queryString);
		i.putExtra(REQUEST_ADDRESS, result);
		
		TraceLog.Log("geo", "start service 2");
		context.startService(i);

		return requestid;
	}
	
	//sends a broadcast to all the receivers that are registered to
	//handle 'INTENT_RESULT_GEOCODING' intents
	private void broadcastResponse(long requestid, int resultCode, Bundle data)
	{
		// broadcast our reply to anyone who might be interested
		Intent reponseIntent = new Intent(INTENT_RESULT_GEOCODING);
		reponseIntent.putExtra(REQUEST_ID, requestid);
		reponseIntent.putExtra(RESULT_CODE, resultCode);
		// The service bundle is nested whole under RESULT, so the address or list sits at RESULT
		// inside the RESULT extra, next to the service's own REQUEST_ID and REQUEST_QUERY entries.
		reponseIntent.putExtra(RESULT, data);
		
		TraceLog.Log("geo helper", "broadcast " + INTENT_RESULT_GEOCODING);
		
		LocalBroadcastManager.getInstance(context).sendBroadcast(reponseIntent);
	}
	
	private long generateRequestID()
	{
		// The low 64 bits of a random UUID; collisions are unlikely but not excluded.
		return UUID.randomUUID().getLeastSignificantBits();
	}
	
    //provides a short version of the address: the first address line up to its first comma
	public static String getShortAddressString(Address mAddress)
	{
		if (mAddress == null)
			return "";
		
		// getMaxAddressLineIndex is -1 when the address has no lines, which makes returnCount
		// negative and falls back to toString.
		int maxLine = 1;
		int returnCount = Math.min(maxLine, mAddress.getMaxAddressLineIndex());
		
		if (returnCount < 0)
			return mAddress.toString();
		
		String s = mAddress.getAddressLine(0);
		
		int index = s.indexOf(',');
		// index > 0 keeps the whole line when it has no comma or starts with one; "Street 1, City"
		// gives "Street 1".
		if (index > 0)
			return s.substring(0, index);
		
		return s;
	}
	
	/**
	 * Joins the first line and, if present, the second with a bare comma; an address with lines
	 * "a", "b" and "c" gives "a,b".
	 */
	public static String getAddressString(Address mAddress)
	{
		if (mAddress == null)
			return "";
		
		int maxLine = 1;
		int returnCount = Math.min(maxLine, mAddress.getMaxAddressLineIndex());
		
		if (returnCount < 0)
			return mAddress.toString();
		
		String s = mAddress.getAddressLine(0);
		
		for (int i = 1; i <= returnCount; i++)
			s += "," + mAddress.getAddressLine(i);
		
		return s;
	}
}

/*
 * Gates debug logging behind a process-wide flag that Setup decides: a package signed with the
 * debug certificate turns it on, and otherwise the manifest meta-data flag does. Log and
 * logStackTrace do nothing until that flag is true, so messages sent before Setup runs are
 * dropped. The flag and its initialized marker are plain static fields shared by every caller in
 * the process.
 */
package com.seltetec.core.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

public class TraceLog
{
	public static void logStackTrace()
	{
		if (!debuggable)
			return;
		
		try
		{
			final ArrayList<String> stack = new ArrayList<String>();
			// reading from the empty list throws, so the stack trace gets printed
			String s = stack.get(1);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends at most the first 500 characters under the tag "result", in pieces of 200. A
	 * 450-character text goes out as 0–200, 200–400 and 400–450, and anything past 500 is
	 * discarded. The debug check happens in Log(tag, text).
	 */
	public static void Log(String text)
	{
		int startIndex = 0;
		int chunkSize = 200;
		int bounds = 500;
		int max = Math.min(text.length(), bounds);

		while (startIndex < max)
		{
			String newToLog = text.substring(startIndex, Math.min(max, startIndex + chunkSize));
			Log("result", newToLog);
			
			startIndex += chunkSize;
		}
	}
	
	public static void Log(String tag, String text)
	{
		if (!debuggable)
			return;
		
		Log.d(tag, text);
	}
	
	private static boolean debuggableInitialized = false;
	private static boolean debuggable = false;
	
	public static boolean debuggable()
	{
		return debuggable;
	}
	
	/**
	 * Reads the boolean meta-data "com.seltetec.tracelog" from the manifest; a missing bundle, key
	 * or package gives false.
	 */
	private static boolean debugEnabled(Context ctx)
	{
    	try
	 	{
	    	PackageManager pm = ctx.getPackageManager();
	    	ApplicationInfo ai = pm.getApplicationInfo( ctx.getPackageName(), PackageManager.GET_META_DATA );
	    	Bundle bundle = ai.metaData;
	    	return bundle != null && bundle.getBoolean("com.seltetec.tracelog", false);
	 	} 
	 	catch (PackageManager.NameNotFoundException nnnfe) 
	 	{
	 	} 
    	
    	return false;
	}

	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

	/**
	 * Reports whether any signing certificate's subject equals DEBUG_DN. The loop breaks on the
	 * first match, so b ends true if any certificate matched even though each pass overwrites it.
	 * A missing package or an unparsable certificate gives false.
	 */
	private static boolean isDebugBuild(Context ctx) 
	{
		final boolean debug;

		try 
		{
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), PackageManager.GET_SIGNATURES);

			Signature signatures [] = pi.signatures;
			
			boolean b = false;

			for (int i = 0; i < signatures.length; i++) 
			{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");

				ByteArrayInputStream stream = new ByteArrayInputStream(
						signatures[i].toByteArray());

				X509Certificate cert = (X509Certificate) cf
						.generateCertificate(stream);

				b = cert.getSubjectX500Principal().equals(DEBUG_DN);
				
				if (b)
					break;
			}

			debug = b;
		} 
		catch (android.content.pm.PackageManager.NameNotFoundException e) 
		{
			return false;
		} 
		catch (CertificateException e) 
		{
			return false;
		} 

		return debug;
	}
	
	// call this function at the startup of the activity
	public static void Setup(Context ctx)
	{
		if (debuggableInitialized)
			return;

		// Runs when debuggable is already true but initialization has not been recorded; it
		// returns without setting debuggableInitialized.
		if (debuggable)
		{
			Log.d("debug", "debug turned on by default");
			return;
		}
		
		debuggable = isDebugBuild(ctx);
		
		if (debuggable)
			Log.d("debug", "debug build detected: " + debuggable);
		
		// The manifest flag is read only when the signature check gave false, so a debug-signed
		// build logs even if the meta-data says false.
		if (!debuggable)
		{
			debuggable = debugEnabled(ctx);
			Log.d("debug", "debug enabled in manifest: " + debuggable);
		}

		// Set last so later calls return at once without repeating the package checks.
		debuggableInitialized = true;
	}
}

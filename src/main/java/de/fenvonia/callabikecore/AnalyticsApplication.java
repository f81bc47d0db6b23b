/*
 * Sends screen views, events and exception reports to a Google Analytics tracker shared through a
 * lazily built singleton. The singleton takes the application context from CABCoreApplication on
 * first use. Every send method checks the enabled flag, which setAnalytics toggles, and exceptions
 * are described by their full stack trace.
 */
package de.fenvonia.callabikecore;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.seltetec.core.logging.TraceLog;
import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.fenvonia.callabike2core.R;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class AnalyticsApplication
{

	/**
	 * Volatile, so the double-checked lock in getCurrent never hands a partly constructed instance
	 * to another thread.
	 */
	private static volatile AnalyticsApplication current;
	private Tracker tracker;
	private boolean enabled = true;

	public AnalyticsApplication (Context applicationContext)
	{
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(applicationContext);
		// The tracker id comes from a string resource, and automatic activity tracking is off, so
		// screens are reported only through sendScreen.
		tracker = analytics.newTracker(applicationContext.getResources().getString(R.string.ga_release_key));
		tracker.enableAutoActivityTracking(false);
		tracker.setSessionTimeout(300);  // 5 Minuten
		tracker.setAnonymizeIp(true);
	}

	public static AnalyticsApplication getCurrent()
	{
		//double checked locking
		if (current == null) {
			synchronized (AnalyticsApplication.class) {
				if (current == null) {
					current = new AnalyticsApplication(CABCoreApplication.getAppContext());
				}
			}
		}
		return current;
	}

	public void sendException(Throwable throwable)
	{
		if (enabled) {
			// Reported as fatal; sendNonFatalException differs only in that flag, and the parser
			// ignores the thread name passed to it.
			tracker.send(new HitBuilders.ExceptionBuilder()
					.setDescription(new TraceExceptionParser().getDescription(Thread.currentThread().getName(), throwable))
					.setFatal(true)
					.build());
		}
	}

	public void sendNonFatalException(Throwable throwable)
	{
		if (enabled) {
			tracker.send(new HitBuilders.ExceptionBuilder()
					.setDescription(new TraceExceptionParser().getDescription(Thread.currentThread().getName(), throwable))
					.setFatal(false)
					.build());
		}
	}

	public void sendScreen(String screenName)
	{
		if (tracker != null && isEnabled()) {
			Log.i("GA", "screen name: " + screenName);
			tracker.setScreenName(screenName);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	public void sendEvent(String category, String action)
	{
		// A null label leaves the event without one.
		sendEvent(category, action, null);
	}

	public void sendEvent(String category, String action, @Nullable String label)
	{
		// Logged before the enabled check, so this runs even when analytics is disabled.
		TraceLog.Log("GA", "send event category : " + category + " action : " + action);
		if (tracker != null && isEnabled()) {
			HitBuilders.EventBuilder hb = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
			if (label != null)
				hb.setLabel(label);
			tracker.send(hb.build());
		}
	}

	public void setAnalytics(boolean sendAnalytics)
	{
		// Affects only later sends; the tracker itself stays configured.
		this.enabled = sendAnalytics;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	private static class TraceExceptionParser implements ExceptionParser
	{

		@Override
		public String getDescription(String threadName, Throwable throwable)
		{
			return ExceptionUtils.getStackTrace(throwable);
		}
	}
}

/*
 * Receives a location fix, or a notice that waiting for one timed out.
 */
package com.seltetec.core.location;

import android.location.Location;

public interface LocationFixListener
{
	public void onLocationFixReceived(Location location);
	public void onLocationFixTimedOut();
}

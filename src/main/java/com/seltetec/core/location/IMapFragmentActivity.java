/*
 * Callback through which an activity receives its map fragment once it is ready.
 */
package com.seltetec.core.location;

import androidx.fragment.app.Fragment;

public interface IMapFragmentActivity
{
	public void mapFragmentReady(Fragment mapFragment);
}

/*
 * Callback that hands restored saved instance state to a listener.
 */
package de.fenvonia.callabikecore.util;

import android.os.Bundle;

public interface RestoreInstanceStateListener
{
    void onRestoreInstanceState(Bundle savedInstanceState);
}

package de.fenvonia.callabike.util;

import android.os.Bundle;

/**
 * Provides callback used to restore Activity or Fragment instance state.
 */
public interface RestoreInstanceStateListener {

    /**
     * Callback for instance state restore.
     *
     * @param savedInstanceState the state to restore from
     */
    void onRestoreInstanceState(Bundle savedInstanceState);
}

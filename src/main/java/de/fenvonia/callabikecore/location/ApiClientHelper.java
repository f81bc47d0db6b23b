/*
 * Owns a GoogleApiClient for the location API and ties its connection to the host activity's
 * lifecycle. onResume connects, onPause disconnects, and a successful connection is forwarded to
 * the OnConnectedListener. A failed connection either launches the platform resolution flow with
 * request code 1001, whose result comes back through onActivityResult, or shows an error dialog. A
 * static resolvingError flag, shared with the nested dialog fragment and saved across activity
 * recreation, stops a second connect or resolution while one is in progress.
 */
package de.fenvonia.callabikecore.location;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.seltetec.core.logging.TraceLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * The activity must forward create, onActivityResult, onSaveInstanceState, onPause and onResume
 * for the resolution flow to complete.
 */
public class ApiClientHelper implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public interface OnConnectedListener {
        void onApiClientConnected(Bundle connectionHint, GoogleApiClient googleApiClient);
    }

    // Request code to use when launching the resolution activity
    public static final int REQUEST_RESOLVE_ERROR = 1001;
    // Bundle key for the error code passed to the error dialog
    private static final String DIALOG_ERROR = "dialog_error";
    // Bool to track whether the app is already resolving an error
    private static boolean resolvingError = false;
    // Bundle key for saving previous connection state
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    private static final String LOG_TAG = "Google API Client";

    private FragmentActivity hostActivity;
    private GoogleApiClient googleApiClient;
    private OnConnectedListener connectedListener;

    /**
     * Registers this object for both connection callbacks before build, so onConnected and
     * onConnectionFailed arrive here.
     */
    public ApiClientHelper(FragmentActivity hostActivity, OnConnectedListener connectionListener) {
        this.hostActivity = hostActivity;
        this.connectedListener = connectionListener;
        googleApiClient = new GoogleApiClient.Builder(hostActivity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public void create(Bundle savedInstanceState) {
        // Restores the flag so a recreated activity does not start another resolution while one is
        // still on screen.
        resolvingError = (savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false));
    }

    /**
     * Only request code 1001 is handled. The flag is always cleared, but a reconnect happens only
     * on RESULT_OK and only if the client is neither connecting nor connected.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_RESOLVE_ERROR: {
                resolvingError = false;
                if (resultCode == hostActivity.RESULT_OK) {
                    if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                        googleApiClient.connect();
                    }
                }
                break;
            }
        }
    }

    /**
     * Skipped while a resolution or error dialog is pending.
     */
    public void connect() {
        if (!resolvingError) {
            googleApiClient.connect();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_RESOLVING_ERROR, resolvingError);
    }

    public void onPause() {
        googleApiClient.disconnect();
    }

    public void onResume() {
        connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (connectedListener != null) {
            connectedListener.onApiClientConnected(bundle, googleApiClient);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logs the cause code; no reconnect is attempted here.
        TraceLog.Log(LOG_TAG, "google api connection suspended " + " because of: " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Ignored while already resolving, so repeated failures produce one resolution at a time.
        if (!resolvingError) {
            if (result.hasResolution()) {
                try {
                    // Set before starting the resolution so that any further failure in the
                    // meantime is ignored.
                    resolvingError = true;
                    result.startResolutionForResult(hostActivity, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    resolvingError = false;
                    // If the intent cannot be sent, the flag is cleared and a fresh connect is
                    // tried, which can lead back here.
                    googleApiClient.connect();
                }
            } else {
                // Show dialog using GooglePlayServicesUtil.getErrorDialog()
                showErrorDialog(result.getErrorCode());
                // Stays set until the dialog is dismissed.
                resolvingError = true;
            }
        }
    }

    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // The code travels in the fragment's arguments, which survive fragment recreation, rather
        // than in a field.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(hostActivity.getSupportFragmentManager(), "errordialog");
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    // Fragment to display an error dialog
    public static class ErrorDialogFragment extends DialogFragment {

        /**
         * The framework needs a public no-argument constructor to re-create the fragment.
         */
        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            return GooglePlayServicesUtil.getErrorDialog(errorCode,
                    this.getActivity(), REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Dismissal clears the static flag, allowing connect to run again.
            resolvingError = false;
        }
    }

}

/*
 * Wraps a GoogleApiClient built with the LocationServices API and ties its connection to the host
 * activity's lifecycle. The host must forward create, onResume, onPause, onSaveInstanceState and
 * onActivityResult. onResume connects, onPause disconnects, and a successful connection is passed
 * to the OnConnectedListener. When a connection fails, the helper either starts the Play services
 * resolution activity or shows an error dialog. Until that flow ends, the resolvingError flag
 * blocks new connect attempts.
 */
package de.fenvonia.callabike.location;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import timber.log.Timber;

public class ApiClientHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    private static final String LOG_TAG = "Google API Client";
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Public so the host can recognise this request. Both the resolution activity and the error
     * dialog report back under it.
     */
    public static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Static, so it is shared by every instance and reachable from the static
     * ErrorDialogFragment's onDismiss. It is true while a resolution or an error dialog is
     * pending.
     */
    private static boolean resolvingError;
    private GoogleApiClient googleApiClient;
    private OnConnectedListener connectedListener;
    private FragmentActivity hostActivity;

    public ApiClientHelper(FragmentActivity activity,
            OnConnectedListener listener) {
        this.hostActivity = activity;
        connectedListener = listener;

        googleApiClient = new GoogleApiClient.Builder(hostActivity)
                .addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

    }

    public void create(Bundle savedInstanceState) {
        // A null bundle, as on a first start, leaves the flag false.
        resolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_RESOLVE_ERROR:
                // Cleared whatever the result, but only RESULT_OK starts a new connection. Other
                // request codes are ignored.
                resolvingError = false;
                if (resultCode == Activity.RESULT_OK) {
                    // Make sure the app is not already connected or attempting
                    // to connect
                    if (!googleApiClient.isConnecting()
                            && !googleApiClient.isConnected()) {
                        googleApiClient.connect();
                    }
                }
                break;
        }
    }

    public void connect() {
        // While resolving, connecting is skipped. The flag is cleared by onActivityResult or by
        // dismissing the error dialog.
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
        // Without a listener, the connection still succeeds but no one is told.
        if (connectedListener != null) {
            connectedListener.onApiClientConnected(bundle, googleApiClient);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Timber.w("google api connection suspended  because of: " + cause );
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (resolvingError) {
            // Already attempting to resolve an error.
            return;
        } else if (result.hasResolution()) {
            try {
                // Set before launching, so any further failure callback returns early instead of
                // starting a second resolution.
                resolvingError = true;
                result.startResolutionForResult(hostActivity, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                resolvingError = false;
                googleApiClient.connect();
            }
        } else {
            // Show dialog using GooglePlayServicesUtil.getErrorDialog()
            showErrorDialog(result.getErrorCode());
            // Cleared again in ErrorDialogFragment.onDismiss.
            resolvingError = true;
        }
    }

    private void showErrorDialog(int errorCode) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(hostActivity.getSupportFragmentManager(), "errordialog");
    }

    // Fragment to display an error dialog
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * A public no-argument constructor lets the framework re-create the fragment. For that
         * reason, the error code travels in the arguments bundle rather than as a constructor
         * parameter.
         */
        public ErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = getArguments().getInt(DIALOG_ERROR);
            // Passing the request code means a resolution started from the dialog returns to the
            // activity under REQUEST_RESOLVE_ERROR, so the host can route it to onActivityResult.
            return GooglePlayServicesUtil.getErrorDialog(errorCode,
                    this.getActivity(), REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            resolvingError = false;
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public interface OnConnectedListener {
        void onApiClientConnected(Bundle bundle,
                                  GoogleApiClient googleApiClient);
    }
}

/*
 * Shared base for the app's screens. On create it loads preferences and the saved customer info,
 * and it starts the service, remote and geocoding helpers until the application reports its
 * initial setup done. The subclass hook onPostSetupCreate then runs once, from onStart or from
 * setupFinished. Renting and reserving send a request through the service helper, register a local
 * broadcast receiver keyed by the returned request ID, and show progress until that receiver gets
 * the result. Responses are parsed as SOAP, failures go through handleErrorCases, and the last
 * rental's code, bike number and time survive recreation in the instance state bundle.
 */
package de.fenvonia.callabike;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.seltetec.core.debug.TraceLog;
import com.seltetec.core.location.GeocodingServiceHelper;
import com.seltetec.core.ui.IActivityWithSetup;

import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.data.CustomerInfo;
import de.fenvonia.callabike.apiclient.data.Reservation;
import de.fenvonia.callabike.apiclient.lib.CABHelperKt;
import de.fenvonia.callabike.apiclient.lib.CABService;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.constants.PrefKeys;
import de.fenvonia.callabike.dialogs.DialogCreator;
import de.fenvonia.callabike.dialogs.IBikeNrEntry;
import de.fenvonia.callabike.dialogs.IRentBike;
import de.fenvonia.callabike.dialogs.ISimpleDialog;
import de.fenvonia.callabike.dialogs.SimpleMessageDialog;
import de.fenvonia.callabike.remote.RemoteController;
import de.fenvonia.callabike.ui.CABCoreMain;
import de.fenvonia.callabike.ui.LoginActivity;
import de.fenvonia.callabike.ui.ReportDamageWebActivity;
import de.fenvonia.callabike.util.DialogFactory;
import de.fenvonia.callabike.util.InAppUpdateUtils;
import de.fenvonia.callabike.util.InAppUpdateUtilsKt;
import de.fenvonia.callabike.util.TimeoutHolder;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;

import timber.log.Timber;

/**
 * base class for this package
 */
public abstract class CABBaseActivity extends AppCompatActivity implements ISimpleDialog, IActivityWithSetup,
        IBikeNrEntry, IRentBike {

    /**
     * Caps how many times onActivityResult restarts a failed in-app update flow. The count is kept
     * in updateTries and starts at zero for each activity instance.
     */
    private static final int MAX_UPDATE_TRIES = 3;

    //dialog ids
    public static final int DIALOG_RENT_INFO = 1;
    /**
     * Together with DIALOG_RENT_INFO, this is one of the request IDs that clickedOther acts on.
     */
    public static final int DIALOG_REMOTE_INFO = 2;
    public static final int DIALOG_CONFIRM_SIGNUP = 3;
    public static final int DIALOG_LOCATION_SERVICE = 4;
    public static final int DIALOG_LOCATION_PERMISSION = 5;

    //saving state
    private static String CODE_KEY = "DIALOG_CODE";
    /**
     * Bundle keys for the last rental's opening code, bike number and time, and for the
     * pending-dialog flag. onSaveInstanceState writes them only when all three strings are
     * non-empty, and onCreate reads them back.
     */
    private static String BIKENR_KEY = "DIALOG_BIKENR";
    private static String TIME_KEY = " DIALOG_TIME";
    private static String SHOW_KEY = "DIALOG_SHOW";

    public Toolbar toolbar;
    protected SharedPreferences settings;
    /**
     * Bundle passed to onPostSetupCreate. It is stored only in onCreate's branch for incomplete
     * setup, and it is set to null once the hook has run.
     */
    Bundle savedInstanceState;

    /**
     * Holds the most recent dialog from showProgressDialog. Each call replaces the reference, so
     * hideProgressDialog dismisses only the latest one.
     */
    public Dialog progressDialog;

    /**
     * Formatted into the message text that clickedOK sends to the callback URI.
     */
    String openingCode = "";
    /**
     * Makes onPostSetupCreate run at most once per instance, whether onStart or setupFinished
     * reaches it first.
     */
    private boolean postCreateDidRun = false;
    /**
     * Set when a rental succeeds while the activity is finishing. onResumeFragments then shows the
     * rent info dialog, and the flag survives recreation through SHOW_KEY.
     */
    private boolean showRentInfoDialog = false;
    /**
     * Last successful rental's opening code, bike number and rent time, filled in by the rent
     * receiver. Empty strings mean there is nothing to restore, and values restored as null from a
     * bundle without these keys also count as empty for TextUtils.isEmpty.
     */
    private String code = "", bikeNr = "", time = "";
    private int updateTries = 0;

    /**
     * Assumes the application object is an App; the cast throws otherwise.
     */
    protected final App getCABApplication() {
        return (App) getApplication();
    }

    /**
     * All three map checks read MAP_MODE with MAP_TYPE_NORMAL as the default, so with no saved
     * preference this returns true and the other two return false.
     */
    public boolean isMapNormal() {
        return settings.getInt(PrefKeys.MAP_MODE, GoogleMap.MAP_TYPE_NORMAL) == GoogleMap.MAP_TYPE_NORMAL;
    }

    public boolean isMapSattelite() {
        return settings.getInt(PrefKeys.MAP_MODE, GoogleMap.MAP_TYPE_NORMAL) == GoogleMap.MAP_TYPE_SATELLITE;
    }

    public boolean isMapTerrain() {
        return settings.getInt(PrefKeys.MAP_MODE, GoogleMap.MAP_TYPE_NORMAL) == GoogleMap.MAP_TYPE_TERRAIN;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Shows the deferred dialog once: the flag is cleared first, and the dialog appears only
        // when code, time and bike number are all non-empty.
        if (showRentInfoDialog) {
            showRentInfoDialog = false;
            if (!(TextUtils.isEmpty(code) || TextUtils.isEmpty(time) || TextUtils.isEmpty(bikeNr))) {
                CABHelperKt.showRentInfoDialog(bikeNr, code, this, null);
            }
        }
    }

    @Override
    public void onCreate(Bundle inState) {
        TraceLog.Log("base activity", "onCreate " + getClass().getSimpleName());
        super.onCreate(inState);

        // Preferences are loaded first because both setup branches and the map checks read
        // settings.
        settings = getSharedPreferences(getString(R.string.pref_filename), MODE_PRIVATE);

        // Restores the pending rent info dialog. With a bundle that lacks these keys, the strings
        // become null and the flag becomes false.
        if (inState != null) {
            code = inState.getString(CODE_KEY);
            bikeNr = inState.getString(BIKENR_KEY);
            time = inState.getString(TIME_KEY);
            showRentInfoDialog = inState.getBoolean(SHOW_KEY);
        }

        // When setup is already complete, only customer info is reloaded. Otherwise the bundle is
        // kept for onPostSetupCreate and the service, remote controller and geocoding helpers are
        // started.
        if (getCABApplication().initialSetupCompleted()) {
            TraceLog.Log("base activity", "setup already completed");
            getCABApplication().readCustomerInfoFromFile();
        } else {
            this.savedInstanceState = inState;

            getCABApplication().readCustomerInfoFromFile();
            this.settings = getSharedPreferences(getString(R.string.pref_filename), MODE_PRIVATE);
            CABServiceHelper.EnsureCurrent(this.settings, this);
            RemoteController.Init(this.getCABApplication());
            GeocodingServiceHelper.EnsureCurrent(getApplicationContext());
        }

        //updates
        InAppUpdateUtilsKt.checkForInAppUpdates(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves rental data only when all three values exist, so a bundle holds either the full
        // set or none of it. Customer info is also written to file on each save.
        if (!(TextUtils.isEmpty(code) || TextUtils.isEmpty(time) || TextUtils.isEmpty(bikeNr))) {
            outState.putString(CODE_KEY, code);
            outState.putString(BIKENR_KEY, bikeNr);
            outState.putString(TIME_KEY, time);

            outState.putBoolean(SHOW_KEY, showRentInfoDialog);
        }

        ((App) getApplication()).saveCustomerInfoToFile();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reloads customer info and starts the service, geocoding and remote helpers again after
        // recreation, whatever the setup state was in onCreate.
        super.onRestoreInstanceState(savedInstanceState);

        ((App) getApplication()).readCustomerInfoFromFile();

        this.settings = getSharedPreferences(getString(R.string.pref_filename), MODE_PRIVATE);
        CABServiceHelper.EnsureCurrent(this.settings, this);
        GeocodingServiceHelper.EnsureCurrent(getApplicationContext());
        RemoteController.Init(this.getCABApplication());
    }

    @Override
    protected void onStop() {
        // Customer info is written before super.onStop, so it is on file whenever the activity
        // leaves the foreground.
        TraceLog.Log("base activity", "onPause " + getClass().getSimpleName());

        ((App) getApplication()).saveCustomerInfoToFile();
        super.onStop();
    }

    @Override
    protected void onStart() {
        TraceLog.Log("base activity", "onStart " + getClass().getSimpleName());

        super.onStart();

        // Subclasses decide on the up arrow through shouldEnableHomeAsUp; pressing it ends in
        // finish() in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(shouldEnableHomeAsUp());
        }

        //when already done after restoring state, don't do again
        if (getCABApplication().initialSetupCompleted()) {
            TraceLog.Log("base activity", "setup already completed");
            if (!postCreateDidRun) {
                postCreateDidRun = true;
                onPostSetupCreate(savedInstanceState);
                savedInstanceState = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers stay registered after their result arrives, so they are released here. The
        // null checks cover activities that never rented or reserved.
        if (rentReceiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(rentReceiver);
        }
        if (reserveReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(reserveReceiver);
        }

        ((App) getApplication()).saveCustomerInfoToFile();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //updates
        InAppUpdateUtilsKt.checkResumeState(this);
    }

    /**
     * called when the setup is finished for the first time
     */
    protected void onPostSetupCreate(Bundle savedInstanceState) {
        // The default only logs. Subclasses override it to finish their own setup, and the bundle
        // they receive may be null.
        TraceLog.Log("base activity", "onPostSetupCreate " + getClass().getSimpleName());
    }

    @Override
    public void setupFinished() {
        // Pops the top entry of the platform fragment back stack, then runs the post-setup hook
        // unless onStart has already run it.
        getFragmentManager().popBackStack();

        if (!postCreateDidRun) {
            postCreateDidRun = true;
            onPostSetupCreate(savedInstanceState);
            savedInstanceState = null;
        }
    }

    protected void showProgressDialog(String title) {
        // Builds a new dialog on every call. It has no title and cannot be cancelled, so it stays
        // until hideProgressDialog dismisses it.
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.dialog_please_wait);

        TextView message = progressDialog.findViewById(R.id.please_wait_title);
        message.setText(title);

        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showLocationMsg() {
        DialogCreator.createLocationDialog(this).show();
    }

    public void showGPSLocationMsg() {
        DialogCreator.createGPSLocationDialog(this).show();
    }

    public void showPermissionSettingsDialog() {
        DialogCreator.createPermissionsSettingsDialog(this).show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void rentBikeOnline(String bikeNr) {
        rentBikeOnline(bikeNr, null);
    }


    /**
     * The timeout is optional; without a holder the service receives null. The request ID returned
     * by the service becomes the broadcast action the rent receiver listens for, and both the
     * inline progress bar and the blocking dialog stay up until it answers.
     */
    public void rentBikeOnline(String bikeNr, @Nullable TimeoutHolder<String> timeout) {
        String timeout1 = null;
        if (timeout != null) {
            timeout1 = timeout.getValue();
        }

        long r = CABServiceHelper.current().rentBike(bikeNr, timeout1);
        createRentReceiver(r, bikeNr);

        showProgress();
        showProgressDialog(getString(R.string.dialog_renting_title));
    }

    @Override
    public void bikeNrEntered(String bikeNr) {
        // A bike number entered by the user is rented at once, with no timeout.
        rentBikeOnline(bikeNr);
    }

    @Override
    public void reserveBike(String bikeNr) {
        // Uses the same pattern as renting: the returned ID keys the reserve receiver, and
        // progress is shown until the result is broadcast.
        long r = CABServiceHelper.current().reserveBike(bikeNr);
        createReserveReceiver(r);
        showProgress();
        showProgressDialog(getString(R.string.dialog_reserving_title));
    }

    public void showBookingList() {
        // Sent as a local broadcast, so it reaches only receivers registered for this action
        // through LocalBroadcastManager in this process.
        Intent intent = new Intent(getString(R.string.intent_bookings));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showProgress() {

        // Layouts need not contain R.id.progressBar; screens without it are left unchanged.
        View pv = findViewById(R.id.progressBar);
        if (pv != null) {
            pv.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        View pv = findViewById(R.id.progressBar);
        if (pv != null) {
            pv.setVisibility(View.GONE);
        }
    }

    /**
     * Hook run after every handled error. By default it only hides the progress bar, and
     * subclasses may add their own cleanup.
     */
    protected void abortAfterError() {
        hideProgress();
    }

    /**
     * Maps a service result code to an error dialog. A login failure only logs, overload and
     * generic errors offer a retry, SOAP faults show the server's message, and unknown codes show
     * nothing. All dialogs use request ID 55555.
     */
    public void handleErrorCases(int resultCode, Intent intent, int requestId) {
        hideProgress();

        SimpleMessageDialog d = null;

        switch (resultCode) {
            case CABService.REQUEST_LOGIN_FAILED: {
                TraceLog.Log("hal", "login failed");

            }
            break;
            case CABService.REQUEST_SERVER_OVERLOAD: {
                TraceLog.Log("hal", "request error");

                d = SimpleMessageDialog
                        .newInstance(55555, getString(R.string.error_title),
                                null, getString(R.string.error_server_overload),
                                getString(R.string.cancel_button), getString(R.string.retry_btn));
            }
            break;
            case CABService.REQUEST_ERROR: {
                TraceLog.Log("hal", "request error");

                d = SimpleMessageDialog
                        .newInstance(55555, getString(R.string.error_title),
                                null, getString(R.string.error_request),
                                getString(R.string.cancel_button), getString(R.string.retry_btn));
            }
            break;
            case CABService.REQUEST_SOAP_FAULT: {
                TraceLog.Log("hal", "soap fault");
                // The fault details come from the RESULT bundle. A missing error code defaults to
                // -9999999, which falls to the default branch and shows the server message with a
                // retry button.
                Bundle result = intent.getBundleExtra(CABServiceHelper.RESULT);

                String error = result.getString(CABServiceHelper.RESULT_ERROR_MESSAGE);
                int errorCode = result.getInt(CABServiceHelper.RESULT_ERROR_CODE,
                        -9999999);

                switch (errorCode) {
                    // A forbidden customer gets a dedicated message with only an OK button, so no
                    // retry is offered.
                    case CABServiceHelper.CUSTOMER_FORBIDDEN:
                        d = SimpleMessageDialog
                                .newInstance(55555, getString(R.string.error_40208_title),
                                        null, getString(R.string.error_40208),
                                        getString(R.string.ok_label));
                        break;
                    default:
                        d = SimpleMessageDialog
                                .newInstance(55555, getString(R.string.error_title),
                                        null, error,
                                        getString(R.string.cancel_button), getString(R.string.retry_btn));
                        break;
                }
            }
            break;
        }

        abortAfterError();
        // Added with commitAllowingStateLoss so the dialog still appears when the result arrives
        // after state was saved. Nothing is added while the activity is finishing.
        if (d != null && !isFinishing()) {
            final FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tt = fm.beginTransaction();
            tt.add(d, "ERRORDIALOG");
            tt.commitAllowingStateLoss();
        }
    }

    @Override
    public void switchAccountType(CustomerData.AccountType type) {
        CustomerData.getCurrent().saveAccountType(type);
    }

    @Override
    public void login() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void reportDamage(String bikeNr) {
        Intent intent = new Intent(this, ReportDamageWebActivity.class);
        // The bike number extra is added only when a number is given.
        if (bikeNr != null) {
            intent.putExtra("de.fenvonia.callabike.ui.ReportDamageWebActivity.bikeNr", bikeNr);
        }
        startActivity(intent);
    }

    /**
     * Broadcasts the bookings action before finishing, so listening screens can switch to the
     * booking list.
     */
    protected void confirmedInfo() {
        showBookingList();
        finish();
    }

    @Override
    public void clickedOK(int requestId) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String action = RemoteController.current.getCallback() + "://callabike?success=true&text=";
        action += String.format(getString(R.string.rented_bike_title_other), openingCode) +
                "\n" + getString(R.string.rented_bike_text_other);
        intent.setData(Uri.parse(action));
        boolean canDo = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
        if (canDo) {
            startActivity(intent);
        }
    }

    @Override
    public void clickedOther(int requestId) {
        // Id 1 requires this to be a CABCoreMain. finish() only marks the activity as
        // finishing, so the toolbar and bookings switch still run, and the app's pending switch
        // flag is cleared. Id 2 only resets and finishes. Other values are ignored.
        switch (requestId) {
            case DIALOG_RENT_INFO:
                CustomerInfo.resetCurrent();
                confirmedInfo();
                CABCoreMain mainActivity = (CABCoreMain) this;
                mainActivity.showToolbar();
                mainActivity.switchToBookings();
                getCABApplication().setSwitchToBookings(false);
                break;
            case DIALOG_REMOTE_INFO:
                CustomerInfo.resetCurrent();
                confirmedInfo();
                break;
        }
    }

    /**
     * Requires this activity to be a CABCoreMain. It switches to bookings first, then shows a
     * dialog with only a dismiss button and the reservation duration from the server.
     */
    private void reserveInfo(String duration) {
        CABCoreMain mainActivity = (CABCoreMain) this;
        mainActivity.showToolbar();
        mainActivity.switchToBookings();

        DialogFactory.getDialogBuilder(this)
                .setMessage(String.format(getString(R.string.reservation_info), duration))
                .setTitle(R.string.reservation_success)
                .setPositiveButton(R.string.ok_label, new Dialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private BroadcastReceiver rentReceiver;

    /**
     * Only one rent receiver is active: any previous one is unregistered before the new one is
     * registered for this request.
     */
    private void createRentReceiver(final long requestID, final String bikeNr) {
        if (rentReceiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(rentReceiver);
        }

        rentReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                hideProgress();

                // A missing RESULT_CODE reads as -1, which counts as a failure and goes to
                // handleErrorCases.
                int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                TraceLog.Log("cab", "station result code " + resultCode);

                if (resultCode != CABService.REQUEST_SUCCEEDED) {
                    handleErrorCases(resultCode, intent, -1);
                    hideProgressDialog();
                } else {
                    // The intent's REQUEST_ID is only logged; the result is fetched with the ID
                    // captured when the request was made.
                    long id = intent.getLongExtra("REQUEST_ID", -1);
                    TraceLog.Log("hal", "request id " + id);

                    byte[] result = CABServiceHelper.current().retrieveResult(requestID);
                    SoapObject obj;
                    try {
                        // A response that fails to parse is treated as a generic request error, so
                        // the user gets the retry dialog.
                        obj = SoapObject.parseResponse(result);

                    } catch (SoapFault soapFault) {
                        Timber.e(soapFault);
                        hideProgressDialog();
                        handleErrorCases(CABService.REQUEST_ERROR, intent, -1);
                        return;
                    }

                    String openCode = obj.getProperty("OpeningCode").toString();
                    String rentTime = obj.getProperty("rentTime").toString();


                    // While the activity is finishing, the dialog is deferred through the flag,
                    // and onResumeFragments shows it after recreation using the values stored
                    // below.
                    if (isFinishing()) {
                        showRentInfoDialog = true;
                    } else {
                        CABHelperKt.showRentInfoDialog(bikeNr, openCode, CABBaseActivity.this, RemoteController.current.getCallback());
                    }
                    // Stored so that onSaveInstanceState can persist them and onResumeFragments
                    // can show the deferred dialog.
                    CABBaseActivity.this.bikeNr = bikeNr;
                    code = openCode;
                    time = rentTime;
                }
            }
        };

        // The request ID as a decimal string is the action. For example, request 42 only matches
        // broadcasts with action "42".
        IntentFilter filter = new IntentFilter(String
                .valueOf(requestID));
        TraceLog.Log("cab", "registered " + requestID);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(rentReceiver, filter);
    }

    private BroadcastReceiver reserveReceiver;

    /**
     * Mirrors createRentReceiver: one reserve receiver is active at a time, keyed by the request
     * ID.
     */
    private void createReserveReceiver(final long requestID) {
        if (reserveReceiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(reserveReceiver);
        }

        reserveReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hideProgress();

                int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                TraceLog.Log("cab", "reserve result code " + resultCode);

                if (resultCode != CABService.REQUEST_SUCCEEDED) {
                    handleErrorCases(resultCode, intent, -1);
                    hideProgressDialog();
                } else {
                    long id = intent.getLongExtra("REQUEST_ID", -1);
                    TraceLog.Log("hal", "request id " + id);

                    byte[] result = CABServiceHelper.current().retrieveResult(requestID);
                    SoapObject obj;
                    try {
                        obj = SoapObject.parseResponse(result);
                    } catch (SoapFault soapFault) {
                        Timber.e(soapFault);
                        hideProgressDialog();
                        handleErrorCases(CABService.REQUEST_ERROR, intent, -1);
                        return;
                    }
                    // A successful response is wrapped as a Reservation and its duration is shown.
                    // The progress dialog is hidden only after the info dialog is up.
                    Reservation res = new Reservation(obj);
                    reserveInfo(res.getDuration());
                    hideProgressDialog();
                }
            }
        };

        IntentFilter filter = new IntentFilter(String.valueOf(requestID));
        TraceLog.Log("cab", "registered " + requestID);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(reserveReceiver, filter);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the in-app update request is handled here; every other request code goes to the
        // superclass.
        switch (requestCode) {
            // in-app update request
            case InAppUpdateUtils.APP_UPDATE_REQUEST_CODE: {
                // A result other than OK restarts the update check while fewer than
                // MAX_UPDATE_TRIES retries have been made. After three failed retries, further
                // failures are only logged.
                if (resultCode != RESULT_OK) {
                    Timber.e("Update failed! Result code" + ":" + resultCode);

                    if (updateTries < MAX_UPDATE_TRIES) {
                        updateTries++;
                        InAppUpdateUtilsKt.checkForInAppUpdates(this);
                    }
                }
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Hook for subclasses; returning false hides the up arrow that onStart sets.
     */
    protected boolean shouldEnableHomeAsUp() {
        return true;
    }
}

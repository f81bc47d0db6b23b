/*
 * Base fragment that shows service errors, tracks a shared progress bar and fetches customer info
 * through local broadcasts. Each running request registers a BroadcastReceiver with showProgress
 * and removes it with hideProgress. The bar stays visible while any receiver remains listed.
 * createCustomerInfoReceiver registers a receiver for one request id. When its broadcast arrives,
 * the receiver unregisters itself, hides its progress, and either hands the retrieved bytes to
 * processCustomerInfoResult or passes the intent to handleErrorCases. initProgressBar must be
 * called before any progress method.
 */
package de.fenvonia.callabikecore.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.CABCoreApplication;
import de.fenvonia.callabikecore.dialogs.ISimpleDialog;
import de.fenvonia.callabikecore.ui.LoginActivity;
import de.fenvonia.callabikelib.data.CustomerData;
import de.fenvonia.callabikelib.lib.CABServiceHelper;

import java.util.ArrayList;

public abstract class CABBaseFragment extends Fragment implements ISimpleDialog {

    private ProgressBar progressBar;
    private ArrayList<BroadcastReceiver> progressReceivers;
    private BroadcastReceiver customerInfoReceiver;
    private View rootLayout = null;

    @Override
    public void  onCreate( android.os.Bundle savedInstance ) {
        super.onCreate( savedInstance );
        // Lets subclasses add items to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Unregisters a customer-info receiver whose broadcast never arrived, so it does not
        // outlive the fragment.
        if(customerInfoReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(customerInfoReceiver);
        }
    }

    protected final CABCoreApplication getCABApplication(){
        return (CABCoreApplication)CABCoreApplication.getAppContext();
    }

    /**
     * Empty defaults, so subclasses override only the dialog callbacks they need.
     */
    @Override
    public void clickedOther(int requestId) { }

    @Override
    public void clickedOK(int requestId) { }

    /**
     * If set, error Snackbars will be displayed on this layout.
     */
    public void setRootLayout(View rootLayout){
        this.rootLayout = rootLayout;
    }

    protected boolean shouldShowLogin(){

        // Login is offered only when Play Services are usable, the login screen has not been shown
        // yet, and the current customer is not validated.
        return getCABApplication().isPlayServiceOK() && ! getCABApplication().hasShownLogin() &&
                !CustomerData.getCurrent().isValidated();
    }

    public void requestUserLogin(){
        Intent target = new Intent(getActivity(), LoginActivity.class);
        // Request code 1 is what onActivityResult receives when the login screen returns.
        startActivityForResult(target, 1);
    }

    /**
     * Handle situations when the responding intent from the service
     * reports an error condition.
     */
    protected void handleErrorCases(int resultCode, Intent data, int requestCode) {

        // Each handled code shows its text in a Snackbar on rootLayout when one is set, otherwise
        // through the application's error indicator. Unlisted codes are ignored, and requestCode
        // is not read.
        switch (resultCode) {
            case -2:
                TraceLog.Log("hal", "soap fault");

                // For code -2 the message text comes from the RESULT bundle in the intent rather
                // than from a string resource.
                Bundle result = data.getBundleExtra(CABServiceHelper.RESULT);
                String errorMsg = result.getString(CABServiceHelper.RESULT_ERROR_MESSAGE);

                if( rootLayout != null ) {
                    Snackbar.make(rootLayout, errorMsg, Snackbar.LENGTH_LONG)
                            .setActionTextColor(ContextCompat.getColor(getActivity(), R.color.color_primary))
                            .show();
                } else {
                    getCABApplication().indicateErrorMessage(errorMsg);
                }
                break;

            case -3:
                // getString needs an attached fragment, so codes -3 and -5 show nothing once the
                // fragment is detached.
                if(isAdded()) {
                    if( rootLayout != null ) {
                        Snackbar.make(rootLayout, getString(R.string.error_request), Snackbar.LENGTH_LONG)
                                .setActionTextColor(ContextCompat.getColor(getActivity(), R.color.color_primary))
                                .show();
                    } else {
                        getCABApplication().indicateErrorMessage(getString(R.string.error_request));
                    }
                }
                break;

            case -5:
                TraceLog.Log("hal", "request error");

                if(isAdded()) {
                    if( rootLayout != null ) {
                        Snackbar.make(rootLayout, getString(R.string.error_server_overload), Snackbar.LENGTH_LONG)
                                .setActionTextColor(ContextCompat.getColor(getActivity(), R.color.color_primary))
                                .show();
                    } else {
                        getCABApplication().indicateErrorMessage(getString(R.string.error_server_overload));
                    }
                }
                break;
            default:
                break;
        }
    }

    private void setColorFilterOnProgressBar() {
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getActivity().getApplicationContext(), R.color.color_primary),
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Indicate that a request was initiated.
     */
    protected void showProgress(BroadcastReceiver res){
        addProgressReceiver(res);
        // progressBar must already have been set by initProgressBar.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Indicate that a request is no longer running.
     */
    protected void hideProgress(BroadcastReceiver res){
        removeProgressReceiver(res);
        // The bar hides only when the last receiver is removed. Example: showProgress(r1),
        // showProgress(r2), then hideProgress(r1) leaves one entry and the bar visible;
        // hideProgress(r2) empties the list and hides the bar. Each remove drops one entry, so
        // adding the same receiver twice needs two matching hides.
        if (getProgressReceivers().size() == 0) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private ArrayList<BroadcastReceiver> getProgressReceivers() {
        // Created lazily so that hideProgress works even before any showProgress call.
        if( progressReceivers == null ) {
            progressReceivers = new ArrayList<>();
        }
        return progressReceivers;
    }

    /**
     * You will need to call this if you want to use the showProgress and
     * hideProgress methods on a progress bar.
     */
    protected void initProgressBar(ProgressBar cursor){

        progressBar = cursor;
        setColorFilterOnProgressBar();
    }

    protected ProgressBar getProgressBar(){
        return progressBar;
    }

    private void addProgressReceiver(BroadcastReceiver res) {
        getProgressReceivers().add(res);
    }

    private void removeProgressReceiver(BroadcastReceiver res){
        getProgressReceivers().remove(res);
    }

    /**
     * Hook for subclasses; the default ignores the result.
     */
    protected void processCustomerInfoResult(byte[] resultRaw, long requestId) {
    }

    protected void createCustomerInfoReceiver(long requestId){
        // drop a still pending receiver before registering a new one
        if (customerInfoReceiver != null) {
            hideProgress(customerInfoReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(customerInfoReceiver);
        }
       customerInfoReceiver = getCustomerInfoReceiver();

        showProgress(customerInfoReceiver);
        // The filter action is the request id as text; for example, request 42 listens for action
        // "42", so only broadcasts for that id reach this receiver.
        IntentFilter filter = new IntentFilter(String.valueOf(requestId));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(customerInfoReceiver, filter);
    }

    private BroadcastReceiver getCustomerInfoReceiver(){

        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Unregistered first so that one request is handled at most once.
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(customerInfoReceiver);
                final int resultCode = intent.getIntExtra("RESULT_CODE", -1);

                TraceLog.Log("hal", "customer info result code " + resultCode);

                // clean up
                hideProgress(this);

                switch (resultCode) {
                    case 0:
                        TraceLog.Log("hal", "got customer info");

                        // The payload is not carried in the broadcast; it is obtained by calling
                        // retrieveResult with the request id read from the intent.
                        long requestId = intent.getLongExtra("REQUEST_ID", -1);
                        byte[] result = CABServiceHelper.current().retrieveResult(requestId);
                        processCustomerInfoResult(result, requestId);
                        break;

                    default:
                        // Any non-zero code is passed on to handleErrorCases, with -1 as
                        // requestCode.
                        handleErrorCases(resultCode, intent, -1);
                        break;
                }
            }
        };
    }
}

/*
 * Base fragment that shows a shared progress bar while service requests run and turns service
 * error results into snackbars or app-level messages. Each running request is tracked by its
 * BroadcastReceiver in a list, and the bar stays visible until that list is empty.
 * createCustomerInfoReceiver listens for a local broadcast named after the request id. When it
 * arrives, the receiver ends the progress and either passes the fetched result bytes to
 * processCustomerInfoResult or sends the failure to handleErrorCases. initProgressBar must be
 * called before any progress is shown.
 */
package de.fenvonia.callabike.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.seltetec.core.debug.TraceLog;
import com.google.android.material.snackbar.Snackbar;

import de.fenvonia.callabike.App;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.lib.CABService;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.dialogs.ISimpleDialog;
import de.fenvonia.callabike.ui.LoginActivity;

import java.util.ArrayList;

public abstract class CABBaseFragment extends Fragment implements ISimpleDialog {

    /**
     * Created lazily by getProgressReceivers; holds one entry for each request currently shown in
     * the progress bar.
     */
    private ArrayList<BroadcastReceiver> progressReceivers;
    private ProgressBar progressBar;
    /**
     * Only one customer-info request is listened for at a time; a newer request replaces this one.
     */
    private BroadcastReceiver customerInfoReceiver;
    /**
     * While null, error messages go through the App instead of a snackbar.
     */
    private View rootLayout = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here covers a request whose reply never arrived before the fragment was
        // destroyed.
        if (customerInfoReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(customerInfoReceiver);
    }

    protected final App getCABApplication() {
        return (App) App.getAppContext();
    }


    public void setRootLayout(View rootLayout) {
        this.rootLayout = rootLayout;
    }

    public void requestUserLogin() {
        // The login result comes back to this fragment's onActivityResult with request code 1.
        startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1);
    }

    /**
     * handle soap fault, connection error and request error
     * @param resultCode result
     * @param data intent data
     */
    protected void handleErrorCases(int resultCode, Intent data, int requestId) {
        // A SOAP fault takes its text from the result bundle; the other two codes use string
        // resources and are skipped unless the fragment is added, because getString needs an
        // attached context. Any other result code shows nothing.
        if (resultCode == CABService.REQUEST_SOAP_FAULT) {
            TraceLog.Log("hal", "soap fault");
            Bundle b = data.getBundleExtra(CABServiceHelper.RESULT);
            String errorMessage = b.getString(CABServiceHelper.RESULT_ERROR_MESSAGE);
            if (rootLayout != null)
                Snackbar.make(rootLayout, errorMessage, Snackbar.LENGTH_SHORT).setActionTextColor(ContextCompat.getColor(getActivity(), R.color.color_primary)).show();
            else
                this.getCABApplication().indicateErrorMessage(errorMessage);
        } else if (resultCode == CABService.REQUEST_SERVER_OVERLOAD) {
            TraceLog.Log("hal", "request error");
            if (isAdded()) {
                if (rootLayout != null)
                    Snackbar.make(rootLayout, getString(R.string.error_server_overload), Snackbar.LENGTH_SHORT).setActionTextColor(ContextCompat.getColor(getActivity(), R.color.color_primary)).show();
                else
                    this.getCABApplication().indicateErrorMessage(getString(R.string.error_server_overload));
            }
        } else if (resultCode == CABService.REQUEST_ERROR) {
            if (isAdded()) {
                if (rootLayout != null)
                    Snackbar.make(rootLayout, getString(R.string.error_request), Snackbar.LENGTH_SHORT).setActionTextColor(ContextCompat.getColor(getActivity(), R.color.color_primary)).show();
                else
                    getCABApplication().indicateErrorMessage(getString(R.string.error_request));
            }
        }
    }

    private void setColorFilterOnProgressBar() {
        Drawable drawable = progressBar.getIndeterminateDrawable();
        drawable.setColorFilter(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.color_primary), PorterDuff.Mode.SRC_IN);
    }

    protected void showProgress(BroadcastReceiver receiver) {
        addProgressReceiver(receiver);
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress(BroadcastReceiver receiver) {
        removeProgressReceiver(receiver);
        // Example: with two requests shown the list holds 2; hiding one leaves 1 and the bar
        // stays, and hiding the second empties the list and hides the bar.
        if (getProgressReceivers().size() == 0)
            progressBar.setVisibility(View.GONE);
    }

    private ArrayList<BroadcastReceiver> getProgressReceivers() {
        if (progressReceivers == null)
            progressReceivers = new ArrayList<>();
        return progressReceivers;
    }

    protected void initProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        setColorFilterOnProgressBar();
    }

    protected ProgressBar getProgressBar() {
        return progressBar;
    }

    private void addProgressReceiver(BroadcastReceiver receiver) {
        getProgressReceivers().add(receiver);
    }

    private void removeProgressReceiver(BroadcastReceiver receiver) {
        // ArrayList.remove drops only the first equal entry, so a receiver that was added twice
        // needs two hides.
        getProgressReceivers().remove(receiver);
    }

    @SuppressWarnings("WeakerAccess")
    protected void createCustomerInfoReceiver(final long requestId) {
        // A receiver still waiting from an earlier call is first taken off the progress list and
        // unregistered, so its late reply is ignored and the progress count stays correct.
        if (customerInfoReceiver != null) {
            hideProgress(customerInfoReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(customerInfoReceiver);
        }
        customerInfoReceiver = getCustomerInfoReceiver();
        showProgress(customerInfoReceiver);
        // Only broadcasts whose action equals the decimal text of requestId reach the receiver;
        // for example, id 42 matches the action "42".
        IntentFilter inf = new IntentFilter(String.valueOf(requestId));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(customerInfoReceiver, inf);
    }

    /**
     * Empty hook for subclasses, given the bytes fetched for the request id carried by the
     * broadcast, which is -1 if that extra is missing.
     */
    protected void processCustomerInfoResult(byte[] result, long requestId) {

    }

    private BroadcastReceiver getCustomerInfoReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The receiver unregisters first so that a single reply is handled only once.
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(customerInfoReceiver);
                // retrieve the result code from the received intent
                int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                TraceLog.Log("hal", "customer info result code " + resultCode);
                hideProgress(this);

                // Result ok...
                if (resultCode == CABService.REQUEST_SUCCEEDED) {
                    TraceLog.Log("hal", "got customer info");
                    long requestId = intent.getLongExtra("REQUEST_ID", -1);
                    byte[] result = CABServiceHelper.current().retrieveResult(requestId);

                    processCustomerInfoResult(result, requestId);

                } else
                    handleErrorCases(resultCode, intent, -1);
            }
        };
    }

    /**
     * Empty defaults; a subclass that needs the dialog button results overrides them.
     */
    @Override
    public void clickedOK(int requestId) {

    }

    @Override
    public void clickedOther(int requestId) {

    }
}

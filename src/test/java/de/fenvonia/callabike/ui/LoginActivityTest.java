/*
 * Covers the login screen against the test backend. It tests logging in by customer number or
 * phone number, a rejected password, an account that must choose a usage type, and requesting a
 * forgotten password. logIn builds a fresh LoginActivity, fills both fields and clicks login.
 * Answers arrive asynchronously, so tests poll with Backend.until for finishing, a snackbar, or a
 * dialog fragment.
 */
package de.fenvonia.callabike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import host.AppTestRunner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    @Rule
    public Backend backend = new Backend();

    private LoginActivity login;

    @Before
    public void newProcess() {
        CustomerData.setCurrent(null);
        ReflectionHelpers.setStaticField(CABServiceHelper.class, "curent", null);
    }

    private void logIn(String customerOrPhone, String password) {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.text_customer_phone_nr)).setText(customerOrPhone);
        ((EditText) login.findViewById(R.id.text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
    }

    private String snackbar() {
        // null means no snackbar has been shown yet, which the polling conditions rely on.
        TextView text = login.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void customerNumberAndPasswordLogInAndOpenTheMainScreen() {
        logIn("1000001", "velo2026");
        Backend.until(() -> login.isFinishing());
        assertTrue(CustomerData.getCurrent().isValidated());
        // On success the login screen starts an intent whose action is the app's launch action
        // string resource.
        assertEquals(login.getString(R.string.intent_launch), shadowOf(login).getNextStartedActivity().getAction());
    }

    @Test
    public void wrongPasswordShowsTheLoginCheckText() {
        // A phone number is entered in the same field that takes a customer number.
        logIn("015112345678", "falsch");
        Backend.until(() -> snackbar() != null);
        assertEquals(login.getString(R.string.login_check_failed), snackbar());
        // A customer record exists after the failed attempt but is not validated, and the screen
        // stays open.
        assertFalse(CustomerData.getCurrent().isValidated());
        assertFalse(login.isFinishing());
    }

    @Test
    public void accountNeedingAUsageTypeLogsInWithTheChosenType() {
        logIn("1000002", "rad2026");
        // Setting a calling activity makes the screen appear started for a result, so the result
        // code it sets on finishing can be read.
        shadowOf(login).setCallingActivity(new ComponentName(login, Activity.class));
        // The usage-type choice appears as a dialog fragment tagged PICKDIALOG only after the
        // server answers.
        Backend.until(() -> login.getSupportFragmentManager().findFragmentByTag("PICKDIALOG") != null);
        DialogFragment pick = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("PICKDIALOG");
        pick.getDialog().findViewById(R.id.button_private).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        assertEquals(CustomerData.AccountType.Private, CustomerData.getCurrent().getAccountType());
        // Starts at 1, and a missing result code extra also reads as 1, so the wait ends only when
        // a real code arrives; 0 is then expected.
        final int[] code = {1};
        // getCustomerInfo returns a request id, and the answer is broadcast locally with that id
        // as its action, which the filter below listens for.
        long id = CABServiceHelper.current().getCustomerInfo();
        LocalBroadcastManager.getInstance(login).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = intent.getIntExtra(CABServiceHelper.RESULT_CODE, 1);
            }
        }, new IntentFilter(String.valueOf(id)));
        Backend.until(() -> code[0] != 1);
        assertEquals(0, code[0]);
    }

    @Test
    public void forgottenPasswordIsSentForAPhoneNumberOnly() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A number this short is rejected with a toast, checked right after the click with no wait
        // for the backend.
        requestPassword("0151");
        assertEquals(login.getString(R.string.forgot_password_wrong_number), ShadowToast.getTextOfLatestToast());

        requestPassword("015112345678");
        // A full phone number goes to the backend, and the success snackbar appears only after its
        // answer.
        Backend.until(() -> snackbar() != null);
        assertEquals(login.getString(R.string.dialog_request_success), snackbar());
    }

    /**
     * Opens the forgot-password dialog, enters the number, confirms, and drains the main looper so
     * the confirm click has been handled.
     */
    private void requestPassword(String phone) {
        login.findViewById(R.id.forgot_password).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_phone_nr)).setText(phone);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

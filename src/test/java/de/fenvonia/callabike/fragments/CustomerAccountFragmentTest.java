/*
 * Tests the main activity's account screen against a local server. loginThroughAccount opens
 * Account while logged out, fills and submits the login screen that this start asks for, feeds
 * RESULT_OK back and waits until a balance is shown. The tests build on it to check the shown
 * customer data, coupon redemption through the coupon dialog and its toasts, and logout. Before
 * each test, the static customer and service state is cleared so a login cannot carry over from an
 * earlier test in the same JVM.
 */
package de.fenvonia.callabike.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.data.CustomerInfo;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.ui.LoginActivity;
import host.AppTestRunner;

@RunWith(AppTestRunner.class)
public class CustomerAccountFragmentTest {

    @Rule public Backend backend = new Backend();

    private CallABike main;

    @Before
    public void newProcess() {
        CustomerData.setCurrent(null);
        CustomerInfo.resetCurrent();
        // ReflectionHelpers looks the field up by exactly this name, so it must match the
        // declaration in CABServiceHelper.
        ReflectionHelpers.setStaticField(CABServiceHelper.class, "curent", null);
    }

    /** Opens Account not logged in, logs in on the login screen it asks for, returns the result. */
    private void loginThroughAccount() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(CallABike.class).setup().get();
        // Opening Account while logged out starts LoginActivity for a result, and that intent is
        // reused to build the login screen.
        account();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
        ((EditText) login.findViewById(R.id.text_customer_phone_nr)).setText("1000001");
        ((EditText) login.findViewById(R.id.text_password)).setText("velo2026");
        login.findViewById(R.id.button_login).performClick();
        // Waits until the login has stored valid credentials.
        Backend.until(CustomerData::hasValidCredentials);
        // Returns RESULT_OK to the main activity under the intent it asked with, as if the login
        // screen had finished.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, null);
        // Waits for a non-empty balance text, which the tests then read.
        Backend.until(() -> !text(R.id.text_saldo).isEmpty());
    }

    private void account() {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        // Item 3 of the left drawer is taken as Account; idling runs the fragment change that its
        // click posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void redeem(String code) {
        main.findViewById(R.id.button_coupon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The coupon button must open an AppCompat AlertDialog, or this cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Toasts are reset before the wait, so the wait sees this redemption's toast and not an
        // earlier one.
        ShadowToast.reset();
        Backend.until(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void balanceShownAfterLogin() {
        loginThroughAccount();
        assertEquals("Kundennummer: 1000001", text(R.id.text_user));
        // The balance the server reports for customer 1000001 right after login.
        assertEquals("-12.50 €", text(R.id.text_saldo));
        assertEquals("Sie können 2 Räder gleichzeitig mieten.", text(R.id.text_rent));
    }

    @Test
    public void couponRaisesTheBalanceOnce() {
        loginThroughAccount();
        redeem("WILLKOMMEN5");
        assertEquals("Gutschein eingelöst", ShadowToast.getTextOfLatestToast());
        // Worked number: -12.50 € plus a 5.00 € coupon gives -7.50 €.
        assertEquals("-7.50 €", text(R.id.text_saldo));

        // Redeeming the same code again must be refused and leave the balance at -7.50 €.
        redeem("WILLKOMMEN5");
        assertEquals("Gutscheincode WILLKOMMEN5 wurde bereits eingelöst", ShadowToast.getTextOfLatestToast());
        assertEquals("-7.50 €", text(R.id.text_saldo));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void usedAndEmptyCouponsRefused() {
        loginThroughAccount();
        // HERBST3 is refused as already used even on the first attempt.
        redeem("HERBST3");
        assertEquals("Gutscheincode HERBST3 wurde bereits eingelöst", ShadowToast.getTextOfLatestToast());
        // An empty code gets a prompt instead; after both refusals the balance is still -12.50 €.
        redeem("");
        assertEquals("Bitte geben Sie einen Gutscheincode ein", ShadowToast.getTextOfLatestToast());
        assertEquals("-12.50 €", text(R.id.text_saldo));
    }

    @Test
    public void logoutReturnsToTheMapAndForgetsTheCustomer() {
        loginThroughAccount();
        main.findViewById(R.id.logout_user).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirm button posted for the logout.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("search").isVisible());
        // Logout also starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(CustomerData.hasValidCredentials());

        // Reopening Account now shows an empty customer line and a dash as the balance preview.
        account();
        assertEquals("", text(R.id.text_user));
        assertEquals("–", text(R.id.saldo_preview));
    }
}

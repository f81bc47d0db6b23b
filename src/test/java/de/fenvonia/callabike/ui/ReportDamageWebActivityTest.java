/*
 * Tests the damage report screen, a WebView that loads a local HTML form. The form's URL carries
 * the customer's login, the bike number, the usage type and the backend address. The
 * callabike:cancel and callabike:done links close the screen. open sets up a logged-in customer
 * for private use and starts the activity for bike 11001.
 */
package de.fenvonia.callabike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import host.AppTestRunner;

@RunWith(AppTestRunner.class)
public class ReportDamageWebActivityTest {

    @Rule public Backend backend = new Backend();

    /** Sets up the app's customer data as its start does, logs in 1000002 for private use, opens the form for bike 11001. */
    private ReportDamageWebActivity open() {
        Context app = RuntimeEnvironment.getApplication();
        // EnsureCurrent sets up the helper and current customer from the app's preferences file;
        // the customer calls below need it first.
        CABServiceHelper.EnsureCurrent(app.getSharedPreferences(app.getString(R.string.pref_filename), Context.MODE_PRIVATE), app);
        CustomerData.getCurrent().updateLoginData("1000002", null, "rad2026", true);
        CustomerData.getCurrent().saveAccountType(CustomerData.AccountType.Private);
        Intent intent = new Intent(app, ReportDamageWebActivity.class)
                .putExtra(ReportDamageWebActivity.BIKE_NUMBER_KEY, "11001");
        // The bike number travels as an intent extra under BIKE_NUMBER_KEY.
        return Robolectric.buildActivity(ReportDamageWebActivity.class, intent).setup().get();
    }

    @Test
    public void formGetsCustomerBikeAndUsageType() {
        WebView web = open().findViewById(R.id.web_view);
        // Private usage appears as usagetype=privat, and server is the Backend rule's address, so
        // the form talks to the test server.
        assertEquals("file:///android_asset/schaden/schaden.html?os=android&tuser=cabapp&tpass=cabapp-pass"
                        + "&cuser=1000002&cpass=rad2026&bike=11001&usagetype=privat&server=" + backend.server.url(),
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void cancelAndDoneCloseTheActivity() {
        for (String link : new String[] {"callabike:cancel", "callabike:done"}) {
            ReportDamageWebActivity activity = open();
            WebView web = activity.findViewById(R.id.web_view);
            // The WebViewClient must claim each link by returning true, and handling it finishes
            // the activity; a fresh activity is opened for each link.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
            assertTrue(link, activity.isFinishing());
        }
    }
}

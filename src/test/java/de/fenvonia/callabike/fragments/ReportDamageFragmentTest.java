/*
 * Opens the damage report screen twice on one activity and checks that the cancel link and the
 * done link of its web view are both consumed by the web view client. After each link the
 * container must be hidden again, which returns the user to the map. Reusing the activity also
 * checks that the report can be reopened after it has closed.
 */
package de.fenvonia.callabike.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import host.AppTestRunner;

@RunWith(AppTestRunner.class)
public class ReportDamageFragmentTest {

    @Rule public Backend backend = new Backend();

    @Test
    public void cancelAndDoneReturnToTheMap() {
        CallABike main = Robolectric.buildActivity(CallABike.class).setup().get();
        for (String link : new String[] {"callabike:cancel", "callabike:done"}) {
            main.openDamageReport("");
            // Idling runs the fragment transaction, so the container is shown and the fragment
            // tagged "damage" exists.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, main.findViewById(R.id.container).getVisibility());
            WebView web = main.getSupportFragmentManager().findFragmentByTag("damage").getView().findViewById(R.id.web_view);
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
            shadowOf(Looper.getMainLooper()).idle();
            // The link serves as the assertion message, so a failure names the link that did not
            // close the report.
            assertEquals(link, View.GONE, main.findViewById(R.id.container).getVisibility());
        }
    }
}

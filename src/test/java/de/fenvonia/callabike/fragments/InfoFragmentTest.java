/*
 * Opens the information screen through the drawer and checks its web view. The page loaded must be
 * the bundled info asset, and every href in that asset must be intercepted by the web view client
 * and turned into a started intent. The first test registers a mail activity so a mailto link can
 * resolve, then compares the action and data of each handed-on intent. The second test makes
 * unresolvable starts throw and checks that a link no app handles is still consumed without
 * closing the activity.
 */
package de.fenvonia.callabike.fragments;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(AppTestRunner.class)
public class InfoFragmentTest {

    @Test
    public void infoShowsTheAssetPageAndHandsItsLinksOn() throws IOException {
        CallABike main = Robolectric.buildActivity(CallABike.class).setup().get();
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        // A component with a SENDTO filter on the mailto scheme gives the mailto link an activity
        // to resolve to.
        packages.addActivityIfNotPresent(mailApp);
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mailApp, mail);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 8, 8);
        // Idling the main looper runs the pending fragment transaction, so the tag lookup below
        // finds the fragment and its view.
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = main.getSupportFragmentManager().findFragmentByTag("information").getView().findViewById(R.id.web_view);
        assertEquals("file:///android_asset/info/info.html", shadowOf(web).getLastLoadedUrl());
        List<String> handedOn = new ArrayList<>();
        // Reads the asset itself and matches every double-quoted href, so the test follows
        // whatever links the page carries; the final list comparison pins both their number and
        // their order.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(main.getAssets().open("info/info.html").readAllBytes(), UTF_8));
        while (link.find()) {
            // True means the client handled the link itself instead of letting the web view
            // navigate to it.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
            Intent started = shadowOf(main).getNextStartedActivity();
            // A link sent through a chooser is compared by the intent the chooser wraps, so
            // chooser and direct starts are recorded alike.
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) started = started.getParcelableExtra(Intent.EXTRA_INTENT);
            handedOn.add(started.getAction() + " " + started.getData());
        }
        // The page has exactly three links: a mailto with no address, a phone number to dial and
        // the store page of the app's own package.
        assertEquals(Arrays.asList(Intent.ACTION_SENDTO + " mailto:", Intent.ACTION_DIAL + " tel:+4930123456",
                Intent.ACTION_VIEW + " market://details?id=de.fenvonia.callabike"), handedOn);
    }

    @Test
    public void aLinkNoAppHandlesKeepsTheInfoPage() {
        CallABike main = Robolectric.buildActivity(CallABike.class).setup().get();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 8, 8);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = main.getSupportFragmentManager().findFragmentByTag("information").getView().findViewById(R.id.web_view);
        // With activity checking on, starting an intent that no activity resolves throws, so this
        // link only passes if the client copes with that failure.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "geo:52.5219,13.4132"));
        // The geo link finds no handler, yet the activity must stay open.
        assertFalse(main.isFinishing());
    }
}

package de.fenvonia.callabike.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import host.AppTestRunner;
import host.ShadowMapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class RemoteControlActivityTest {

    @Rule
    public Backend backend = new Backend();

    private CallABike open(String link) {
        RemoteControlActivity rc = Robolectric.buildActivity(RemoteControlActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        return Robolectric.buildActivity(CallABike.class, shadowOf(rc).getNextStartedActivity()).setup().get();
    }

    @Test
    public void searchLink() {
        ShadowLog.stream = System.out;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        host.ShadowLocationServices.setLocation(53.55, 9.99);
        CallABike main = open("cabnavigator://navi/search?lat=52.5219&lon=13.4132");
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); try { Thread.sleep(50);} catch (Exception e) {} }
        for (com.google.android.gms.maps.model.Marker m : ShadowMapView.of(map[0]).markers) System.out.println("MARKER " + m.getTitle() + " " + m.getPosition());
        System.out.println("CAMERA " + ShadowMapView.of(map[0]).camera + " markers " + ShadowMapView.of(map[0]).markers.size());
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) System.out.println("   STARTED " + next);
    }

    @Test
    public void rentbikeLink() throws Exception {
        ShadowLog.stream = System.out;
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        de.fenvonia.callabike.apiclient.data.CustomerData.setCurrent(null);
        de.fenvonia.callabike.apiclient.data.CustomerData c = de.fenvonia.callabike.apiclient.data.CustomerData.setupCurrent(app.getSharedPreferences(app.getString(R.string.pref_filename), 0), app);
        c.updateLoginData("1000001", null, "velo2026", true);
        c.setValidated(true);
        CallABike main = open("cabnavigator://navi/rentbike?bike=11001&commissionPartner=partner7");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
                System.out.println("   FRAG " + f.getTag() + " " + f.isVisible());
        de.fenvonia.callabike.ui.animation.AnimatedEditNumbers d = main.findViewById(R.id.station_bikes_digits);
        System.out.println("DIGITS " + d);
        main.findViewById(R.id.station_bikes_rent_confirm).performClick();
        Backend.until(() -> { try { return new String(new java.net.URL(backend.server.url() + "/control/log").openStream().readAllBytes()).contains("rent "); } catch (Exception e) { throw new RuntimeException(e); } });
        System.out.println("LOG " + new String(new java.net.URL(backend.server.url() + "/control/log").openStream().readAllBytes()));
    }

    @Test
    public void malformed() {
        for (String l : new String[] {"cabnavigator://navi/fly?x=1", "cabnavigator://navi/rent", "cabnavigator://navi/rentbike?commissionPartner=x", "cabnavigator://navi/search?lat=52.5", "cabnavigator://navi/search?lat=a&lon=b"}) {
            try {
                CallABike main = open(l);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                StringBuilder b = new StringBuilder();
                for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) b.append(f.getTag() + ":" + f.isVisible() + " ");
                System.out.println("LINK " + l + " -> " + b);
            } catch (Throwable t) { System.out.println("LINK " + l + " -> " + t); }
        }
    }
}

package de.fenvonia.callabike.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import host.AppTestRunner;

@RunWith(AppTestRunner.class)
public class StationBikeRentFragmentTest {

    @Rule public Backend backend = new Backend();

    private CallABike main;

    private void open(String customer, String password) {
        main = Robolectric.buildActivity(CallABike.class).setup().get();
        CustomerData c = CustomerData.getCurrent();
        c.updateLoginData(customer, null, password, true);
        c.setValidated(true);
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void type(String number) {
        KeyboardView kv = main.findViewById(R.id.station_bikes_keyboard);
        for (char ch : number.toCharArray()) {
            for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
                if (k.label != null && k.label.toString().equals(String.valueOf(ch))) {
                    long t = SystemClock.uptimeMillis();
                    float x = k.x + k.width / 2f + kv.getPaddingLeft(), y = k.y + k.height / 2f + kv.getPaddingTop();
                    kv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    kv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dump(View v, String indent) {
        if (!v.isShown()) return;
        if (v instanceof TextView) System.out.println(indent + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + " ");
    }

    @Test
    public void rentByNumber() throws Exception {
        ShadowLog.stream = System.out;
        open("1000001", "velo2026");
        type("11001");
        System.out.println("DIGITS " + main.findViewById(R.id.station_bikes_digits));
        main.findViewById(R.id.station_bikes_rent_confirm).performClick();
        Backend.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.please_wait_title) == null);
        dump(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "");
        System.out.println("LOG " + new String(new java.net.URL(backend.server.url() + "/control/log").openStream().readAllBytes()));
    }

    private String log() throws Exception {
        return new String(new java.net.URL(backend.server.url() + "/control/log").openStream().readAllBytes());
    }

    private static void frags(CallABike main) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            System.out.println("   FRAG " + f.getTag() + " " + f.isVisible());
            for (androidx.fragment.app.Fragment g : f.getChildFragmentManager().getFragments()) System.out.println("      CHILD " + g.getTag() + " " + g.isVisible());
        }
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        open("1000001", "velo2026");
        type("11001");
        main.findViewById(R.id.station_bikes_rent_confirm).performClick();
        Backend.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.please_wait_title) == null);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50); }
        System.out.println("AFTER OK"); frags(main);
        dump(main.findViewById(R.id.container), "");
        // unknown number
        main.switchToStationRent("", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        type("99999");
        System.out.println("DIGITS " + main.findViewById(R.id.station_bikes_digits));
        main.findViewById(R.id.station_bikes_rent_confirm).performClick();
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50); }
        System.out.println("AFTER 99999"); frags(main);
        for (Dialog x : ShadowDialog.getShownDialogs()) { System.out.println("DIALOG " + x + " showing=" + x.isShowing()); if (x.isShowing()) dump(x.getWindow().getDecorView(), "  "); }
        System.out.println("FAB enabled " + main.findViewById(R.id.station_bikes_rent_confirm).isEnabled());
        System.out.println("LOG " + log());
    }

    @Test
    public void exploreNotLoggedIn() throws Exception {
        ShadowLog.stream = System.out;
        open("1000001", "velo2026");
        CustomerData.getCurrent().setValidated(false);
        type("11002");
        main.findViewById(R.id.station_bikes_rent_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        frags(main);
        for (Dialog x : ShadowDialog.getShownDialogs()) { System.out.println("DIALOG " + x + " showing=" + x.isShowing()); if (x.isShowing()) dump(x.getWindow().getDecorView(), "  "); }
    }

    @Test
    public void exploreForbidden() throws Exception {
        ShadowLog.stream = System.out;
        open("1000004", "sperre2026");
        type("11002");
        main.findViewById(R.id.station_bikes_rent_confirm).performClick();
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50); }
        frags(main);
        for (Dialog x : ShadowDialog.getShownDialogs()) { System.out.println("DIALOG " + x + " showing=" + x.isShowing()); if (x.isShowing()) dump(x.getWindow().getDecorView(), "  "); }
    }

    @Test
    public void exploreReserve() throws Exception {
        ShadowLog.stream = System.out;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        host.ShadowLocationServices.setLocation(52.5226, 13.4024);
        main = Robolectric.buildActivity(CallABike.class).setup().get();
        CustomerData c = CustomerData.getCurrent();
        c.updateLoginData("1000001", null, "velo2026", true);
        c.setValidated(true);
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.MapView) main.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        Backend.until(() -> map[0] != null && !host.ShadowMapView.of(map[0]).markers.isEmpty());
        for (com.google.android.gms.maps.model.Marker m : host.ShadowMapView.of(map[0]).markers) System.out.println("MARKER " + m.getTitle() + " " + m.getPosition() + " " + m.getId());
        for (com.google.android.gms.maps.model.Marker m : host.ShadowMapView.of(map[0]).markers) if ("Hackescher Markt".equals(m.getTitle())) host.ShadowMapView.of(map[0]).click(m);
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50); }
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.bottom_sheet_free_bikes_list);
        System.out.println("LIST " + list.getChildCount() + " " + list.getAdapter().getItemCount());
        dump(list, " ");
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        frags(main);
        for (Dialog x : ShadowDialog.getShownDialogs()) { System.out.println("DIALOG " + x + " showing=" + x.isShowing()); if (x.isShowing()) dump(x.getWindow().getDecorView(), "  "); }
        Dialog rd = ShadowDialog.getLatestDialog();
        rd.findViewById(R.id.button_reserve_1).performClick();
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50); }
        frags(main);
        for (Dialog x : ShadowDialog.getShownDialogs()) { System.out.println("DIALOG " + x + " showing=" + x.isShowing()); if (x.isShowing()) dump(x.getWindow().getDecorView(), "  "); }
        System.out.println("LOG " + log());
    }
}

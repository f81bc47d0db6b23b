package de.fenvonia.callabike.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.CallABike;
import host.AppTestRunner;
import host.ShadowLocationServices;
import host.ShadowMapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class MapDebugTest {
    @Rule public Backend backend = new Backend();

    static void dump(android.view.View v, String ind) {
        if (v instanceof android.widget.TextView) System.out.println(ind + ((android.widget.TextView) v).getText());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind);
    }

    @Test
    public void debug() {
        ShadowLog.stream = System.out;
        ShadowLocationServices.setLocation(52.52, 13.405);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        CallABike main = Robolectric.buildActivity(CallABike.class).setup().get();
        for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) System.out.println("STARTED " + next + " " + next.getExtras());
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) System.out.println("ASTARTED " + next);
        MainSearchFragment f = (MainSearchFragment) main.getSupportFragmentManager().findFragmentByTag("search");
        System.out.println("FRAG " + f + " mc=" + f.getMapControl());
        if (f.getMapControl() != null) {
            ShadowMapView.Renderer r = ShadowMapView.of(f.getMapControl().map);
            try { Backend.until(() -> r.markers.size() > 2 && r.polygons.size() > 1); } catch (AssertionError e) { System.out.println("TIMEOUT"); }
            System.out.println("CAM " + r.camera + " markers=" + r.markers.size() + " polys=" + r.polygons.size());
            for (Object m : r.markers) System.out.println("  M " + ((com.google.android.gms.maps.model.Marker) m).getTitle() + " " + ((com.google.android.gms.maps.model.Marker) m).getPosition());
            for (Object m : r.polygons) System.out.println("  P " + ((com.google.android.gms.maps.model.Polygon) m).getPoints().size()+" holes "+((com.google.android.gms.maps.model.Polygon) m).getHoles());
            com.google.android.gms.maps.model.Marker mk = null;
            for (com.google.android.gms.maps.model.Marker m : r.markers) if ("Alexanderplatz".equals(m.getTitle())) mk = m;
            if (mk == null) mk = r.markers.get(r.markers.size() - 1);
            r.click(mk);
            android.widget.TextView dist = main.findViewById(de.fenvonia.callabike.R.id.bottom_sheet_distance);
            try { Backend.until(() -> dist.getText().length() > 0 && r.polylines.size() > 0); } catch (AssertionError e) { System.out.println("TIMEOUT2"); }
            System.out.println("SHEET state=" + f.cabBottomSheet.sheetBehavior.getState() + " header=" + ((android.widget.TextView) main.findViewById(de.fenvonia.callabike.R.id.bottom_sheet_header)).getText() + " free=" + ((android.widget.TextView) main.findViewById(de.fenvonia.callabike.R.id.bottom_sheet_free_bikes)).getText() + " dist=" + dist.getText() + " lines=" + r.polylines.size());
            androidx.recyclerview.widget.RecyclerView list = main.findViewById(de.fenvonia.callabike.R.id.bottom_sheet_free_bikes_list);
            System.out.println("LIST " + list.getAdapter().getItemCount() + " children " + list.getChildCount());
            for (int i = 0; i < list.getChildCount(); i++) dump(list.getChildAt(i), "   ");
            System.out.println("AFTER markers=" + r.markers.size() + " polys=" + r.polygons.size());
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("BACK1 state=" + f.cabBottomSheet.sheetBehavior.getState() + " finishing=" + main.isFinishing());
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("BACK2 state=" + f.cabBottomSheet.sheetBehavior.getState() + " finishing=" + main.isFinishing());
        }
    }
}

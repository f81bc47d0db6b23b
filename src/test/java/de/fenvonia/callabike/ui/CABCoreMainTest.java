package de.fenvonia.callabike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class CABCoreMainTest {

    @Test
    public void debug() {
        ShadowLog.stream = System.out;
        CallABike main = Robolectric.buildActivity(CallABike.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("ITEM " + i + " " + drawer.getAdapter().getItem(i));
            if (i == 5) continue;
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
                System.out.println("   FRAG " + f.getTag() + " " + f.isVisible());
            Intent next;
            while ((next = shadowOf(main).getNextStartedActivity()) != null) System.out.println("   STARTED " + next);
        }
    }
}

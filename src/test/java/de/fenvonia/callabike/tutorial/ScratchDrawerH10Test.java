package de.fenvonia.callabike.tutorial;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class ScratchDrawerH10Test {
    @Test
    public void loggedIn() { run(true); }
    @Test
    public void notLoggedIn() { run(false); }

    private void run(boolean validated) {
        CustomerData.getCurrent().setValidated(validated);
        CallABike main = Robolectric.buildActivity(CallABike.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        ListView drawer = main.findViewById(R.id.left_drawer);
        int pos = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if ("Anleitung".equals(String.valueOf(drawer.getAdapter().getItem(i)))) pos = i;
        System.out.println("H10 pos " + pos + " item " + drawer.getAdapter().getItem(6));
        if (pos < 0) pos = 6;
        drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, pos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("H10 started " + next);
        TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        System.out.println("H10 validated=" + validated + " logged=" + (t.findViewById(R.id.logged_button_container).getVisibility() == View.VISIBLE)
                + " register=" + (t.findViewById(R.id.register_button_container).getVisibility() == View.VISIBLE));
        if (validated) {
            t.findViewById(R.id.register_feed_back).performClick();
            System.out.println("H10 feedback " + shadowOf(t).getNextStartedActivity());
            t.findViewById(R.id.register_btn_ok).performClick();
            System.out.println("H10 ok finishing " + t.isFinishing());
        } else {
            t.findViewById(R.id.register_register).performClick();
            System.out.println("H10 register " + shadowOf(t).getNextStartedActivity());
        }
        // auto swipe
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        androidx.viewpager.widget.ViewPager p = t.findViewById(R.id.illustration_pager);
        System.out.println("H10 page after 8s " + p.getCurrentItem());
        // choose a city in the search box
        t.findViewById(R.id.register_txt_location).performClick();
        android.widget.EditText s = (android.widget.EditText) ((android.view.ViewGroup) t.findViewById(R.id.searchbox)).getChildAt(2);
        s.setText("Stuttgart");
        s.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("H10 city " + ((android.widget.TextView) t.findViewById(R.id.register_txt_location)).getText() + " pages " + p.getAdapter().getCount() + " dots " + ((android.view.ViewGroup) t.findViewById(R.id.view_pager_count_dots)).getChildCount() + " searchvis " + t.findViewById(R.id.searchbox).getVisibility());
    }
}

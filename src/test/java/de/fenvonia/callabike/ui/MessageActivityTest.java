/*
 * Checks the notice shown when the main screen first starts. Creating CallABike starts
 * MessageActivity, which pages through two texts and finishes after the second. A later main
 * screen's notice finishes as soon as it is set up.
 */
package de.fenvonia.callabike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import de.fenvonia.callabike.CallABike;
import de.fenvonia.callabike.R;
import host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class MessageActivityTest {

    private MessageActivity noticeOfANewMainScreen() {
        CallABike main = Robolectric.buildActivity(CallABike.class).setup().get();
        // The notice is expected to be the first activity the new main screen starts.
        Intent notice = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), notice.getComponent().getClassName());
        return Robolectric.buildActivity(MessageActivity.class, notice).setup().get();
    }

    @Test
    public void noticeShowsItsTwoPagesOnceAndNotTwice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MessageActivity notice = noticeOfANewMainScreen();
        TextView text = notice.findViewById(R.id.messageTextViewMessage);
        TextView next = notice.findViewById(R.id.messageNextPageView);
        assertFalse(notice.isFinishing());
        // The first page opens with the welcome text, and each click on next moves one page.
        assertTrue(text.getText().toString().startsWith("Willkommen!"));
        next.performClick();
        assertTrue(text.getText().toString().startsWith("Unter Einstellungen"));
        next.performClick();
        // Clicking next on the last page closes the notice.
        assertTrue(notice.isFinishing());

        // The notice built from a second main screen is already finishing after setup, which shows
        // it is not shown twice.
        assertTrue(noticeOfANewMainScreen().isFinishing());
    }
}

/*
 * On two screens in turn, checks that cancelled in-app update results lead to a bounded number of
 * further update checks. It counts finished checks through the PlayCore log lines and uses
 * Backend.until to run the main looper until the wanted count is reached.
 */
package de.fenvonia.callabike;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import de.fenvonia.callabike.ui.LoginActivity;
import de.fenvonia.callabike.util.InAppUpdateUtils;
import host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class CABBaseActivityTest {

    /** Update checks that ended because no store answers (Play Core logs each one). */
    private static long checksEnded() {
        return ShadowLog.getLogsForTag("PlayCore").stream().filter(l -> l.msg.contains("onError(-9)")).count();
    }

    @Test
    public void aFailedUpdateFlowIsCheckedAgainThreeTimesAtMostOnEveryScreen() {
        for (Class<? extends CABBaseActivity> screen : new Class[] {CallABike.class, LoginActivity.class}) {
            CABBaseActivity activity = Robolectric.buildActivity(screen).setup().get();
            Backend.until(() -> checksEnded() == 2); // onCreate and onResume, no flow started
            // The log is cleared so the count below covers only checks caused by the cancelled
            // results.
            ShadowLog.clear();
            for (int i = 0; i < 4; i++) {
                // Four cancelled results in a row, while the assertion expects exactly three
                // checks, so the fourth must cause none.
                activity.onActivityResult(InAppUpdateUtils.APP_UPDATE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
            }
            Backend.until(() -> checksEnded() >= 3);
            // One more second of looper time gives a stray fourth check the chance to show up
            // before the exact count is asserted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The screen's class name is the failure message.
            assertEquals(screen.getName(), 3, checksEnded());
            // Clearing again lets the next screen's first wait count its two checks from zero.
            ShadowLog.clear();
        }
    }
}

/*
 * Starts the app's launcher activity with the launch intent the package manager gives and checks
 * that, after a short delay, it opens TutorialActivity and finishes itself.
 */
package com.seltetec.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import de.fenvonia.callabike.tutorial.TutorialActivity;

import host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class StartupActivityTest {

    @Test
    public void launcherShowsTheTutorialWhenNobodyIsLoggedIn() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartupActivity splash = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();

        // Runs main looper tasks posted up to two seconds ahead, where the splash's forward to the
        // next screen must fall.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // If nothing was started, this is null and the next line fails with a
        // NullPointerException.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}

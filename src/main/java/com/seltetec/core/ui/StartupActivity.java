/*
 * Splash screen that loads stored customer data and keeps itself on screen for at least 1.5
 * seconds. It then opens the main screen for a validated customer, and otherwise opens the
 * tutorial or the login depending on a resource flag. The test app mode is switched on first when
 * the stored choice names it.
 */
package com.seltetec.core.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.lib.AppMode;
import de.fenvonia.callabike.nav.IntentStarter;

public class StartupActivity extends Activity {

    private final long DELAY_IN_MS = 1500;

    private long createdTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_up);

        SharedPreferences prefs =
                getSharedPreferences(getString(R.string.pref_filename), MODE_PRIVATE);

        // Only an exact match with the TEST constant's name changes the mode; a missing value
        // compares against null and leaves the mode unchanged.
        if (AppMode.Mode.TEST.name().equals(prefs.getString("APP_MODE_CHOICE", null))) {
            AppMode.setAppMode(AppMode.Mode.TEST);
        }

        // Taken before customer setup, so time spent there counts towards the splash delay.
        createdTime = System.currentTimeMillis();

        CustomerData.setupCurrent(prefs, this);

        if (CustomerData.getCurrent().isValidated()){
            checkWaitToAct(new Action() {
                @Override
                public void act() {
                    IntentStarter.startMainActivity(StartupActivity.this);
                    // finish removes the splash from the back stack, so Back does not return to
                    // it.
                    finish();
                }
            });
        } else {
            // Read now in onCreate rather than when the delayed action runs.
            final boolean tutorialEnabled = getResources().getBoolean(R.bool.tutorial_enabled);
            checkWaitToAct(new Action() {
                @Override
                public void act() {
                    if (tutorialEnabled){
                        IntentStarter.startTutorialActivity(StartupActivity.this);
                    } else {
                        IntentStarter.startLoginActivity(StartupActivity.this);
                    }
                    finish();
                }
            });
        }
    }

    private interface Action{
        public void act();
    }
    private void checkWaitToAct(final Action action){
        // Waits only for the rest of the delay: if setup took 400 ms, the action runs 1100 ms
        // later; after 1500 ms or more it runs at once.
        long age = System.currentTimeMillis()-createdTime;
        if (age < DELAY_IN_MS){
            // The Handler is made here on the main thread, so the action and the activity it
            // starts run on the UI thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    action.act();
                }
            }, DELAY_IN_MS-age);
        } else {
            action.act();
        }
    }
}

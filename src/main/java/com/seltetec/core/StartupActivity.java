/*
 * Splash screen that drives startup: onStart asks the application to ensure initial setup, and
 * progress messages appear in a text view. When setup finishes, the activity waits
 * SPLASH_DISPLAY_LENGTH milliseconds before launching the app and finishing itself. Pausing aborts
 * a running setup task, and stopping cancels any pending launch.
 */
package com.seltetec.core;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.seltetec.core.ui.ISetupMonitor;

public class StartupActivity extends Activity implements ISetupMonitor
{
    private final int SPLASH_DISPLAY_LENGTH = 1500;
    private CoreApplication.SetupTask setupTask = null;
    private TextView progressView = null;
    private final Handler handler = new Handler();

    protected void startApplication()
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ((CoreApplication)getApplication()).startApplication(StartupActivity.this);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                // Finishes even when the application started no launch intent.
                finish();
            };
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    public void setupFinished()
    {
        setupTask = null;
        startApplication();
    }

    protected int getStartupLayout()
    {
        return R.layout.startup_screen;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getActionBar();
        if(actionbar != null)
            actionbar.hide();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(getStartupLayout());
        // Layouts from getStartupLayout need a progress_view TextView for progress to show;
        // without one, showProgress drops the messages.
        progressView = (TextView)findViewById(R.id.progress_view);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Null comes back when setup was already done; completion is then posted to the UI thread
        // instead.
        setupTask = ((CoreApplication)getApplication()).ensureInitialSetup(this);
    }

    @Override
    protected void onPause()
    {
        if(setupTask != null)
        {
            // An aborted task is disconnected, so its finish callback is skipped; the next onStart
            // still sees setup incomplete and starts a new task.
            setupTask.abort();
            setupTask = null;
        }
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // onStart posts setupFinished again, which schedules a new launch.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void showProgress(String value)
    {
        if(progressView != null)
            progressView.setText(value);
    }
}

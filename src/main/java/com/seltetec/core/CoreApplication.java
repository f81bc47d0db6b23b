/*
 * Runs one-time startup initialization on a background task and reports completion to a setup
 * monitor. ensureInitialSetup either reports at once on the monitor's UI thread, when setup
 * already finished, or starts a SetupTask. That task's run calls initialSetup, and its
 * taskFinished calls initialSetupComplete, which sets the flag, notifies the listener and
 * disconnects the task. Subclasses extend initialSetup, which loads the default shared preferences
 * and an editor into protected fields.
 */
package com.seltetec.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.seltetec.core.debug.TraceLog;
import com.seltetec.core.ui.ISetupMonitor;

public class CoreApplication extends Application
{
    /**
     * Set in onCreate, so it stays null until the application object has been created.
     */
    public static Context CurrentApplicationContext;
    protected SharedPreferences preferences;
    protected SharedPreferences.Editor preferenceEditor;
    /**
     * Becomes true only when a setup task finishes without error; a failed or aborted run leaves
     * it false, so the next ensureInitialSetup starts a new task.
     */
    private boolean initialSetupCompleted = false;
    private SetupTask setupTask = null;

    public CoreApplication()
    {

    }

    @Override
    public void onCreate()
    {
        TraceLog.Log("core app", "onCreate");
        super.onCreate();
        CurrentApplicationContext = this.getApplicationContext();
    }

    // Sets the strict mode policy to detect bad behaviour
    private void setStrictMode()
    {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .penaltyLog()
                .build());
    }

    public void startApplication(StartupActivity startupActivity)
    {
        String intentAction = getString(R.string.intent_launch);
        // An empty launch action starts nothing, and the calling startup activity still finishes.
        if(intentAction.length() > 0) startupActivity.startActivity(new Intent(intentAction));
    }

    // anything that needs initialization at startup can go in here
    protected void initialSetup(CoreStartupTask setupTask, ISetupMonitor activity) throws Exception
    {
        TraceLog.Log("core app", "initialSetup");

        // DO NOT DELETE THE FOLLOWING:
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferenceEditor = preferences.edit();
    }

    public boolean initialSetupCompleted()
    {
        return initialSetupCompleted;
    }

    // called from startup activity. may run setup task async
    public SetupTask ensureInitialSetup(final ISetupMonitor activity)
    {
        TraceLog.Log("core app", "ensure initialSetup");
        if(initialSetupCompleted)
        {
            // The monitor is cast to Activity to reach runOnUiThread, so any non-null monitor
            // passed here must be an Activity.
            if(activity != null)
                ((Activity) activity).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        initialSetupComplete(activity);
                    }
                });
            // Null tells the caller there is no running task to abort.
            return null;
        }

        runInitialSetupTask(activity);
        return setupTask;
    }

    private void initialSetupComplete(ISetupMonitor listener)
    {
        TraceLog.Log("core app", "initialSetup complete");
        initialSetupCompleted = true;
        if(listener != null) listener.setupFinished();

        if(setupTask != null)
        {
            setupTask.disconnect();
            setupTask = null;
        }
    }

    private void runInitialSetupTask(ISetupMonitor listener)
    {
        setupTask = new SetupTask(listener);
        // connect must come before execute, because onPreExecute and onPostExecute skip the start
        // and finish callbacks while no context is held.
        setupTask.connect(getApplicationContext());
        setupTask.execute();
    }

    public class SetupTask extends CoreStartupTask
    {
        public SetupTask(ISetupMonitor listener)
        {
            super(listener);
        }

        @Override
        protected void taskFinished(Void result)
        {
            initialSetupComplete(activity.get());
        }

        @Override
        public Void run(Object... params) throws Exception
        {
            initialSetup(this, activity.get());
            return null;
        }
    }


}

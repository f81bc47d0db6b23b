/*
 * Startup task that forwards progress messages from the worker thread to a weakly held setup
 * monitor and logs failures. showProgress publishes a message, and AsyncTask delivers it to
 * onProgressUpdate on the UI thread, which passes only the first string on.
 */
package com.seltetec.core;

import com.seltetec.core.ui.ISetupMonitor;

import java.lang.ref.WeakReference;

public class CoreStartupTask extends CoreAsyncTask<Object, String, Void>
{
    protected WeakReference<ISetupMonitor> activity;

    public CoreStartupTask()
    {
    }

    public CoreStartupTask(ISetupMonitor _activity)
    {
        activity = new WeakReference<ISetupMonitor>(_activity);
    }

    @Override
    protected void taskFailed(Exception e)
    {
        e.printStackTrace();
    }

    public void showProgress(String message)
    {
        super.publishProgress(message);
    }

    @Override
    protected void onProgressUpdate(String... message)
    {
        if(activity.get() != null)
            activity.get().showProgress(message[0]);
    }

    @Override
    public Void run(Object... params) throws Exception
    {
        return null;
    }
}

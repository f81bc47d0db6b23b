/*
 * Base for background tasks that wrap AsyncTask's lifecycle in overridable hooks: taskStarted
 * before the work, run on the worker thread, then taskFinished or taskFailed. Exceptions from run
 * are captured instead of propagated and routed to taskFailed on the UI thread. The hooks fire
 * only while a context is connected. An optional progress dialog is shown at start and dismissed
 * whenever the task disconnects, which happens after completion or abort.
 */
package com.seltetec.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class CoreAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    private WeakReference<Context> context = null;
    private WeakReference<ProgressDialog> progressDialog = null;
    /**
     * Holds the exception from run; once set, onPostExecute reports failure instead of the result.
     */
    private Exception error;

    protected void taskStarted()
    {
    }

    public Result run(Params... params) throws Exception
    {
        return null;
    }

    protected void taskCancelled(Result data)
    {
    }

    protected void taskFinished(Result result)
    {
    }

    protected void taskFailed(Exception error)
    {
    }

    @Override
    protected final void onPreExecute()
    {
        // Without a connected, still-referenced context, neither the dialog nor taskStarted is
        // triggered.
        if(context != null && context.get() != null)
        {
            if(progressDialog != null && progressDialog.get() != null)
            {
                progressDialog.get().show();
            }

            taskStarted();
        }
    }

    @Override
    protected final Result doInBackground(Params... params)
    {
        Result returnValue;

        try
        {
            returnValue = run(params);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            error = e;
            // A failed run also yields null, so failure is told apart from a null result only
            // through error.
            returnValue = null;
        }

        return returnValue;
    }

     @Override
    protected final void onCancelled(Result data)
    {
        taskCancelled(data);
    }

    @Override
    protected final void onPostExecute(Result result)
    {
        // Checks only that connect was called, not that the referenced context is still alive.
        if(context != null)
        {
            if(error != null)
            {
                taskFailed(error);
            }
            else
            {
                taskFinished(result);
            }
        }

        disconnect();
    }

    public void connect(Context context)
    {
        this.context = new WeakReference<Context>(context);
    }

    public void disconnect()
    {
        dismissProgressDialog();
        this.context = null;
    }

    public void abort()
    {
        // cancel(false) lets a running run finish; AsyncTask then calls onCancelled instead of
        // onPostExecute, so taskFinished and taskFailed are skipped.
        cancel(false);
        disconnect();
    }

    public void progressDialog(ProgressDialog progressDialog)
    {
        this.progressDialog = new WeakReference<ProgressDialog>(progressDialog);
    }

    private void dismissProgressDialog()
    {
        if(progressDialog != null && progressDialog.get() != null)
        {
            try
            {
                progressDialog.get().dismiss();
            }
            catch(Exception exception)
            {
            }
            progressDialog = null;
        }
    }

    public ProgressDialog createProgressDialog(String message, DialogInterface.OnDismissListener dismissListener)
    {
        // Requires connect to have been called first, since the dialog is built on the connected
        // context.
        ProgressDialog progressDialog = new ProgressDialog(context.get());

        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnDismissListener(dismissListener);

        return progressDialog;
    }

    public ProgressDialog createProgressDialog(String message, DialogInterface.OnCancelListener cancelListener)
    {
        ProgressDialog progressDialog = new ProgressDialog(context.get());

        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(cancelListener);

        return progressDialog;
    }

    public boolean isPending()
    {
        return getStatus().equals(Status.PENDING);
    }
    
    public boolean isRunning()
    {
    	return getStatus().equals(Status.RUNNING);
    }
    
    public boolean isFinished()
    {
    	return getStatus().equals(Status.FINISHED);
    }
}

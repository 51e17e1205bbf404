/*
 * Base class for background jobs that report back on the UI thread, optionally behind a
 * ProgressDialog. Subclasses implement runTask, which runs in doInBackground, and onResult. An
 * exception thrown by runTask is stored and routed to onError in onPostExecute instead of
 * onResult. The dialog is created in onPreExecute, and cancelling or dismissing it cancels the
 * task; onPostExecute and onCancelled close it.
 */
package com.brivalio.vn.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.brivalio.vn.R;
import com.brivalio.vn.application.DebugLog;

public abstract class ForegroundAsyncTask<Params, Result> extends AsyncTask<Params, Integer, Result> implements DialogInterface.OnCancelListener {

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Set on the worker thread when runTask throws, then read in onPostExecute to choose onError
     * over onResult.
     */
    private Exception error;
    private String message;
    private boolean showProgress;
    private boolean indeterminate;
    private int max;
    private boolean cancelable;


    public ForegroundAsyncTask(Context context, boolean cancelable, int max, String message, boolean showProgress) {
        this.context = context;
        this.cancelable = cancelable;
        this.message = message;
        this.showProgress = showProgress;
        // Only a positive max is kept; the convenience constructors pass -1, leaving max at 0 so
        // no maximum is set on the dialog.
        if (max > 0) {
            indeterminate = false;
            this.max = max;
        }
    }

    public ForegroundAsyncTask(boolean showProgress, Context context) {
        this(context, true, -1, context.getString(R.string.loading), showProgress);
    }

    public ForegroundAsyncTask(Context context, boolean showProgress, boolean cancelable, String message) {
        this(context, cancelable, -1, message, showProgress);
    }

    /**
     * By default this logs the stack trace and shows a short error toast; subclasses may override
     * it.
     */
    public void onError(Exception error) {
        DebugLog.logEvent("ForegroundAsyncTask onError", Log.getStackTraceString(error));
        Toast.makeText(context, context.getString(R.string.txt_msg_error_occurred), Toast.LENGTH_SHORT).show();
    }

    public void cancelTask() {
        this.cancel(true);
    }

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        Result result=null;
        try {
            result = runTask(params);
        } catch (Exception e) {
            error = e;
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(cancelable);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(indeterminate);
            if (max > 0) {
                progressDialog.setMax(max);
            }
            progressDialog.setMessage(message);
            progressDialog.setOnCancelListener(this);
            // Closing the dialog by any route also calls cancelTask.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancelTask();
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (error == null) {
            onResult(result);
        } else {
            onError(error);
        }
        // Dismiss errors are printed and swallowed so they do not reach the caller.
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Callers of publishProgress must pass at least one value, because only values[0] is applied
     * to the dialog; without a dialog the values are ignored.
     */
    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
        if (progressDialog != null) {
            progressDialog.setProgress(values[0]);
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.cancel(true);
    }

    protected abstract void onResult(Result result);

    protected abstract Result runTask(Params... params) throws Exception;
}

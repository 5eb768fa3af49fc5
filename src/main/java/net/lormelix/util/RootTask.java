/*
 * Background task that checks for su access through libsuperuser and records the outcome in
 * AppBase. When su is available, it runs one command as root and hands the output lines to a
 * listener on the UI thread. doInBackground sets suAvailable before onPostExecute reads it to pick
 * which listener method to call. The Context argument is not kept.
 */
package net.lormelix.util;

import android.content.Context;
import android.os.AsyncTask;

import eu.chainfire.libsuperuser.Shell;

import java.util.List;

/**
 * root command execute manage async task
 */
public class RootTask extends AsyncTask<Void, Void, List<String>> {
    private static final String TAG = "RootTask";
    private OnExecuteListener listener;
    private String command;
    private List<String> suResult;
    private boolean suAvailable;

    /**
     * instance
     * @param ctx context
     * @param command root command
     * @param listener OnExecuteListener
     */
    public RootTask(Context ctx, String command, OnExecuteListener listener){
        this.command = command;
        this.listener = listener;
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        Log.v(TAG, "doInBackground: " + command);

        // The check runs on every execution, so AppBase.isRootAvailable reflects the latest task.
        suAvailable = Shell.SU.available();
        AppBase.setIsRootAvailable(suAvailable);

        if (suAvailable) {
            suResult = Shell.SU.run(command);
            return suResult;
        }else{
            Log.v(TAG, "not executed, root not available");
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<String> result) {
        Log.v(TAG, "onPostExecute");

        // The branch follows suAvailable rather than the result, so onResult receives whatever
        // Shell.SU.run returned. With no listener set, the outcome is only logged.
        if(!suAvailable){
            if(listener!=null) listener.onRootNotAvailable();
        }else{
            if(listener!=null) listener.onResult(result);
        }

    }

    /**
     * onExecuteListener listener class
     */
    public interface OnExecuteListener {
        void onResult(List<String> result);
        void onRootNotAvailable();
    }

}

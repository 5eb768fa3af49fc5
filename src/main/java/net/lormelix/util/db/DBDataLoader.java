/*
 * Loads a list of DBDataItem rows from a DBDataSource using query clauses fixed at construction,
 * and runs writes through background AsyncTasks. Each write calls the data source's insert, update
 * or delete off the main thread. When it completes, it reports the task type, item id and result
 * to an optional callback and, if asked, calls onContentChanged so the list is read again. When a
 * broadcast action is given, a local receiver registered at start also triggers a reload, and
 * onReset unregisters it. The selections "1=0" and "_id=0" still register the receiver but start
 * no read.
 */
package net.lormelix.util.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import net.lormelix.util.Log;

/**
 * SQLite DB data loader
 */

public class DBDataLoader extends AbstractDataLoader<List<DBDataItem>>{
    private static final String TAG = "DBDataLoader";
    /**
     * Typed as DBDataSource<DBDataItem> but assigned from a raw DBDataSource parameter, so read's
     * raw List is handed back as List<DBDataItem> by buildList.
     */
    private final DBDataSource<DBDataItem> mDataSource;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mGroupBy;
    private final String mHaving;
    private final String mOrderBy;
    private final String mLimit;
    private final String mBroadcastAction;
    /**
     * Null until onStartLoading registers it and again after onReset unregisters it; the null
     * check stops a second registration when the loader is started more than once.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * A WHERE clause that matches no row; onStartLoading treats it as a request to skip loading.
     */
    private static final String SELECTION_NOTHING = "1=0";
    private static final String TASK_INSERT = "insert";
    private static final String TASK_UPDATE = "update";
    private static final String TASK_DELETE = "delete";

    /*
     * DBDataLoader
     * @param context Context
     * @param dataSource DB data source
     * @param selection The SQL WHERE clause. may be set to SELECTION_NOTHING to prevent getting any records, for cases where an invalid id or other ID has been used, but you still want a loader
     * @param selectionArgs The ? placeholders values
     * @param groupBy group by
     * @param having having
     * @param orderBy order by
     * @param limit limit
     * @param broadcastAction broadcast action for app-related local broadcast manager that can be used for notifications from the data source, will forceLoad on received
     */
    public DBDataLoader(Context context, DBDataSource dataSource, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit, String broadcastAction){
        super(context);
        Log.v(TAG, "construct");
        mDataSource = dataSource;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mGroupBy = groupBy;
        mHaving = having;
        mOrderBy = orderBy;
        mLimit = limit;
        mBroadcastAction = broadcastAction;
    }

    @Override
    protected void onStartLoading(){
        if(mBroadcastAction!=null && mBroadcastReceiver ==null){
            Log.v(TAG, "registerReceiver");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(mBroadcastAction);
            // Loader.onContentChanged forces a load when the loader is started, and otherwise only
            // marks the content as changed for the next start.
            mBroadcastReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent){
                    Log.v(TAG, "onReceive: " + intent);
                    //calls loadInBackground()
                    onContentChanged();
                }
            };
            // LocalBroadcastManager delivers only intents sent through its own sendBroadcast
            // inside this app's process.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, intentFilter);
        }
        // For "1=0" or "_id=0" the base start step is skipped, so no read runs; any other
        // selection, including null, starts normally.
        if(!SELECTION_NOTHING.equals(mSelection) && !"_id=0".equals(mSelection))
            super.onStartLoading();
        else
            Log.v(TAG, "onStartLoading, SELECTION_NOTHING");
    }

    @Override
    protected void onReset(){
        Log.v(TAG, "onReset");
        // The base reset runs before the receiver is removed; clearing the field lets a later
        // start register a fresh receiver.
        super.onReset();
        if(mBroadcastReceiver !=null){
            Log.v(TAG, "unregisterReceiver");
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    @Override
    protected List<DBDataItem> buildList(){
        Log.v(TAG, "buildList");
        // Every clause is the one fixed at construction, so each reload repeats the same query and
        // only changed table content alters the result.
        return mDataSource.read(mSelection, mSelectionArgs, mGroupBy, mHaving, mOrderBy, mLimit);
    }

    public interface ContentChangingCallback{
        /**
         * taskType is "insert", "update" or "delete"; result is the Long or Integer returned by
         * the task's data source call.
         */
        void onResult(String taskType, int itemId, Object result);
    }

    /**
     * A non-static inner class, so instances exist only through a DBDataLoader; subclasses set
     * itemId in doInBackground before onPostExecute reads it.
     */
    public abstract class ContentChangingTask<T1, T2, T3> extends AsyncTask<T1, T2, T3>{
        private static final String TAG = "ContentChangingTask";
        private ContentChangingCallback callback;
        private String taskType;
        private boolean needRefresh;
        private Loader<?> loader;
        /**
         * Stays 0 for inserts because InsertTask never assigns it; the new row id arrives as the
         * result instead.
         */
        protected int itemId;

        ContentChangingTask(Loader<?> loader, ContentChangingCallback callback, String taskType, boolean needRefresh){
            this.loader = loader;
            this.callback = callback;
            this.taskType = taskType;
            this.needRefresh = needRefresh;
            Log.v(TAG, "construct task: " + taskType);
        }

        @Override
        protected void onPostExecute(T3 result){
            Log.v(TAG, "onPostExecute");
            if(callback!=null)
                callback.onResult(taskType, itemId, result);
            if(needRefresh)
                loader.onContentChanged();
        }
    }

    private class InsertTask extends ContentChangingTask<DBDataItem, Void, Long>{
        private static final String TAG = "InsertTask";

        InsertTask(DBDataLoader loader, ContentChangingCallback callback, boolean needRefresh){
            super(loader, callback, TASK_INSERT, needRefresh);
        }

        @Override
        protected Long doInBackground(DBDataItem... entities){
            Log.v(TAG, "doInBackground");
            // Only the first argument is used. The result is the new row id, or -1 when the insert
            // failed, and the data source also stores that id on the item.
            return mDataSource.insert(entities[0]);
        }
    }

    private class UpdateTask extends ContentChangingTask<DBDataItem, Void, Integer>{
        private static final String TAG = "UpdateTask";

        UpdateTask(DBDataLoader loader, ContentChangingCallback callback, boolean needRefresh){
            super(loader, callback, TASK_UPDATE, needRefresh);
        }

        @Override
        protected Integer doInBackground(DBDataItem... entities){
            Log.v(TAG, "doInBackground");
            // The id is read before the write, so the callback names the targeted row even when no
            // row matched.
            itemId = entities[0].getId();
            // Number of rows changed, or -1 when the data source's update threw.
            return mDataSource.update(entities[0]);
        }
    }

    private class DeleteTask extends ContentChangingTask<DBDataItem, Void, Integer>{
        private static final String TAG = "DeleteTask";

        DeleteTask(DBDataLoader loader, ContentChangingCallback callback, boolean needRefresh){
            super(loader, callback, TASK_DELETE, needRefresh);
        }

        @Override
        protected Integer doInBackground(DBDataItem... entities){
            Log.v(TAG, "doInBackground");
            itemId = entities[0].getId();
            // Number of rows deleted; the row is matched by id alone.
            return mDataSource.delete(entities[0]);
        }
    }

    //-------------------------------------------------------------------------------------------
    //public
    //-------------------------------------------------------------------------------------------

    public void insert(DBDataItem entity, ContentChangingCallback callback){
        // The two-argument forms always request a reload after the write.
        insert(entity, callback, true);
    }

    public void insert(DBDataItem entity, ContentChangingCallback callback, boolean forceReloadData){
        Log.v(TAG, "insert: " + entity);
        // A null entity starts no task, so the callback is never called.
        if(entity!=null)
            new InsertTask(DBDataLoader.this, callback, forceReloadData).execute(entity);
    }

    public void update(DBDataItem entity, ContentChangingCallback callback){
        update(entity, callback, true);
    }

    public void update(DBDataItem entity, ContentChangingCallback callback, boolean forceReloadData){
        Log.v(TAG, "update: " + entity);
        if(entity!=null){
            new UpdateTask(DBDataLoader.this, callback, forceReloadData).execute(entity);
        }
    }

    public void delete(DBDataItem entity, ContentChangingCallback callback){
        delete(entity, callback, true);
    }

    public void delete(DBDataItem entity, ContentChangingCallback callback, boolean forceReloadData){
        Log.v(TAG, "delete: " + entity);
        if(entity!=null){
            new DeleteTask(DBDataLoader.this, callback, forceReloadData).execute(entity);
        }
    }
}

package net.lormelix.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.lormelix.util.Log;

/**
 * SQLite DB data source
 */

/**
 * SQL command for creating a table
 * private static final String SQL_CREATE = "CREATE TABLE "+TABLE_NAME+" (" +
 *                 DBDataSource.COL_ID_NAME+ " INTEGER PRIMARY KEY AUTOINCREMENT, ...
 *
 * Table upgrade example (will be backup datatables, upgrade tables, restore and continue, but if something not compatible - like field type or not null constraint cannot be handled be the old data, same will happen here - will need hanlding here)
 * String SQL_UPGRADE_V2 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN cover INTEGER NOT NULL DEFAULT 1;";
 * String SQL_UPGRADE_V3 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN cover2 TEXT";
 */

public abstract class DBDataSource<T>{
    private static final String TAG = "DBDataSource";
    public final static String COL_ID_NAME = "_id";
    public final static String COL_TYPE_TEXT = "TEXT";
    public final static String COL_TYPE_INTEGER = "INTEGER";
    public final static String COL_TYPE_REAL = "REAL";
    public final static String COL_TYPE_BIGINT = "BIGINT";
    private final Context ctx;
    private final String tableName;
    private final String[] colNames;//contains col names excluding _id
    private final String[] colTypes;//contains col types excluding _id
    private SQLiteDatabase mDatabase;
    private final String dbName;
    private final int dbVersion;
    private final List<String> createCommands;
    private final List<String> upgradeCommands;

    protected abstract String getTableName();

    protected abstract String[] getColNames();

    protected abstract String[] getColTypes();

    /*
     * DBDataSource
     * @param context Context
     * @param dbName database name
     * @param dbVersion database version
     * @param createCommands list of commands to execute on DB create
     * @param upgradeCommands list of commands to execute on DB upgrade
     */
    public DBDataSource(Context context, String dbName, int dbVersion, List<String> createCommands, List<String> upgradeCommands){
        Log.v(TAG, "construct");
        ctx = context;
        tableName = getTableName();
        colNames = getColNames();
        colTypes = getColTypes();
        this.dbName = dbName;
        this.dbVersion = dbVersion;
        this.createCommands = createCommands;
        this.upgradeCommands = upgradeCommands;
    }

    /**
     * Hook for subclasses to adjust or replace each item read from the cursor; the default returns
     * it unchanged.
     */
    protected DBDataItem prepareItemFromCursor(DBDataItem dataItem){
        return dataItem;
    }

    /**
     * Hook for subclasses to transform the column map before writing; returning null makes the
     * write get null values.
     */
    protected HashMap<String, Object> prepareDataForSave(HashMap<String, Object> data){
        return data;
    }

    private String[] getAllColumns(){
        List<String> aCols = new ArrayList<>();
        aCols.add(COL_ID_NAME);
        Collections.addAll(aCols, colNames);
        return aCols.toArray(new String[aCols.size()]);
    }

    /**
     * The database is opened on first use and then cached; the shared DBHelper means every data
     * source uses the same helper instance.
     */
    private void getDbIfNeed(){
        Log.v(TAG, "getDbIfNeed");
        if(mDatabase==null)
            mDatabase = DBHelper.getInstance(ctx, dbName, dbVersion, createCommands, upgradeCommands).getWritableDatabase();
    }

    private DBDataItem itemFromCursor(Cursor cursor){
        if(cursor==null)
            return null;

        DBDataItem r = new DBDataItem();
        int i = cursor.getColumnIndex(COL_ID_NAME);
        if(i>-1)
            r.setId(cursor.getInt(i));
        // colTypes must be aligned with colNames and at least as long; columns missing from the
        // cursor are skipped.
        for(i = 0; i<colNames.length; i++){
            int colIndex = cursor.getColumnIndex(colNames[i]);
            if(colIndex!=-1) {
                switch (colTypes[i]){
                    case COL_TYPE_INTEGER:
                        r.set(colNames[i], cursor.getInt(colIndex));
                        break;
                    case COL_TYPE_BIGINT:
                        r.set(colNames[i], cursor.getLong(colIndex));
                        break;
                    // TEXT, REAL and any other type are read as strings, so REAL values come back
                    // as String, not Double.
                    default:
                        r.set(colNames[i], cursor.getString(colIndex));
                }
            }
        }
        return prepareItemFromCursor(r);
    }

    private ContentValues contentValuesFromItem(DBDataItem data){
        if(data==null)
            return null;
        HashMap<String, Object> m = prepareDataForSave(data.getData());
        if(m==null)
            return null;
        ContentValues cv = new ContentValues();
        // Only keys named in colNames are written; _id and unknown keys in the map are ignored.
        for(String name : colNames){
            if(m.containsKey(name)){
                Object value = m.get(name);
                if(value instanceof Integer)
                    cv.put(name, (Integer) value);
                else if(value instanceof Long)
                    cv.put(name, (Long) value);
                else if(value instanceof Double)
                    cv.put(name, (Double) value);
                else if(value instanceof Boolean)
                    cv.put(name, (Boolean) value);
                else
                    cv.put(name, (String) (value==null ? "" : value));
            }
        }
        return cv;
    }

    //-------------------------------------------------------------------------------------------
    //public
    //-------------------------------------------------------------------------------------------

    /**
     * input the data into the database, if item is null, nothing happen
     * @param data item, on success, the ID will be set
     * @return ID of the inserted row or -1 on error
     */
    public long insert(DBDataItem data){
        Log.v(TAG, "insert: " + data);
        long id = -1;
        if(data!=null){
            getDbIfNeed();
            try {
                // On SQLiteException the ID stays -1 and is still written back to the item below.
                id = mDatabase.insertOrThrow(tableName, null, contentValuesFromItem(data));
            }catch (SQLiteException e){
                Log.e(TAG, "insert, SQLiteException: " + e.getLocalizedMessage());
            }
            Log.v(TAG, "CV: " + contentValuesFromItem(data));
            // The row ID is narrowed to int, so IDs above Integer.MAX_VALUE wrap.
            data.setId((int) id);
        }
        return id;
    }

    /**
     * delete item from the database
     * @param data to delete
     * @return number of rows deleted, -1 if item is null
     */
    public int delete(DBDataItem data){
        Log.v(TAG, "delete: " + data);
        if(data==null)
            return -1;

        getDbIfNeed();
        // The ID is concatenated into the WHERE clause; an item with no ID set deletes the row
        // with _id 0, if any.
        return mDatabase.delete(tableName, COL_ID_NAME + "=" + data.getId(), null);
    }

    /**
     * update item in the database
     * @param data new data to replace the old one, id should be the same as the id of the old one
     * @return number of rows updated, if less than 1, nothing was updated, -1 if item is null
     */
    public int update(DBDataItem data){
        Log.v(TAG, "update: " + data);
        if(data==null)
            return -1;
        int rowsUpdated = -1;
        getDbIfNeed();
        try {
            // Any exception, not only SQLite ones, is logged and reported as -1.
            rowsUpdated = mDatabase.update(tableName, contentValuesFromItem(data), COL_ID_NAME + " = " + data.getId(), null);
        }catch (Exception e){
            Log.e(TAG, "update, Exception: " + e.getLocalizedMessage());
        }
        return rowsUpdated;
    }

    public List read(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit){
        Log.v(TAG, "read: selection: " + selection + ", groupBy: " + groupBy + ", having: " + having + ", orderBy: " + orderBy + ", limit: " + limit);
        getDbIfNeed();

        List liItems = new ArrayList();

        try {
            // All columns are requested, with _id first, so itemFromCursor always finds the ID.
            Cursor cursor = mDatabase.query(tableName, getAllColumns(), selection, selectionArgs, groupBy, having, orderBy, limit);

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    liItems.add(itemFromCursor(cursor));
                    cursor.moveToNext();
                }
            }
            if (cursor != null)
                cursor.close();
        }catch (SQLiteException e){
            Log.e(TAG, "read, SQLiteException: " + e.getLocalizedMessage());
        }
        // On a query error the list is empty rather than null, so callers cannot tell an error
        // from no rows.
        return liItems;
    }

}

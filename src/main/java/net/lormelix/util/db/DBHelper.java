/*
 * Opens one shared SQLite database for the whole process and runs caller-supplied SQL on create
 * and upgrade. On upgrade it first copies every user table into a table named with the backup
 * prefix, then runs the upgrade commands. It then copies each backed-up row back into the upgraded
 * table using only the columns both versions share, and finally drops the backups. Tables removed
 * by the upgrade only have their backup dropped. A cursor factory logs every query run through
 * this helper's connection.
 */
package net.lormelix.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.lormelix.util.Log;

/**
 * SQLite helper
 */

public class DBHelper extends SQLiteOpenHelper{
    private static final String TAG = "DBHelper";
    private static final String BACKUP_TABLE_PREFIX = "dbhelper_backup_";
    /**
     * Tables whose names start with these are left out of backup and restore: the Android locale
     * table, SQLite's internal tables and the backup copies themselves.
     */
    private static final String[] DISABLED_PREFIXES = {"android_metadata", "sqlite_", BACKUP_TABLE_PREFIX};
    /**
     * closeAll closes this instance but keeps the reference, and SQLiteOpenHelper reopens the
     * database on the next getWritableDatabase call.
     */
    private static DBHelper sInstance;
    private final List<String> createCommands;
    private final List<String> upgradeCommands;

    public synchronized static DBHelper getInstance(Context context, String databaseName, int databaseVersion, List<String> createCommands, List<String> upgradeCommands){
        Log.v(TAG, "getInstance");
        // Only the first call's name, version and command lists take effect; later calls get the
        // same helper whatever they pass.
        if(sInstance==null)
            sInstance = new DBHelper(context.getApplicationContext(), databaseName, databaseVersion, createCommands, upgradeCommands, new DBHelperSQLiteCursorFactory());
        return sInstance;
    }

    public DBHelper(Context context, String databaseName, int databaseVersion, List<String> createCommands, List<String> upgradeCommands, DBHelperSQLiteCursorFactory cursorFactory){
        super(context.getApplicationContext(), databaseName, cursorFactory, databaseVersion);
        Log.v(TAG, "construct");
        this.createCommands = createCommands;
        this.upgradeCommands = upgradeCommands;
    }

    public static void closeAll(){
        Log.v(TAG, "closeAll");
        if(sInstance!=null)
            sInstance.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        Log.v(TAG, "onCreate");
        // Commands run in list order; a null or empty list creates nothing.
        if(createCommands!=null && createCommands.size()>0)
            for(String command : createCommands){
                Log.v(TAG, command);
                db.execSQL(command);
            }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Log.v(TAG, "onUpgrade ("+oldVersion+"=>"+newVersion+")");
        // Names are read before the upgrade, so restore works on the pre-upgrade tables and not on
        // tables the commands add.
        List<String> aTableNames = getDBTableNames(db);
        copyTablesToBackup(db, aTableNames);

        // Every command in the list runs on each upgrade whatever oldVersion is, against the
        // original tables, which are still in place.
        if(upgradeCommands!=null && upgradeCommands.size()>0)
            for(String command : upgradeCommands){
                Log.v(TAG, command);
                db.execSQL(command);
            }

        restoreTablesData(db, aTableNames);
    }

    @Override
    public void onOpen(SQLiteDatabase db){
        super.onOpen(db);
        Log.v(TAG, "onOpen: "+db.getPath());
    }

    private static void copyTablesToBackup(SQLiteDatabase db, List<String> aTableNames){
        Log.v(TAG, "copyTablesToBackup, tables: " + aTableNames);
        if(aTableNames.size() != 0){
                int count = 0;
                for (String name : aTableNames) {
                    // Reads the stored CREATE statement so the backup gets the same columns, types
                    // and constraints as the source table.
                    Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE name=?", new String[]{name});//".schema"
                    if(c.moveToFirst()) {
                        String sql = c.getString(c.getColumnIndex("sql"));
                        int indexOfBracket = sql.indexOf("(");
                        String backupName = BACKUP_TABLE_PREFIX + name;
                        // Removes any table already using the backup name so the CREATE below does
                        // not fail.
                        db.execSQL("DROP TABLE IF EXISTS " + backupName + ";");
                        // Only the table name, the last match of the name before the bracket, is
                        // renamed, e.g. "CREATE TABLE notes (" becomes
                        // "CREATE TABLE dbhelper_backup_notes (".
                        int indexOfName = sql.lastIndexOf(name, indexOfBracket);
                        String createQuery = new StringBuilder(sql).replace(indexOfName, indexOfName + name.length(), backupName).toString();
                        Log.v(TAG, "createQuery: "+createQuery);
                        db.execSQL(createQuery);
                        // SELECT * works because the backup was built from the same CREATE text
                        // and so has the same column order.
                        db.execSQL("INSERT INTO " + backupName + " SELECT * FROM " + name);
                        count++;
                    }
                    c.close();
                }
                Log.v(TAG, "backuped tables: "+count);
        }
    }

    private static void restoreTablesData(SQLiteDatabase db, List<String> aTableNames){
        Log.v(TAG, "restoreTablesData, tables: " + aTableNames);
        List<String> aNewTableNames = getDBTableNames(db);
        int countTables = 0;
        for(String name : aTableNames){
            String backupName = BACKUP_TABLE_PREFIX + name;
            // A table the upgrade removed has nothing to restore into, so only its backup is
            // dropped.
            if(!aNewTableNames.contains(name)){
                Log.v(TAG, "old table: "+backupName+" - should not exist, drop");
                db.execSQL("DROP TABLE IF EXISTS "+backupName);
                continue;
            }

            // The selection "0" is false for every row, so the query returns only column names and
            // no data.
            Cursor c = db.query(backupName, null, "0", null, null, null, null);
            List<String> aColNames = new ArrayList<>(Arrays.asList(c.getColumnNames()));
            c.close();
            c = db.query(name, null, "0", null, null, null, null);
            List<String> aNewColNames = Arrays.asList(c.getColumnNames());
            c.close();
            // Keeps only the columns found in both versions, so new columns take their defaults
            // and dropped columns are lost.
            Iterator<String> iter = aColNames.iterator();
            while (iter.hasNext()) {
                String col = iter.next();
                if(!aNewColNames.contains(col)){
                    Log.v(TAG, "table: "+name+", column not present, remove: " + col);
                    iter.remove();
                }
            }
            Log.v(TAG, "table: " + name + ", common column names: " + aColNames);
            if(aColNames.size()<1){
                Log.v(TAG, "old table: "+backupName+" - no common columns, drop");
                db.execSQL("DROP TABLE IF EXISTS "+backupName);
                continue;
            }

            // Includes _id when both versions have it, so row ids survive the upgrade.
            c = db.query(backupName, aColNames.toArray(new String[aColNames.size()]), null, null, null, null, null);
            int countRows = 0;
            if(c.moveToFirst()){
                while(!c.isAfterLast()){
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, values);
                    try{
                        // Rows are inserted one at a time; a row that breaks a new constraint is
                        // logged and skipped while the rest continue.
                        if(db.insertOrThrow(name, null, values)>0)
                            countRows++;
                    }catch (SQLException e){
                        Log.e(TAG, "insert SQLException: " + e.getLocalizedMessage() + ", values: " + values);
                    }
                    c.moveToNext();
                }
            }
            c.close();
            Log.v(TAG, "table: " + name + ", inserted rows: " + countRows);
            Log.v(TAG, "old table: "+backupName+" - drop");
            // The backup is dropped even if some rows failed to insert.
            db.execSQL("DROP TABLE IF EXISTS " + backupName);
            countTables++;
        }
        Log.v(TAG, "restored tables: "+countTables);
    }

    private static List<String> getDBTableNames(SQLiteDatabase db){
        Log.v(TAG, "getDBTableNames");
        ArrayList<String> arrTblNames = new ArrayList<>();
        // Only entries of type 'table' are listed, so views, indexes and triggers are ignored.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                String name = c.getString(c.getColumnIndex("name"));
                boolean allow = true;
                for(String s : DISABLED_PREFIXES){
                    if(name.startsWith(s)){
                        allow = false;
                        break;
                    }
                }
                if(allow)
                    arrTblNames.add(name);
                c.moveToNext();
            }
        }
        c.close();
        return arrTblNames;
    }

    public static class DBHelperSQLiteCursorFactory implements SQLiteDatabase.CursorFactory{
        private static final String TAG = "DBHelperSQLiteCursorFactory";

        @Override
        public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query){
            Log.v(TAG, query.toString());
            // Above GINGERBREAD_MR1 the three-argument SQLiteCursor constructor is used; older API
            // levels use the form that also takes the database.
            return (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? new SQLiteCursor(masterQuery, editTable, query) : new SQLiteCursor(db, masterQuery, editTable, query));
        }

    }

}

/*
 * Exercises the SQLite layer under Robolectric: DBHelper's upgrade path, a DBDataSource subclass
 * doing insert, read, update and delete on typed columns, and DBDataLoader. The loader delivers
 * rows to a LoaderManager and reloads after its own tasks or a local broadcast. The @Before method
 * clears DBHelper's static instance and builds a fresh Items source. Loader tests get results
 * through the delivered field: they set it to null before an action, then wait until it is filled
 * to see the reload that action caused.
 */
package net.lormelix.util.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lormelix.appsreader.Device;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
    /**
     * A minimal data source over one table. Column names and types are parallel arrays in the same
     * order, and the create statement adds the id column named by COL_ID_NAME. The null last
     * argument supplies no upgrade statements.
     */
    static class Items extends DBDataSource<DBDataItem> {
        Items(Context context) {
            super(context, "items.db", 1, Collections.singletonList("CREATE TABLE items (" + COL_ID_NAME
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, count INTEGER, stamp BIGINT)"), null);
        }

        protected String getTableName() {
            return "items";
        }

        protected String[] getColNames() {
            return new String[]{"name", "count", "stamp"};
        }

        protected String[] getColTypes() {
            return new String[]{COL_TYPE_TEXT, COL_TYPE_INTEGER, COL_TYPE_BIGINT};
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private Items items;

    @Before
    public void newDatabase() {
        // the helper is one per process; each test runs in a new application
        ReflectionHelpers.setStaticField(DBHelper.class, "sInstance", null);
        items = new Items(context);
    }

    /**
     * Builds an item with no row behind it; loader tasks report such an item's id as 0 before it
     * is inserted.
     */
    private static DBDataItem item(String name, int count, long stamp) {
        DBDataItem item = new DBDataItem();
        item.set("name", name);
        item.set("count", count);
        item.set("stamp", stamp);
        return item;
    }

    /**
     * Renders each row as its column strings joined with "|", e.g. 1|first|7, so whole result sets
     * compare as string lists; the cursor closes at the end of the try block.
     */
    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void helperUpgradeKeepsCommonColumnsAndDropsRemovedTables() {
        List<String> create = Arrays.asList("CREATE TABLE notes (_id INTEGER PRIMARY KEY, title TEXT, old TEXT)", "CREATE TABLE T (_id INTEGER PRIMARY KEY, tag TEXT)");
        // Version 1 creates both tables from the create list. The database is closed so the next
        // helper reopens the same file at a higher version.
        SQLiteDatabase v1 = new DBHelper(context, "up.db", 1, create, null, new DBHelper.DBHelperSQLiteCursorFactory()).getWritableDatabase();
        v1.execSQL("INSERT INTO notes VALUES (1, 'first', 'x'), (2, 'second', 'y')");
        v1.execSQL("INSERT INTO T VALUES (1, 'tag')");
        v1.close();

        // The upgrade recreates notes without old and with a defaulted added column, and drops T.
        // In the expected rows, data in columns common to both versions (_id, title) is carried
        // over, the removed column is lost, and the new column takes its default 7.
        List<String> upgrade = Arrays.asList("DROP TABLE notes", "CREATE TABLE notes (_id INTEGER PRIMARY KEY, title TEXT, added INTEGER DEFAULT 7)", "DROP TABLE T");
        SQLiteDatabase v2 = new DBHelper(context, "up.db", 2, create, upgrade, new DBHelper.DBHelperSQLiteCursorFactory()).getWritableDatabase();
        assertEquals(Arrays.asList("1|first|7", "2|second|7"), rows(v2, "SELECT * FROM notes ORDER BY _id"));
        // Internal android and sqlite tables are filtered out, leaving user tables only, so T must
        // be gone.
        assertEquals(Arrays.asList("notes"), rows(v2, "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'"));
        v2.close();
    }

    @Test
    public void dataSourceInsertsUpdatesDeletesAndReadsTypes() {
        // 1 << 40 lies beyond int range, so this checks that a BIGINT column stores the full value
        // and reads it back as a Long.
        DBDataItem first = item("first", 3, 1L << 40);
        // insert returns the new row id and also stores it in the item; the first row gets 1.
        assertEquals(1, items.insert(first));
        assertEquals(1, first.getId());
        items.insert(item("second", 5, 2));

        // count > ? with argument 4 keeps only the row with count 5. The reads below show INTEGER
        // columns coming back as Integer and BIGINT as Long.
        List<DBDataItem> read = items.read("count > ?", new String[]{"4"}, null, null, null, null);
        assertEquals(1, read.size());
        assertEquals("second", read.get(0).get("name"));
        assertEquals(5, read.get(0).get("count"));
        assertEquals(2L, read.get(0).get("stamp"));

        first.set("count", 9);
        assertEquals(1, items.update(first));
        // The stamp survives an update that changed only count.
        DBDataItem updated = (DBDataItem) items.read(DBDataSource.COL_ID_NAME + "=1", null, null, null, null, null).get(0);
        assertEquals(9, updated.get("count"));
        assertEquals(1L << 40, updated.get("stamp"));

        // Values of other Java types, a Double in a TEXT column and a Boolean in an INTEGER
        // column, are still accepted and update one row.
        first.set("name", 2.5);
        first.set("count", true);
        assertEquals(1, items.update(first));
        assertEquals(1, items.delete(first));
        assertEquals(1, items.read(null, null, null, null, null, null).size());
        // A null item makes each operation return -1.
        assertEquals(-1, items.insert(null));
        assertEquals(-1, items.update(null));
        assertEquals(-1, items.delete(null));
    }

    /**
     * Set by onLoadFinished; tests null it before an action and wait for it to be filled again.
     */
    private List<DBDataItem> delivered;

    private DBDataLoader startLoader(String selection, String action) {
        // Ordering by _id keeps list positions in insertion order. The last argument is the
        // broadcast action that triggers a reload, or null for none.
        DBDataLoader loader = new DBDataLoader(context, items, selection, null, null, null, "_id", null, action);
        // Each call sets up a new activity, so every loader gets its own LoaderManager with id 1
        // free.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<List<DBDataItem>>() {
            public Loader<List<DBDataItem>> onCreateLoader(int id, Bundle args) {
                return loader;
            }

            public void onLoadFinished(Loader<List<DBDataItem>> l, List<DBDataItem> data) {
                delivered = data;
            }

            public void onLoaderReset(Loader<List<DBDataItem>> l) {
            }
        });
        return loader;
    }

    @Test
    public void loaderDeliversRowsAndReloadsAfterItsTasks() throws Exception {
        items.insert(item("first", 1, 1));
        DBDataLoader loader = startLoader(null, null);
        Device.idleUntil(() -> delivered != null);
        assertEquals(1, delivered.size());

        List<String> callbacks = new ArrayList<>();
        // Each callback records the task name, the item id the task saw and the task result. For
        // example, insert 0 2 means a new item with id 0 received row id 2, while the update and
        // delete of row 2 each affected 1 row.
        DBDataLoader.ContentChangingCallback callback = (task, id, result) -> callbacks.add(task + " " + id + " " + result);
        delivered = null;
        // After each task the loader reloads on its own, which shows up as a new delivery.
        loader.insert(item("second", 2, 2), callback);
        Device.idleUntil(() -> delivered != null);
        assertEquals(2, delivered.size());

        DBDataItem second = delivered.get(1);
        second.set("name", "renamed");
        delivered = null;
        loader.update(second, callback);
        Device.idleUntil(() -> delivered != null);
        assertEquals("renamed", delivered.get(1).get("name"));

        delivered = null;
        loader.delete(second, callback);
        Device.idleUntil(() -> delivered != null);
        assertEquals(1, delivered.size());
        assertEquals(Arrays.asList("insert 0 2", "update 2 1", "delete 2 1"), callbacks);
    }

    @Test
    public void loaderReloadsOnItsBroadcastAndLoadsNothingForNoSelection() throws Exception {
        startLoader(null, "items.changed");
        Device.idleUntil(() -> delivered != null);
        assertEquals(0, delivered.size());
        // Inserting through the data source directly does not reload the loader; the broadcast
        // with the loader's action is what brings the new row in.
        items.insert(item("first", 1, 1));
        delivered = null;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("items.changed"));
        Device.idleUntil(() -> delivered != null);
        assertEquals(1, delivered.size());

        delivered = null;
        // The selection matches no rows. The sleep and idle give any initial load time to arrive,
        // and none is expected.
        DBDataLoader nothing = startLoader("1=0", null);
        Thread.sleep(200);
        Device.idleUntil(() -> true);
        assertNull(delivered);
        // A task with a null callback still triggers a reload, which delivers an empty list
        // because 1=0 matches nothing.
        nothing.insert(item("second", 2, 2), null);
        Device.idleUntil(() -> delivered != null);
        assertEquals(0, delivered.size());
    }
}

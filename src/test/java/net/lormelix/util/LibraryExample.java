/*
 * Example of the util library. A DBDataSource subclass describes one table, and a DBDataLoader
 * over it is registered with an activity's LoaderManager. Insert, update and delete through the
 * loader are each followed by a wait for a fresh delivery. Then the time picker is shown, 21:45 is
 * set and OK is pressed, and ms2when is printed for 26 hours ahead. Every result goes to standard
 * output.
 */
package net.lormelix.util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lormelix.appsreader.Device;
import net.lormelix.util.db.DBDataItem;
import net.lormelix.util.db.DBDataLoader;
import net.lormelix.util.db.DBDataSource;

/**
 * Example of the util library (README: the example command): a table with its loader, the time
 * picker and a date in words.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * The data source of one table.
     */
    public static class Notes extends DBDataSource<DBDataItem> {
        static final String TABLE = "notes";
        /**
         * The id column comes from COL_ID_NAME, followed by the two data columns named below.
         */
        static final String CREATE = "CREATE TABLE " + TABLE + " (" + COL_ID_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, pos INTEGER)";

        public Notes(Context context) {
            // The database is "example.db" at version 1, created with this one statement.
            super(context, "example.db", 1, Collections.singletonList(CREATE), null);
        }

        @Override
        protected String getTableName() {
            return TABLE;
        }

        @Override
        protected String[] getColNames() {
            // Names and types pair up by index; the id column is not part of either array.
            return new String[]{"title", "pos"};
        }

        @Override
        protected String[] getColTypes() {
            return new String[]{COL_TYPE_TEXT, COL_TYPE_INTEGER};
        }
    }

    private List<DBDataItem> delivered;

    @Test
    public void example() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // The loader, started through the activity's LoaderManager.
        final DBDataLoader loader = new DBDataLoader(activity, new Notes(activity), null, null, null, null, "_id", null, null);
        // The callbacks return the loader built above and record each delivered list in delivered.
        activity.getSupportLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<List<DBDataItem>>() {
            public Loader<List<DBDataItem>> onCreateLoader(int id, Bundle args) {
                return loader;
            }

            public void onLoadFinished(Loader<List<DBDataItem>> l, List<DBDataItem> data) {
                System.out.println("loader delivered: " + data);
                delivered = data;
            }

            public void onLoaderReset(Loader<List<DBDataItem>> l) {
            }
        });
        // Waits for the first load, before any change.
        awaitDelivery();

        // The callback prints the task, the item's id and the result.
        DBDataLoader.ContentChangingCallback callback = (task, id, result) -> System.out.println(task + " (item " + id + "): " + result);
        DBDataItem note = new DBDataItem();
        note.set("title", "buy milk");
        note.set("pos", 1);
        // Each change is expected to bring a new delivery; the same note object is passed on to
        // update and delete.
        loader.insert(note, callback);
        awaitDelivery();

        note.set("title", "buy bread");
        loader.update(note, callback);
        awaitDelivery();

        loader.delete(note, callback);
        awaitDelivery();

        // The time picker, as its javadoc shows, with 21:45 chosen in the dialog.
        FTimePicker ftp = new FTimePicker();
        // The picker starts at 20:30 before the dialog changes it.
        ftp.setHM(20, 30);
        ftp.setOnSetListener((h, m) -> System.out.println("onSet " + h + ":" + m));
        ftp.show(activity.getSupportFragmentManager(), "FTimePickerTag");
        // The dialog is created only once the fragment is shown, so the test waits for it.
        Device.idleUntil(() -> ftp.getDialog() != null);
        TimePickerDialog dialog = (TimePickerDialog) ftp.getDialog();
        dialog.updateTime(21, 45);
        // Pressing OK is expected to call the listener, printing the chosen hour and minute.
        dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();

        System.out.println("in 26 hours: " + HTime.ms2when(System.currentTimeMillis() + 26 * 3600_000L,
                "today", "tomorrow", "yesterday", "in {x} days", "at"));
    }

    private void awaitDelivery() throws InterruptedException {
        // Resetting to null first makes the wait see the next delivery rather than the previous
        // one.
        delivered = null;
        Device.idleUntil(() -> delivered != null);
    }
}

/*
 * Checks the util helpers under Robolectric: a preferences wrapper and its change listener,
 * file-size formatting, directory size and deletion, and storage figures from shadowed StatFs. It
 * also covers memory size from /proc/meminfo, the Log wrapper gated by AppBase.LOG_ENABLED,
 * RootTask running commands through su, and the FTimePicker dialog fragment. Each test compares
 * results with values it builds itself, such as the test application's data directory or the first
 * meminfo line. Tests that change process-wide state (the log flag, the su property) restore it in
 * finally blocks so later tests see the defaults.
 */
package net.lormelix.util;

import static org.junit.Assert.*;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lormelix.appsreader.Device;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void settingsStoreReadSearchRemoveAndNotify() {
        List<String> changed = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> changed.add(key);
        HSettings.registerOnSharedPreferenceChangeListener(listener);
        HSettings.putString("s", "text");
        HSettings.putInt("i", 7);
        HSettings.putBoolean("b", true);
        // A null key is expected to be dropped: nothing is stored and the listener gets no call,
        // which is why the expected key list holds no null.
        HSettings.putString(null, "ignored");
        assertEquals("text", HSettings.getString("s", null));
        assertEquals(7, HSettings.getInt("i", 0));
        assertTrue(HSettings.getBoolean("b", false));
        // get returns the stored value as an Object, here the Integer 7, and null for an absent
        // key.
        assertEquals(7, HSettings.get("i"));
        assertNull(HSettings.get("none"));
        HSettings.remove("s");
        assertEquals("gone", HSettings.getString("s", "gone"));
        HSettings.unregisterOnSharedPreferenceChangeListener(listener);
        HSettings.putInt("i", 8);
        // After unregistering, putInt("i", 8) must not reach the listener, so the list is one
        // entry per put of s, i and b, then the s from remove.
        assertEquals(Arrays.asList("s", "i", "b", "s"), changed);
    }

    @Test
    public void readableFileSizeUnits() {
        // Zero gives a bare "0". Below 1024 the byte count is grouped with the locale separator.
        // Above it the size is divided by 1024 per unit and shown with one decimal: 1536 / 1024 =
        // 1.5 kB, and 2,500,000,000 / 1024³ ≈ 2.33 is shown as 2.3 GB.
        assertEquals("0", HFileSystem.readableFileSize(0));
        assertEquals("1,023 B", HFileSystem.readableFileSize(1023));
        assertEquals("1.5 kB", HFileSystem.readableFileSize(1536));
        assertEquals("2.3 GB", HFileSystem.readableFileSize(2_500_000_000L));
    }

    @Test
    public void fileSystemDirectoriesAndStorage() throws Exception {
        File dir = Files.createTempDirectory("fs").toFile();
        File nested = new File(dir, "a/b/c.txt");
        nested.getParentFile().mkdirs();
        Files.write(nested.toPath(), new byte[300]);
        Files.write(new File(dir, "d.txt").toPath(), new byte[200]);
        // 300 bytes in a nested file plus 200 at the top give 500, so the size includes
        // subdirectories. A plain file gives its own length and a missing path gives 0.
        assertEquals(500, HFileSystem.directorySize(dir.getPath()));
        assertEquals(200, HFileSystem.directorySize(dir.getPath() + "/d.txt"));
        assertEquals(0, HFileSystem.directorySize(dir.getPath() + "/none"));
        // Called on a file rather than a directory it leaves the file alone; on the directory it
        // removes everything inside but keeps the directory itself.
        HFileSystem.deleteDirContent(dir.getPath() + "/d.txt");
        assertTrue(new File(dir, "d.txt").exists());
        HFileSystem.deleteDirContent(dir.getPath());
        assertTrue(dir.exists());
        assertEquals(0, dir.list().length);

        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The package's own data directory matches its ApplicationInfo, and an unknown package
        // yields null rather than an exception.
        assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, HFileSystem.getPackageDataDir(RuntimeEnvironment.getApplication(), packageName));
        assertNull(HFileSystem.getPackageDataDir(RuntimeEnvironment.getApplication(), "no.such.app"));

        // registerStats takes block count, free blocks and available blocks, and the expected
        // values use the available count. So busy = total − available: 100 − 30 = 70 blocks for
        // the root directory and 1000 − 300 = 700 when the flag is true, which selects external
        // storage.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 40, 30);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 400, 300);
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, HFileSystem.totalMemory(false));
        assertEquals(30L * ShadowStatFs.BLOCK_SIZE, HFileSystem.freeMemory(false));
        assertEquals(70L * ShadowStatFs.BLOCK_SIZE, HFileSystem.busyMemory(false));
        assertEquals(700L * ShadowStatFs.BLOCK_SIZE, HFileSystem.busyMemory(true));
    }

    @Test
    public void memorySizeFromMeminfo() throws Exception {
        List<String> meminfo = Files.readAllLines(new File("/proc/meminfo").toPath());
        // The first meminfo line holds the total in kB. Stripping every non-digit leaves the
        // number, and times 1024 gives bytes. Index 1 must give a positive value smaller than that
        // total.
        assertEquals(Long.parseLong(meminfo.get(0).replaceAll("\\D", "")) * 1024, HDevice.getMemorySize(0));
        assertTrue(HDevice.getMemorySize(1) > 0 && HDevice.getMemorySize(1) < HDevice.getMemorySize(0));
    }

    @Test
    public void logOnlyWhenEnabled() {
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        ShadowLog.clear();
        // With logging off, neither a message nor a bundle dump may reach the shadow log.
        AppBase.LOG_ENABLED = false;
        Log.e("T", "hidden");
        Log.dumpBundle("T", bundle);
        assertTrue(ShadowLog.getLogsForTag("T").isEmpty());
        AppBase.LOG_ENABLED = true;
        // The finally block restores the flag even when a call throws, so other tests keep logging
        // off.
        try {
            Log.v("T", "v");
            Log.d("T", "d");
            Log.i("T", "i");
            Log.w("T", "w");
            Log.e("T", "e");
            Log.dumpBundle("T", bundle);
            Log.dumpBundle("T", null);
        } finally {
            AppBase.LOG_ENABLED = false;
        }
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) logs.add(item.type + " " + item.msg);
        String thread = "| Thread: " + Thread.currentThread().getName() + " | ";
        // Item types are Android's levels, VERBOSE 2 through ERROR 6. Plain messages carry a
        // thread prefix. dumpBundle logs at debug level, one line per key with the value's class,
        // or a single line for a null bundle.
        assertEquals(Arrays.asList("2 " + thread + "v", "3 " + thread + "d", "4 " + thread + "i", "5 " + thread + "w", "6 " + thread + "e",
                "3 | dumpBundle | key: k, val: v (java.lang.String)", "3 | dumpBundle(null)"), logs);
    }

    /**
     * Filled by the RootTask callbacks below and read after runRoot returns; cleared at the start
     * of each run.
     */
    private final List<String> results = new ArrayList<>();

    private void runRoot(String command) throws InterruptedException {
        results.clear();
        new RootTask(RuntimeEnvironment.getApplication(), command, new RootTask.OnExecuteListener() {
            public void onResult(List<String> result) {
                results.add("result " + result);
            }

            public void onRootNotAvailable() {
                results.add("no root");
            }
        }).execute();
        // The condition passed to idleUntil holds once either callback has added a line, so the
        // assertions after runRoot read a finished result.
        Device.idleUntil(() -> !results.isEmpty());
    }

    @Test
    public void rootTaskRunsThroughSuOrReportsNoRoot() throws Exception {
        runRoot("echo hello; id -u");
        // Output lines arrive as one list: echo prints hello and id -u prints 0 in a root shell.
        assertEquals(Arrays.asList("result [hello, 0]"), results);
        assertTrue(AppBase.isRootAvailable());
        // Shell.SU starts the program named by this property instead of su. Naming false gives a
        // shell that never reports uid 0, so the no-root callback fires. Clearing the property in
        // finally puts su back for other tests.
        System.setProperty("libsuperuser.su", "false");
        try {
            runRoot("echo hello");
        } finally {
            System.clearProperty("libsuperuser.su");
        }
        assertEquals(Arrays.asList("no root"), results);
        assertFalse(AppBase.isRootAvailable());
    }

    @Test
    public void timePickerSetsOnceAndOnlyForAChangedTime() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> set = new ArrayList<>();
        FTimePicker picker = new FTimePicker();
        // The time starts at 20:30, then the dialog is moved to 21:45 and confirmed, so the
        // listener must get exactly that value. The later direct onTimeSet with 22:00 must not add
        // a second entry.
        picker.setHM(20, 30);
        picker.setOnSetListener((h, m) -> set.add(h + ":" + m));
        picker.show(activity.getSupportFragmentManager(), "FTimePickerTag");
        // The dialog exists only after the fragment transaction has run, so the test waits for it
        // before casting.
        Device.idleUntil(() -> picker.getDialog() != null);
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        dialog.updateTime(21, 45);
        dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        picker.onTimeSet(null, 22, 0);
        assertEquals(Arrays.asList("21:45"), set);

        FTimePicker unchanged = new FTimePicker();
        unchanged.setHM(8, 15);
        unchanged.setOnSetListener((h, m) -> set.add(h + ":" + m));
        // onTimeSet with the same hour and minute as setHM must not call the listener, leaving
        // only the first entry.
        unchanged.onTimeSet(null, 8, 15);
        assertEquals(1, set.size());
    }
}

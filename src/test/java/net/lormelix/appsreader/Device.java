/*
 * Simulates the device side for the app under Robolectric. install writes a real APK file and a
 * data folder under a per-run temporary folder and registers the package, with one launcher
 * activity, in the shadow package manager. storage makes the system and external storage folders
 * report the host's root disk. process and service build running entries that running hands to the
 * shadow activity manager. idleUntil runs the main looper until a condition holds. All of this
 * state sits in Robolectric shadows and in DIR, so later queries by the app see whatever was last
 * set.
 */
package net.lormelix.appsreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device's part for the app under Robolectric: installed launcher apps, running processes and
 * services, and waiting for the app's background tasks.
 */
public class Device {
    /** Apps' APK files and data folders, in a temporary folder of this run */
    static final File DIR = new File(System.getProperty("java.io.tmpdir"), "device-" + ProcessHandle.current().pid());

    /**
     * Installs a package with one launcher activity; its APK is a file of apkSize bytes.
     */
    public static void install(String packageName, String label, boolean system, int apkSize, long installTime, long updateTime) throws IOException {
        // DIR includes this JVM's pid, so separate test runs use separate folders.
        File apk = new File(DIR, packageName + ".apk");
        File dataDir = new File(DIR, packageName);
        dataDir.mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // setLength makes the file exactly apkSize bytes; for example, 2_400_000 is shown as
            // 2.3 MB.
            file.setLength(apkSize);
        }

        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = packageName;
        ai.nonLocalizedLabel = label;
        // FLAG_SYSTEM is the only flag ever set.
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ai.dataDir = dataDir.getAbsolutePath();
        // sourceDir and publicSourceDir both point to the same APK file.
        ai.sourceDir = ai.publicSourceDir = apk.getAbsolutePath();
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        // Every package gets the same version, 2.1 with code 21.
        pi.versionName = "2.1";
        pi.versionCode = 21;
        pi.firstInstallTime = installTime;
        pi.lastUpdateTime = updateTime;
        pi.applicationInfo = ai;

        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pi);
        // Each package gets one activity named <package>.MainActivity with a MAIN and LAUNCHER
        // filter, labeled like the app.
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        ActivityInfo activity = pm.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = ai;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, filter);
    }

    /**
     * Lets the internal and external storage report this machine's disk.
     */
    public static void storage() {
        File disk = new File("/");
        for (File dir : new File[]{Environment.getRootDirectory(), Environment.getExternalStorageDirectory()}) {
            // Counts are in ShadowStatFs blocks, so the reported byte totals are each host value
            // rounded down to a whole block.
            ShadowStatFs.registerStats(dir, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        }
    }

    public static ActivityManager.RunningAppProcessInfo process(String name, int pid, String... pkgList) {
        return new ActivityManager.RunningAppProcessInfo(name, pid, pkgList);
    }

    public static ActivityManager.RunningServiceInfo service(String process, String packageName, String className) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        // Only the process name and the service component are set.
        info.process = process;
        info.service = new ComponentName(packageName, className);
        return info;
    }

    /**
     * Sets the running processes and services that the activity manager reports.
     */
    public static void running(List<ActivityManager.RunningAppProcessInfo> processes, ActivityManager.RunningServiceInfo... services) {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Both lists replace what was set before; an empty services argument leaves no services
        // running.
        shadowOf(am).setProcesses(processes);
        shadowOf(am).setServices(Arrays.asList(services));
    }

    /**
     * Runs the main looper until the condition holds, while background tasks go on.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds with an AssertionError, so a condition that never holds fails
        // the test.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Pending main-looper tasks run before each check, so results posted by background
            // work are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // The short sleep lets background threads make progress between checks.
            Thread.sleep(10);
        }
    }
}

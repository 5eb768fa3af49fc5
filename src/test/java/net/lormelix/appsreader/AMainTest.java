/*
 * Robolectric tests that drive the AMain activity against the simulated device from Device. Before
 * each test, six packages are installed, the host's disk is registered as storage, and a set of
 * processes and services is reported as running. Each test then starts the activity and waits for
 * its background loading through Device.idleUntil. The helpers read row names from the list
 * adapter, build the options menu, tap rows to open the context dialog and pick its items, and
 * treat a new adapter instance as the sign that a reload finished. The assertions cover the status
 * header, which apps are listed and in what order, the menu toggles, the context menu's entries
 * and their effects on files, intents and processes.
 */
package net.lormelix.appsreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lormelix.util.AppBase;
import net.lormelix.util.HDevice;
import net.lormelix.util.HFileSystem;
import net.lormelix.util.HSettings;

/**
 * The h1200dp height gives a tall screen, so every row can be laid out as a child of the list; tap
 * needs that because it clicks child views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class AMainTest {
    /**
     * T is read once when the class loads, and every install and update time is an offset from it,
     * so the expected dates stay relative to the current day.
     */
    private static final long DAY = 86_400_000L, T = System.currentTimeMillis();
    private AMain activity;
    private ListView list;

    @Before
    public void installApps() throws Exception {
        // Registers the host disk's stats for the system and external storage folders, so the
        // header's storage totals can be compared with HFileSystem.totalMemory.
        Device.storage();
        // The update times T-DAY, T-2DAY, T-3DAY and T-4DAY for Notes, alpha, Music and Remote
        // give the default order Notes, alpha, Music, Remote. Idle and Settings are stamped T and
        // are not running, and Settings is the only system package.
        Device.install("com.example.notes", "Notes", false, 2_400_000, T - 10 * DAY, T - DAY);
        Device.install("com.example.music", "Music", false, 7_300_000, T - 5 * DAY, T - 3 * DAY);
        Device.install("com.example.shared", "alpha", false, 500_000, T - 20 * DAY, T - 2 * DAY);
        Device.install("com.example.remote", "Remote", false, 3_000_000, T - DAY, T - 4 * DAY);
        Device.install("com.example.idle", "Idle", false, 1_000_000, T, T);
        Device.install("com.example.settings", "Settings", true, 12_000_000, T, T);
        // Notes gets pid 0 here; killEndsTheProcessAndReloads passes a real pid instead.
        running(0);
    }

    @After
    public void clearSu() {
        // One test sets this property to "false", and system properties outlive a test in the same
        // JVM, so it is cleared after every test to keep the others expecting root.
        System.clearProperty("libsuperuser.su");
    }

    /** Notes runs a process shared with com.example.shared and a service; music only a service. */
    private void running(int notesPid) {
        // Four user apps count as running: Notes by its own process, com.example.shared ("alpha")
        // through Notes' package list, Remote through a process named "package:suffix", and Music
        // by a service alone. The Settings process runs too, but Settings is a system app and is
        // hidden by default.
        Device.running(Arrays.asList(Device.process("com.example.notes", notesPid, "com.example.notes", "com.example.shared"),
                        Device.process("com.example.remote:sync", 0), Device.process("com.example.settings", 0)),
                Device.service("com.example.music:player", "com.example.music", "com.example.music.PlayerService"),
                Device.service("com.example.notes", "com.example.notes", "com.example.notes.SyncService"));
    }

    private void start() throws InterruptedException {
        // setup() takes the activity through create, start and resume. The root status and the
        // adapter are filled in later by background work, so start() waits for both.
        activity = Robolectric.buildActivity(AMain.class).setup().get();
        list = activity.findViewById(R.id.applist);
        Device.idleUntil(() -> text(R.id.tvRootStatus).length() > 0 && list.getAdapter() != null);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // The adapter items are AMain.AppInfo objects, and appName is the label shown in the row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((AMain.AppInfo) list.getAdapter().getItem(i)).appName);
        return names;
    }

    private View row(String name) {
        // getView with a null convertView inflates a fresh row, so the row's texts can be read
        // even when it is not laid out.
        return list.getAdapter().getView(names().indexOf(name), null, list);
    }

    private void reloadAfter(Runnable action) throws InterruptedException {
        // A reload is detected only when the list gets a different adapter object. If the same
        // adapter were refilled, idleUntil would time out after 20 seconds.
        ListAdapter old = list.getAdapter();
        action.run();
        Device.idleUntil(() -> list.getAdapter() != old);
    }

    private Menu menu() {
        // The PopupMenu only supplies an empty Menu. Both the create and prepare callbacks run, so
        // the checked states reflect the settings stored at this moment.
        Menu menu = new PopupMenu(activity, list).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps the app's row, as a user does, and gives the context menu that opens. */
    private AlertDialog tap(String name) throws InterruptedException {
        int position = names().indexOf(name);
        // getChildAt counts from the first visible row. The click therefore works only while the
        // list is at its top, with the row already laid out.
        Device.idleUntil(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, position);
        // The click is expected to show an AlertDialog at once, and the latest dialog is taken to
        // be the context menu.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) items.add(dialog.getListView().getAdapter().getItem(i).toString());
        return items;
    }

    private static void choose(AlertDialog dialog, String item) {
        // Clicks the dialog's list entry whose label matches item. An unknown label gives index
        // -1.
        shadowOf(dialog.getListView()).performItemClick(items(dialog).indexOf(item));
    }

    private Intent nextStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        // A one-element array holds the result because a lambda cannot assign a local variable.
        // getNextStartedActivity consumes the intent, so it must be kept on the call that returns
        // it.
        Device.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void startsAppAndMainScreen() throws Exception {
        start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(AppBase.getSettings());
        assertEquals("1.0", AppBase.APP_VERSION);
        assertFalse(AppBase.LOG_ENABLED); // not a debuggable build
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getLogo()); // the action bar's icon
        assertEquals("Apps Reader", text(R.id.toolbar_title));
        activity.setTitle("Title");
        assertEquals("Title", text(R.id.toolbar_title));
    }

    @Test
    public void statusHeaderShowsRamStorageRootAndCount() throws Exception {
        start();
        assertTrue(text(R.id.tvRam).endsWith(" / " + HFileSystem.readableFileSize(HDevice.getMemorySize(0))));
        assertTrue(text(R.id.tvInternal).endsWith(" / " + HFileSystem.readableFileSize(HFileSystem.totalMemory(false))));
        // With the libsuperuser.su property unset, root is expected to be reported as available.
        assertEquals("Root: YES", text(R.id.tvRootStatus));
        // Four of the six installed apps are running user apps, and only those are counted.
        assertEquals("Apps: 4", text(R.id.tvAppCount));
    }

    @Test
    public void listsRunningUserAppsByDefault() throws Exception {
        start();
        // kept by a process, by a shared process's package list, by a ":" process, by a service alone
        assertEquals(Arrays.asList("Notes", "alpha", "Music", "Remote"), names());
        View notes = row("Notes");
        // "2.1 (21)" is the versionName and versionCode that Device.install gives every package.
        assertEquals("com.example.notes - 2.1 (21)", text(notes, R.id.app_package));
        // 2,400,000 bytes / 1,048,576 is about 2.29, which shows as 2.3 MB.
        assertEquals("2.3 MB", text(notes, R.id.app_size));
        DateFormat date = DateFormat.getDateInstance();
        // The last-update date comes first, then the first-install date.
        assertEquals(date.format(new Date(T - DAY)) + " / " + date.format(new Date(T - 10 * DAY)), text(notes, R.id.app_time));
        TextView name = notes.findViewById(R.id.app_name);
        // Running rows use the list_online color in bold and show the run icon. Non-system rows
        // hide the system icon.
        assertEquals(activity.getResources().getColor(R.color.list_online), name.getCurrentTextColor());
        assertTrue(name.getTypeface().isBold());
        assertEquals(View.VISIBLE, notes.findViewById(R.id.ivRun).getVisibility());
        assertEquals(View.GONE, notes.findViewById(R.id.ivSys).getVisibility());
    }

    @Test
    public void allActivitiesSettingAddsNonLauncherActivities() throws Exception {
        // The Share activity has a MAIN filter but no LAUNCHER category, so it stays out of the
        // default list.
        ComponentName share = new ComponentName("com.example.notes", "com.example.notes.Share");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(share).nonLocalizedLabel = new SpannableString("Share");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(share, new IntentFilter(Intent.ACTION_MAIN));
        start();
        assertFalse(names().contains("Share"));
        // The stored setting is read when the activity is created, so a second start() is needed
        // to see Share.
        HSettings.putBoolean("app_list_allactivities", true);
        start();
        assertTrue(names().containsAll(Arrays.asList("Share", "Notes")));
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        start();
        // With nothing reported as running anymore, the refresh is expected to empty the
        // running-only list.
        Device.running(Collections.emptyList());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        // The listener is read from SwipeRefreshLayout's private mListener field, so calling
        // onRefresh stands in for a pull gesture.
        reloadAfter(() -> ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh());
        assertEquals(Collections.emptyList(), names());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void menuTogglesStoreTheSettingAndReload() throws Exception {
        start();
        Menu menu = menu();
        // Defaults: running apps only, system apps excluded.
        assertTrue(menu.findItem(R.id.action_running_only).isChecked());
        assertFalse(menu.findItem(R.id.action_system_include).isChecked());

        // Turning off running-only adds Idle, in the plain name color and without the run icon.
        // Settings stays hidden because system apps are still excluded.
        reloadAfter(() -> activity.onOptionsItemSelected(menu.findItem(R.id.action_running_only)));
        assertFalse(menu.findItem(R.id.action_running_only).isChecked());
        assertFalse(names().contains("Settings"));
        View idle = row("Idle");
        assertEquals(activity.getResources().getColor(R.color.list_appName), ((TextView) idle.findViewById(R.id.app_name)).getCurrentTextColor());
        assertEquals(View.GONE, idle.findViewById(R.id.ivRun).getVisibility());

        // Including system apps brings in Settings with its system icon.
        reloadAfter(() -> activity.onOptionsItemSelected(menu.findItem(R.id.action_system_include)));
        assertEquals(View.VISIBLE, row("Settings").findViewById(R.id.ivSys).getVisibility());
        // A freshly built menu shows that both toggles were stored, not just checked on the old
        // menu object.
        assertFalse(menu().findItem(R.id.action_running_only).isChecked());
        assertTrue(menu().findItem(R.id.action_system_include).isChecked());
    }

    @Test
    public void sortOrdersAreStoredAndChecked() throws Exception {
        start();
        assertTrue(menu().findItem(R.id.action_sort_update).isChecked());
        int[] sorts = {R.id.action_sort_alpha, R.id.action_sort_size, R.id.action_sort_install, R.id.action_sort_package, R.id.action_sort_update};
        // Name order is case-sensitive, so "alpha" sorts after every capitalized label. Size is
        // largest first: 7.3M, 3M, 2.4M, 0.5M. Install is newest first: Remote at T-DAY down to
        // alpha at T-20DAY. Package order puts com.example.shared (alpha) last. Update order is
        // the default again.
        List<List<String>> orders = Arrays.asList(Arrays.asList("Music", "Notes", "Remote", "alpha"), Arrays.asList("Music", "Remote", "Notes", "alpha"),
                Arrays.asList("Remote", "Music", "Notes", "alpha"), Arrays.asList("Music", "Notes", "Remote", "alpha"), Arrays.asList("Notes", "alpha", "Music", "Remote"));
        for (int i = 0; i < sorts.length; i++) {
            // No wait follows the selection, so the new order must be in place before
            // onOptionsItemSelected returns.
            activity.onOptionsItemSelected(menu().findItem(sorts[i]));
            assertEquals(orders.get(i), names());
            assertTrue(menu().findItem(sorts[i]).isChecked());
        }
    }

    @Test
    public void contextMenuShowsHeaderAndItems() throws Exception {
        start();
        AlertDialog notes = tap("Notes");
        // Kill is offered first because Notes is running.
        assertEquals(Arrays.asList("Kill", "Start", "Clear cache", "Clear data", "Show app settings"), items(notes));
        View header = notes.getWindow().getDecorView();
        assertEquals("Notes", text(header, R.id.tvTitle));
        assertEquals("com.example.notes.MainActivity", text(header, R.id.tvPackage));
        // For Notes, the services line holds the running process name and the class of its
        // service.
        assertEquals("com.example.notes\ncom.example.notes.SyncService", text(header, R.id.tvServices));
        Process du = new ProcessBuilder("du", "-s", new File(Device.DIR, "com.example.notes").getPath()).start();
        // The first whitespace-separated field of `du -s` is read as kilobytes, then multiplied by
        // 1024 for the expected data size.
        long kb = Long.parseLong(new String(du.getInputStream().readAllBytes()).split("\\s")[0]);
        // The size line gets its data part later than the rest of the header, so the test waits
        // for "Data".
        Device.idleUntil(() -> text(header, R.id.tvSize).contains("Data"));
        assertEquals("APK: 2.3 MB,   Data: " + HFileSystem.readableFileSize(kb * 1024), text(header, R.id.tvSize));

        // Remote has no service, so its line shows the ":sync" process that keeps it running.
        // Music, which has only a service, shows the service class.
        assertEquals("com.example.remote:sync", text(tap("Remote").getWindow().getDecorView(), R.id.tvServices));
        assertEquals("com.example.music.PlayerService", text(tap("Music").getWindow().getDecorView(), R.id.tvServices));

        // Turning off running-only makes the non-running Idle tappable.
        reloadAfter(() -> activity.onOptionsItemSelected(menu().findItem(R.id.action_running_only)));
        AlertDialog idle = tap("Idle");
        // A stopped app has no Kill entry, and its services line is hidden.
        assertEquals(Arrays.asList("Start", "Clear cache", "Clear data", "Show app settings"), items(idle));
        assertEquals(View.GONE, idle.findViewById(R.id.tvServices).getVisibility());
    }

    @Test
    public void sortAndActionsWhileLoadingUseTheShownList() throws Exception {
        // A paused executor holds every AsyncTask until runAll(), so the test decides when
        // background work runs.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        activity = Robolectric.buildActivity(AMain.class).setup().get();
        list = activity.findViewById(R.id.applist);
        // The alpha sort is chosen before any list has been delivered.
        activity.onOptionsItemSelected(menu().findItem(R.id.action_sort_alpha));
        background.runAll();
        Device.idleUntil(() -> list.getChildCount() > 0);
        File file = new File(Device.DIR, "com.example.music/b");
        // A file in Music's data folder shows whether Clear data reached Music.
        file.createNewFile();
        activity.onOptionsItemSelected(menu().findItem(R.id.action_running_only));
        // The reload's background part has run, but the list is clicked before the main looper is
        // idled. Row 0 therefore comes from the list already shown, where the alpha sort put Music
        // first.
        background.runAll();
        list.performItemClick(list.getChildAt(0), 0, 0); // Music
        // Idles once so the context dialog appears.
        Device.idleUntil(() -> true);
        choose((AlertDialog) ShadowDialog.getLatestDialog(), "Clear data");
        // The clearing runs only when the paused executor releases it.
        background.runAll();
        assertFalse(file.exists());
    }

    @Test
    public void startLaunchesTheApp() throws Exception {
        start();
        choose(tap("Notes"), "Start");
        // Start is expected to launch the package's launcher activity.
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.MainActivity"), nextStarted().getComponent());
    }

    @Test
    public void showAppSettingsOpensDetailsOrFallsBack() throws Exception {
        start();
        choose(tap("Notes"), "Show app settings");
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.notes", details.getDataString());

        // no activity for the details page: the manage-applications page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, so the
        // details page cannot open. The fallback activity needs CATEGORY_DEFAULT in its filter to
        // match an implicit intent.
        ComponentName manage = new ComponentName("com.example.settings", "com.example.settings.Manage");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(manage);
        IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(manage, filter);
        choose(tap("Notes"), "Show app settings");
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void clearCacheAndDataWithRoot() throws Exception {
        File data = new File(Device.DIR, "com.example.music");
        File cached = new File(data, "cache/a"), file = new File(data, "files/b");
        // A cache file and a regular file are created, so the two clear actions can be told apart.
        cached.getParentFile().mkdirs();
        file.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[10]);
        Files.write(file.toPath(), new byte[10]);
        start();
        choose(tap("Music"), "Clear cache");
        Device.idleUntil(() -> !cached.exists());
        // Clear cache removes the cache's contents but keeps the cache folder and other files.
        assertTrue(cached.getParentFile().exists());
        assertTrue(file.exists());

        choose(tap("Music"), "Clear data");
        Device.idleUntil(() -> !file.exists());
        // Clear data removes the files but keeps the app's data folder itself.
        assertTrue(data.exists());
    }

    @Test
    public void withoutRootClearingShowsToastAndAppSettings() throws Exception {
        // Setting this property to "false" makes the app report root as unavailable.
        System.setProperty("libsuperuser.su", "false");
        File file = new File(Device.DIR, "com.example.music/files/b");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);
        start();
        assertEquals("Root: NO", text(R.id.tvRootStatus));
        for (String item : new String[]{"Clear cache", "Clear data"}) {
            choose(tap("Music"), item);
            // Without root, each clear action shows a toast and opens the app's details settings
            // instead.
            Intent intent = nextStarted();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
            assertEquals("package:com.example.music", intent.getDataString());
            assertEquals("Root is not available", ShadowToast.getTextOfLatestToast());
        }
        // Neither action touched the data file.
        assertTrue(file.exists());
    }

    @Test
    public void killEndsTheProcessAndReloads() throws Exception {
        // A real 60-second sleep process stands in for Notes, with its pid passed as Notes'
        // process pid.
        Process sleep = new ProcessBuilder("sleep", "60").start();
        try {
            running((int) sleep.pid());
            start();
            AlertDialog menu = tap("Notes");
            reloadAfter(() -> choose(menu, "Kill"));
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // Kill is also expected to ask the activity manager to kill the package's background
            // processes.
            assertEquals("com.example.notes", shadowOf(am).getBackgroundPackage());
            // The wait returns true only if the sleep ended within 10 seconds, well before its own
            // 60.
            assertTrue(sleep.waitFor(10, TimeUnit.SECONDS));
        } finally {
            // destroy in finally leaves no sleep process behind when an assertion fails.
            sleep.destroy();
        }
    }
}

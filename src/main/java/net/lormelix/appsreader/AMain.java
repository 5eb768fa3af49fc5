/*
 * Lists installed apps that have a launcher activity, or any main activity, and lets the user sort
 * them and act on one through a context menu. The list can be limited to running apps and can
 * include system apps. Each refresh runs LoadApps, which first collects running processes and
 * services on a background thread. It then queries activities, filters them by those maps and the
 * stored switches, and builds AppInfo records. On the UI thread, onPostExecute swaps the new maps
 * and list into the activity's fields, sorts them by the stored sort type and attaches a fresh
 * AdpApp. Kill, clear-cache and clear-data run shell commands through RootTask and fall back to a
 * toast or the system settings screen when root is refused.
 */
package net.lormelix.appsreader;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import net.lormelix.util.HDevice;
import net.lormelix.util.HFileSystem;
import net.lormelix.util.HSettings;
import net.lormelix.util.Log;
import net.lormelix.util.RootTask;

public class AMain extends ABase {
    private static final String TAG = "AMain";

    /**
     * Pull-to-refresh container. Its spinner is turned on by LoadApps and by kill, and turned off
     * only in LoadApps.onPostExecute.
     */
    private SwipeRefreshLayout swipe;
    private ListView apkList;

    /**
     * Key under which the chosen sort type is stored. The codes below match the cases in
     * sortAppList and onPrepareOptionsMenu.
     */
    private static final String SORT_TYPE_KEY = "app_list_sort_type";
    private static final int SORT_TYPE_ALPHA = 1;
    private static final int SORT_TYPE_SIZE = 2;
    private static final int SORT_TYPE_UPDATE = 3;
    private static final int SORT_TYPE_INSTALL = 4;
    private static final int SORT_TYPE_PACKAGE = 5;
    private static final int SORT_TYPE_DEFAULT = SORT_TYPE_UPDATE;

    private static final String INCLUDE_SYSTEM_APPS_KEY = "app_list_include_system";
    private static final boolean INCLUDE_SYSTEM_APPS_DEFAULT = false;

    /**
     * When true, readApps drops every activity whose package is in neither running map, so only
     * running apps are listed. It is on by default.
     */
    private static final String INCLUDE_RUNNING_ONLY_KEY = "app_list_running_only";
    private static final boolean INCLUDE_RUNNING_ONLY_DEFAULT = true;

    /**
     * When true, readApps queries every ACTION_MAIN activity instead of only launcher ones, so one
     * package can give several rows.
     */
    private static final String INCLUDE_ALL_ACT_KEY = "app_list_allactivities";
    private static final boolean INCLUDE_ALL_ACT_DEFAULT = false;

    private AdpApp listAdapter;
    private ArrayList<AppInfo> appList;
    /**
     * Running processes, keyed by base process name and by each package they host. Each finished
     * load replaces the whole map, and it is null before the first load.
     */
    private HashMap<String, ActivityManager.RunningAppProcessInfo> runningList;
    /**
     * Maps a package or base process name to the distinct class names of its running services. It
     * is filled alongside runningList.
     */
    private HashMap<String, List<String>> serviceRunningList;

    private TextView tvAppsCount, tvRootStatus, tvInternal, tvExternal, tvRam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        getSupportActionBar().setIcon(R.drawable.ic_actionbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        swipe = findViewById(R.id.swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.v(TAG, "onRefresh");
                refreshApps();
            }
        });

        apkList = findViewById(R.id.applist);
        apkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int index, long id) {
                Log.v(TAG, "onItemClick: " + index);
                // A plain tap opens the same context menu as a long press, so every per-app action
                // goes through onCreateContextMenu.
                adapterView.showContextMenuForChild(v);
            }
        });
        registerForContextMenu(apkList);
        listAdapter = new AdpApp(this, appList);

        tvRam = findViewById(R.id.tvRam);
        tvAppsCount = findViewById(R.id.tvAppCount);
        tvRootStatus = findViewById(R.id.tvRootStatus);	
        tvInternal = findViewById(R.id.tvInternal);
        tvExternal = findViewById(R.id.tvExternal);

        // Runs a harmless command only to learn whether root is granted. The output is only
        // logged; the screen shows just the yes or no label.
        new RootTask(this, "ls", new RootTask.OnExecuteListener() {
            @Override
            public void onRootNotAvailable() {
                tvRootStatus.setText(getString(R.string.tv_root_label) + getString(R.string.big_no));
            }

            @Override
            public void onResult(List<String> aResult) {
                Log.v(TAG, "result: " + aResult);
                tvRootStatus.setText(getString(R.string.tv_root_label) + getString(R.string.big_yes));
            }
        }).execute();

        // First load. The list, maps and adapter shown on screen are set only when this load
        // finishes.
        refreshApps();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.v(TAG, "onPrepareOptionsMenu: " + menu);
        super.onPrepareOptionsMenu(menu);

        // Checked states are read back from the stored settings each time the menu is prepared, so
        // they stay correct after the activity is recreated.
        menu.findItem(R.id.action_system_include).setChecked(HSettings.getBoolean(INCLUDE_SYSTEM_APPS_KEY, INCLUDE_SYSTEM_APPS_DEFAULT));
        menu.findItem(R.id.action_running_only).setChecked(HSettings.getBoolean(INCLUDE_RUNNING_ONLY_KEY, INCLUDE_RUNNING_ONLY_DEFAULT));
        switch(HSettings.getInt(SORT_TYPE_KEY, SORT_TYPE_DEFAULT)) {
            case SORT_TYPE_ALPHA: menu.findItem(R.id.action_sort_alpha).setChecked(true); break;
            case SORT_TYPE_INSTALL: menu.findItem(R.id.action_sort_install).setChecked(true); break;
            case SORT_TYPE_UPDATE: menu.findItem(R.id.action_sort_update).setChecked(true); break;
            case SORT_TYPE_PACKAGE: menu.findItem(R.id.action_sort_package).setChecked(true); break;
            case SORT_TYPE_SIZE: menu.findItem(R.id.action_sort_size).setChecked(true); break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        Log.v(TAG, "onOptionsItemSelected: " + aItem);

        boolean result = true;
        switch(aItem.getItemId()) {
            case R.id.action_system_include:
                // Stores the negation of the current checked state, read before setChecked flips
                // it; swapping these two lines would store the old state. The list is then
                // reloaded because this filter acts during loading.
                HSettings.putBoolean(INCLUDE_SYSTEM_APPS_KEY, !aItem.isChecked());
                aItem.setChecked(!aItem.isChecked());
                refreshApps();
                break;

            case R.id.action_running_only:
                HSettings.putBoolean(INCLUDE_RUNNING_ONLY_KEY, !aItem.isChecked());
                aItem.setChecked(!aItem.isChecked());
                refreshApps();
                break;

            case R.id.action_sort_alpha:
                // Sorting needs no reload. The sort type is stored first because sortAppList reads
                // it back, then the current list is re-sorted in place and handed to the adapter.
                aItem.setChecked(!aItem.isChecked());
                HSettings.putInt(SORT_TYPE_KEY, SORT_TYPE_ALPHA);
                sortAppList();
                listAdapter.setData(appList);
                listAdapter.notifyDataSetChanged();
                break;

            case R.id.action_sort_install:
                aItem.setChecked(!aItem.isChecked());
                HSettings.putInt(SORT_TYPE_KEY, SORT_TYPE_INSTALL);
                sortAppList();
                listAdapter.setData(appList);
                listAdapter.notifyDataSetChanged();
                break;

            case R.id.action_sort_update:
                aItem.setChecked(!aItem.isChecked());
                HSettings.putInt(SORT_TYPE_KEY, SORT_TYPE_UPDATE);
                sortAppList();
                listAdapter.setData(appList);
                listAdapter.notifyDataSetChanged();
                break;

            case R.id.action_sort_package:
                aItem.setChecked(!aItem.isChecked());
                HSettings.putInt(SORT_TYPE_KEY, SORT_TYPE_PACKAGE);
                sortAppList();
                listAdapter.setData(appList);
                listAdapter.notifyDataSetChanged();
                break;

            case R.id.action_sort_size:
                aItem.setChecked(!aItem.isChecked());
                HSettings.putInt(SORT_TYPE_KEY, SORT_TYPE_SIZE);
                sortAppList();
                listAdapter.setData(appList);
                listAdapter.notifyDataSetChanged();
                break;

            default:
                result = super.onOptionsItemSelected(aItem);
                break;
        }

        return result;
    }

    private static final int CONTEXT_MENU_START = 1;
    private static final int CONTEXT_MENU_CLEAR_CACHE = 2;
    private static final int CONTEXT_MENU_CLEAR_DATA = 3;
    private static final int CONTEXT_MENU_SHOW_PREFS = 4;
    private static final int CONTEXT_MENU_KILL = 5;
    // The app whose context menu is open. A reload may attach a new list while the menu is shown.
    private AppInfo contextAppInfo;
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.v(TAG, "onCreateContextMenu");
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast holds because the context menu is registered only on the ListView, whose rows
        // supply AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        AppInfo appInfo = contextAppInfo = listAdapter.getItem(aInfo.position);
        View headerView = View.inflate(this, R.layout.context_header, null);

        TextView tvTitle = headerView.findViewById(R.id.tvTitle);
        tvTitle.setText(appInfo.appName);

        TextView tvPackage = headerView.findViewById(R.id.tvPackage);
        // Shows the activity class name, or the package name when the activity field is still its
        // empty default.
        tvPackage.setText("".equals(appInfo.activity) ? appInfo.packageName : appInfo.activity);

        final TextView tvServices = headerView.findViewById(R.id.tvServices);
        // The header text gives the process name first, then each service class on its own line.
        // For example, process com.x with services A and B gives com.x, A and B on three lines.
        if(serviceRunningList.containsKey(appInfo.packageName) || runningList.containsKey(appInfo.packageName)) {
            tvServices.setVisibility(View.VISIBLE);

            String sl = "";
            if(runningList.containsKey(appInfo.packageName)) sl += runningList.get(appInfo.packageName).processName;
            if(serviceRunningList.containsKey(appInfo.packageName)) {
                for(String sv : serviceRunningList.get(appInfo.packageName)) {
                    sl += (sl.equals("") ? "" : "\n") + sv;
                }
            }

            tvServices.setText(sl);
        } else tvServices.setVisibility(View.GONE);

        final TextView tvSize = headerView.findViewById(R.id.tvSize);
        tvSize.setText("APK: " + HFileSystem.readableFileSize(appInfo.size));

        // du -s measures the data directory. The result is appended to the size label whenever it
        // arrives, which can be after the menu is already shown.
        new RootTask(AMain.this, "du -s " + appInfo.dataDir, new RootTask.OnExecuteListener() {
            @Override
            public void onRootNotAvailable() {
                Log.v(TAG, "onRootNotAvailable :(");
                Toast.makeText(App.getAppContext(), getString(R.string.toast_no_root), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(List<String> aResult) {
                Log.v(TAG, "root success: " + aResult);
                if(aResult != null) {
                    // Takes the first output line and splits it on spaces and slashes. For "2048",
                    // a tab, then "/data/data/x", the first token is 2048 plus the tab, which trim
                    // removes, giving 2048 × 1024 = 2,097,152 bytes.
                    StringTokenizer st = new StringTokenizer(aResult.get(0), " /");
                    tvSize.setText(tvSize.getText() + ",   " + getString(R.string.data) + ": " + HFileSystem.readableFileSize(Integer.parseInt(st.nextToken().trim()) * 1024L));
                }
            }
        }).execute();

        ImageView ivIcon = headerView.findViewById(R.id.ivIcon);
        ivIcon.setImageDrawable(appInfo.icon);

        menu.setHeaderView(headerView);

        // Kill is offered only for packages found in either running map. Its order 0 places it
        // above the other items.
        if(runningList.containsKey(appInfo.packageName) || serviceRunningList.containsKey(appInfo.packageName)) menu.add(0, CONTEXT_MENU_KILL, 0, getString(R.string.context_menu_kill));
        menu.add(0, CONTEXT_MENU_START, 1, getString(R.string.context_menu_start));
        menu.add(0, CONTEXT_MENU_CLEAR_CACHE, 2, getString(R.string.context_menu_clear_cache));
        menu.add(0, CONTEXT_MENU_CLEAR_DATA, 3, getString(R.string.context_menu_clear_data));
        menu.add(0, CONTEXT_MENU_SHOW_PREFS, 4, getString(R.string.context_menu_show_prefs));
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        Log.v(TAG, "onContextItemSelected: " + aItem.toString());

        AppInfo appInfo = contextAppInfo;
        // Null only if no context menu has been opened yet.
        if(appInfo == null) return false;

        switch(aItem.getItemId()) {
            case CONTEXT_MENU_START:
                startActivity(getPackageManager().getLaunchIntentForPackage(appInfo.packageName));
                break;

            case CONTEXT_MENU_CLEAR_CACHE:
                clearCache(appInfo);
                break;

            case CONTEXT_MENU_CLEAR_DATA:
                clearData(appInfo);
                break;

            case CONTEXT_MENU_SHOW_PREFS:
                startSystemSettingsApp(appInfo);
                break;

            case CONTEXT_MENU_KILL:
                kill(appInfo);
                break;
        }

        // Reports every selection as handled, including item ids not matched above.
        return true;
    }

    private void kill(final AppInfo appInfo) {
        Log.v(TAG, "kill: " + appInfo);

        // The spinner stays on until the reload that follows the kill finishes.
        swipe.setRefreshing(true);

        // The non-root kill is always attempted first. The root command below runs only when a
        // process was matched for this package; otherwise the list is reloaded at once.
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        am.killBackgroundProcesses(appInfo.packageName);

        if(appInfo.pi != null) {
            // The && chain stops at the first command that fails, so disable and re-enable run
            // only after the kill succeeds. pi is the process readRunningList mapped to this
            // package, and that process may host other packages too.
            new RootTask(this, "kill " + appInfo.pi.pid + " && pm disable " + appInfo.packageName + " && pm enable " + appInfo.packageName, new RootTask.OnExecuteListener() {
                @Override
                public void onRootNotAvailable() {
                    Log.v(TAG, "onRootNotAvailable :(");
                    Toast.makeText(App.getAppContext(), getString(R.string.toast_no_root), Toast.LENGTH_SHORT).show();
                    // Reloads in both outcomes, so the spinner set above is cleared and the list
                    // shows the new running state.
                    refreshApps();
                }

                @Override
                public void onResult(List<String> aResult) {
                    Log.v(TAG, "root success: " + aResult);
                    refreshApps();
                }
            }).execute();
        } else refreshApps();
    }

    /**
     * Each call starts a new LoadApps and does not cancel earlier ones; whichever load finishes
     * last sets the shown list.
     */
    private void refreshApps() {
        new LoadApps().execute();
    }

    private void startSystemSettingsApp(AppInfo aAppInfo) {
        try {
            // Opens this app's own details page. If no activity handles that intent, the general
            // list of installed apps opens instead.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + aAppInfo.packageName));
            startActivity(intent);
        } catch(ActivityNotFoundException anfe) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);
        }
    }

    private void clearCache(final AppInfo aAppInfo) {
        // Deletes the contents of the cache folder under the app's data directory. Without root,
        // the settings page opens so the user can clear the cache there. Success shows nothing
        // beyond the log entry.
        new RootTask(this, "rm -rf " + aAppInfo.dataDir + "/cache/*", new RootTask.OnExecuteListener() {
            @Override
            public void onRootNotAvailable() {
                Log.v(TAG, "onRootNotAvailable :(");
                Toast.makeText(App.getAppContext(), getString(R.string.toast_no_root), Toast.LENGTH_SHORT).show();
                startSystemSettingsApp(aAppInfo);
            }

            @Override
            public void onResult(List<String> aResult) {
                Log.v(TAG, "root success: " + aResult);
            }
        }).execute();
    }

    private void clearData(final AppInfo appInfo) {
        // Deletes everything inside the data directory, but not the directory itself. Without
        // root, the settings page opens instead.
        new RootTask(this, "rm -rf " + appInfo.dataDir + "/*", new RootTask.OnExecuteListener() {
            @Override
            public void onRootNotAvailable() {
                Log.v(TAG, "onRootNotAvailable :(");
                Toast.makeText(App.getAppContext(), getString(R.string.toast_no_root), Toast.LENGTH_SHORT).show();
                startSystemSettingsApp(appInfo);
            }

            @Override
            public void onResult(List<String> aResult) {
                Log.v(TAG, "root success: " + aResult);
            }
        }).execute();
    }

    private class LoadApps extends AsyncTask<Void, Integer, Void> {
        /**
         * Set in onPostExecute. The runnable posted in onPreExecute checks it, so a load that
         * finishes before the post runs does not leave the spinner on.
         */
        private boolean done = false;
        // The load fills its own maps and list. onPostExecute hands them to the screen, so the UI
        // thread never reads a half-done load while the shown list is still the old one.
        private final HashMap<String, ActivityManager.RunningAppProcessInfo> running = new HashMap<>();
        private final HashMap<String, List<String>> servicesRunning = new HashMap<>();
        private ArrayList<AppInfo> apps;

        @Override
        protected Void doInBackground(Void... params) {
            Log.v(TAG, "doInBackground");

            // The running maps are read first because readApps filters on them when running-only
            // is on.
            readRunningList(running, servicesRunning);
            apps = readApps();
            // Attaches the matched process and the count of service classes to each record.
            // Records with no match keep pi null and a count of 0.
            for(AppInfo a : apps) {
                if(running.containsKey(a.packageName)) a.pi = running.get(a.packageName);
                if(servicesRunning.containsKey(a.packageName)) a.servicesRunning = servicesRunning.get(a.packageName).size();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.v(TAG, "onPreExecute");
            done = false;

            tvAppsCount.setText(getString(R.string.info_reading_apps));
            // The storage labels show free / total and are refreshed at the start of every load.
            tvInternal.setText(HFileSystem.readableFileSize(HFileSystem.freeMemory(false)) + " / " + HFileSystem.readableFileSize(HFileSystem.totalMemory(false)));
            tvExternal.setText(HFileSystem.readableFileSize(HFileSystem.freeMemory(true)) + " / " + HFileSystem.readableFileSize(HFileSystem.totalMemory(true)));
            tvRam.setText(HFileSystem.readableFileSize(HDevice.getMemorySize(1)) + " / " + HFileSystem.readableFileSize(HDevice.getMemorySize(0)));

            swipe.post(new Runnable() {
                @Override
                public void run() {
                    if(!done) swipe.setRefreshing(true);
                }
            });

            super.onPreExecute();
        }

        protected void onProgressUpdate(Integer... progress) {
            // Shows how many records have been kept so far; skipped activities do not advance the
            // count.
            tvAppsCount.setText(getString(R.string.info_apps_counter_before) + progress[0]);
        }

        @Override
        protected void onPostExecute(final Void param) {
            Log.v(TAG, "onPostExecute");
            done = true;

            runningList = running;
            serviceRunningList = servicesRunning;
            appList = apps;
            // Sorting and building the adapter happen on the UI thread, after the load is handed
            // on, so they never race the sort menu handlers.
            sortAppList();
            // A new adapter is built for each load rather than reusing the old one through
            // setData.
            listAdapter = new AdpApp(AMain.this, appList);
            apkList.setAdapter(listAdapter);
            swipe.setRefreshing(false);

            super.onPostExecute(param);
        }

        private ArrayList<AppInfo> readApps() {
            Log.v(TAG, "readApps");

            boolean includeAllActivities = HSettings.getBoolean(INCLUDE_ALL_ACT_KEY, INCLUDE_ALL_ACT_DEFAULT);
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            // Without the launcher category, every ACTION_MAIN activity is returned.
            if(!includeAllActivities) mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = getPackageManager();
            List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

            ArrayList<AppInfo> out = new ArrayList<AppInfo>();

            AppInfo app;
            File file;
            boolean system;
            int i = 0;

            boolean includeSystemApps = HSettings.getBoolean(INCLUDE_SYSTEM_APPS_KEY, INCLUDE_SYSTEM_APPS_DEFAULT);
            boolean runningOnly = HSettings.getBoolean(INCLUDE_RUNNING_ONLY_KEY, INCLUDE_RUNNING_ONLY_DEFAULT);
            for(ResolveInfo resolve : pkgAppsList) {
                // The running-only filter comes first and accepts a package found in either map.
                // The system filter follows.
                if(runningOnly && !running.containsKey(resolve.activityInfo.applicationInfo.packageName) && !servicesRunning.containsKey(resolve.activityInfo.applicationInfo.packageName)) continue;

                system = (resolve.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if(system && !includeSystemApps) continue;

                app = new AppInfo();

                app.system = system;
                app.appName = resolve.loadLabel(getPackageManager()).toString();
                app.packageName = resolve.activityInfo.applicationInfo.packageName;
                app.activity = resolve.activityInfo.name;
                app.icon = resolve.activityInfo.loadIcon(pm);
                app.targetSdkVersion = resolve.activityInfo.applicationInfo.targetSdkVersion;
                app.dataDir = resolve.activityInfo.applicationInfo.dataDir;
                app.sourceDir = resolve.activityInfo.applicationInfo.sourceDir;
                // The APK size is the length of the public source file; File.length gives 0 when
                // the file cannot be read.
                file = new File(resolve.activityInfo.applicationInfo.publicSourceDir);
                app.size = file.length();

                // On NameNotFoundException the record is still added, with its version and time
                // fields left at their defaults. A record with zero times sorts last under update
                // or install order.
                try {
                    PackageInfo pInfo = pm.getPackageInfo(app.packageName, 0);
                    app.versionName = pInfo.versionName;
                    app.versionCode = pInfo.versionCode;
                    app.firstInstallTime = pInfo.firstInstallTime;
                    app.lastUpdateTime = pInfo.lastUpdateTime;
                } catch(PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                out.add(app);
                // Counts only records that were kept, so the counter ends equal to the list's
                // size.
                publishProgress(++i);
            }

            return out;
        }
    }

    private void sortAppList() {
        Log.v(TAG, "sortAppList");

        // appList stays null until the first load has been handed on in onPostExecute.
        if(appList != null) {
            // A stored code that matches no case leaves the order unchanged.
            switch(HSettings.getInt(SORT_TYPE_KEY, SORT_TYPE_DEFAULT)) {
                case SORT_TYPE_ALPHA: Collections.sort(appList, new AppNameComparator()); break;
                case SORT_TYPE_PACKAGE: Collections.sort(appList, new AppPackageComparator()); break;
                case SORT_TYPE_SIZE: Collections.sort(appList, new AppSizeComparator()); break;
                case SORT_TYPE_UPDATE: Collections.sort(appList, new AppUpdateTimeComparator()); break;
                case SORT_TYPE_INSTALL: Collections.sort(appList, new AppInstallTimeComparator()); break;
            }
        }
    }

    private void readRunningList(HashMap<String, ActivityManager.RunningAppProcessInfo> running, HashMap<String, List<String>> servicesRunning) {
        Log.v(TAG, "readRunningList");

        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

        String key;
        // getRunningAppProcesses can return null, hence the check.
        List<ActivityManager.RunningAppProcessInfo> aList = am.getRunningAppProcesses();
        if(aList != null) {
            for(ActivityManager.RunningAppProcessInfo pi : aList) {
                // Keys on the part of the process name before any colon, so com.app:remote becomes
                // com.app. A later process with the same base name replaces an earlier one.
                key = new StringTokenizer(pi.processName, ":").nextToken().trim();
                running.put(key, pi);
                // Each hosted package maps to this process only if it has no entry yet, so a key
                // set by the put above is never overwritten here.
                for(String s : pi.pkgList) if(!running.containsKey(s)) running.put(s, pi);
            }
        }

        // Asks for at most 9999 running services.
        List<ActivityManager.RunningServiceInfo> aListS = am.getRunningServices(9999);
        if(aListS != null) {
            for(ActivityManager.RunningServiceInfo si : aListS) {
                // Each service class is recorded under its process's base name and again under its
                // own package, without duplicates. A service running in another package's process
                // can therefore be found from both names.
                key = new StringTokenizer(si.process, ":").nextToken().trim();
                if(!servicesRunning.containsKey(key)) servicesRunning.put(key, new ArrayList<String>());

                String className = si.service.getClassName();
                if(!servicesRunning.get(key).contains(className)) servicesRunning.get(key).add(className);

                key = si.service.getPackageName();
                if(!servicesRunning.containsKey(key)) servicesRunning.put(key, new ArrayList<String>());
                if(!servicesRunning.get(key).contains(className)) servicesRunning.get(key).add(className);
            }
        }
    }

    private class AppNameComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo aObj1, AppInfo aObj2) {
            // Case-sensitive order by String.compareTo, so names starting with an uppercase letter
            // come before names starting with a lowercase one.
            return aObj1.appName.compareTo(aObj2.appName);
        }
    }

    private class AppSizeComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo aObj1, AppInfo aObj2) {
            // Largest first. For sizes 10 and 20 this returns 1, so the record of size 20 goes
            // ahead.
            return aObj1.size > aObj2.size ? -1 : aObj1.size == aObj2.size ? 0 : 1;
        }
    }

    private class AppPackageComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo aObj1, AppInfo aObj2) {
            return aObj1.packageName.compareTo(aObj2.packageName);
        }
    }

    private class AppUpdateTimeComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo aObj1, AppInfo aObj2) {
            // Most recently updated first. Records left at 0 by a failed package lookup go last.
            return aObj1.lastUpdateTime > aObj2.lastUpdateTime ? -1 : aObj1.lastUpdateTime == aObj2.lastUpdateTime ? 0 : 1;
        }
    }

    private class AppInstallTimeComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo aObj1, AppInfo aObj2) {
            // Most recently installed first, using the same descending pattern as the size
            // comparator.
            return aObj1.firstInstallTime > aObj2.firstInstallTime ? -1 : aObj1.firstInstallTime == aObj2.firstInstallTime ? 0 : 1;
        }
    }

    /**
     * One row's data, built in readApps. Fields that readApps does not set keep the empty-string
     * or zero defaults below.
     */
    public class AppInfo {
        public String appName = "";
        public String packageName = "";
        public String versionName = "";
        public int versionCode = 0;
        public Drawable icon;
        public String sourceDir = "";
        public boolean system = false;
        public int targetSdkVersion = 0;
        public long firstInstallTime = 0;
        public long lastUpdateTime = 0;
        public String dataDir = "";
        public long size = 0;
        /**
         * The number of distinct running service classes recorded for this package, or 0 when
         * there are none.
         */
        public int servicesRunning = 0;
        /**
         * The process mapped to this package at load time, or null. kill uses its pid and offers
         * the root command only when it is set.
         */
        public ActivityManager.RunningAppProcessInfo pi;
        /**
         * Class name of the resolved activity. Records from one package can differ only in this
         * field.
         */
        public String activity = "";
    }
}

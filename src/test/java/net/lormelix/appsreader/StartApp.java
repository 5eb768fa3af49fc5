/*
 * Starts AMain with four sample packages, Notes and Settings reported as running processes, Music
 * kept by a service, and the stored choice to include system apps. It waits for the header and the
 * list, then prints the header's texts and one line per row. Finally, it draws the window's decor
 * view into a bitmap and saves it as target/start.png, relative to the working directory.
 */
package net.lormelix.appsreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

import net.lormelix.util.HSettings;

/**
 * Starts the app the way a device does (README: the start command), with a few sample apps
 * installed, prints what the screen shows and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        long now = System.currentTimeMillis();
        // Install and update times are counted in days before now: 1, 3, 0 and 30.
        Device.install("com.example.notes", "Notes", false, 2_400_000, now - 86_400_000L, now - 86_400_000L);
        Device.install("com.example.music", "Music", false, 7_300_000, now - 3 * 86_400_000L, now - 3 * 86_400_000L);
        Device.install("com.example.idle", "Idle", false, 1_000_000, now, now);
        Device.install("com.example.settings", "Settings", true, 12_000_000, now - 30 * 86_400_000L, now - 30 * 86_400_000L);
        // Idle has neither a process nor a service, so it shows as not running.
        Device.running(Arrays.asList(Device.process("com.example.notes", 0), Device.process("com.example.settings", 0)),
                Device.service("com.example.music:player", "com.example.music", "com.example.music.PlayerService"));
        Device.storage();
        // A stored choice of the user: system apps included.
        HSettings.putBoolean("app_list_include_system", true);

        // The setting is stored before the activity is built, so its first load already includes
        // Settings.
        AMain activity = Robolectric.buildActivity(AMain.class).setup().get();
        TextView root = activity.findViewById(R.id.tvRootStatus);
        ListView list = activity.findViewById(R.id.applist);
        // Root status and the adapter are both filled in by background work.
        Device.idleUntil(() -> root.length() > 0 && list.getAdapter() != null);

        for (int id : new int[]{R.id.toolbar_title, R.id.tvRam, R.id.tvInternal, R.id.tvExternal, R.id.tvRootStatus, R.id.tvAppCount}) {
            // Each line is labeled with the view's resource entry name, for example "tvRam: ...".
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) activity.findViewById(id)).getText());
        }
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position.
            ViewGroup row = (ViewGroup) adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.app_name);
            System.out.println("row " + i + ": " + name.getText() + " | " + ((TextView) row.findViewById(R.id.app_package)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.app_size)).getText() + " | " + ((TextView) row.findViewById(R.id.app_time)).getText()
                    + (row.findViewById(R.id.ivRun).getVisibility() == View.VISIBLE ? " | running" : "")
                    + (row.findViewById(R.id.ivSys).getVisibility() == View.VISIBLE ? " | system" : ""));
        }

        View decor = activity.getWindow().getDecorView();
        // The decor's size comes from the w400dp-h700dp qualifiers, and the NATIVE graphics mode
        // makes draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}

/*
 * Binds a list of AMain.AppInfo records to list_row views, one row per app, reusing recycled rows
 * through a Holder kept in the row's tag so child views are looked up once per inflated row.
 * Count, items and rows all read appsList, which the constructor or setData supplies; a null list
 * yields zero rows. Each row shows the name, package and version, a readable size from
 * HFileSystem, the update and install dates, a system badge, and running state drawn as a bold
 * name in the online colour.
 */
package net.lormelix.appsreader;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.lormelix.util.HFileSystem;

/**
 * main adapter for apps list
 */
class AdpApp extends ArrayAdapter<AMain.AppInfo> {
    /**
     * Source for count, items and rows; starts as the constructor's list and is replaced by
     * setData. A null list makes the adapter report no rows and null items.
     */
    private List<AMain.AppInfo> appsList = null;
    private final LayoutInflater mInflater;
    /**
     * Colours resolved once from resources. colorOnline also tints the running icon and, for
     * running apps, the system badge.
     */
    private final int colorDefault, colorOnline;

    public AdpApp(Context context, List<AMain.AppInfo> objects) {
        super(context, R.layout.list_row, objects);

        appsList = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        colorDefault = context.getResources().getColor(R.color.list_appName);
        colorOnline = context.getResources().getColor(R.color.list_online);
    }

    /**
     * get count
     */
    @Override
    public int getCount() {
        return appsList != null ? appsList.size() : 0;
    }

    /**
     * get one item
     */
    @Override
    public AMain.AppInfo getItem(int position) {
        return appsList != null ? appsList.get(position) : null;
    }

    /**
     * get item id
     */
    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids follow list order rather than the app itself.
        return position;
    }

    /**
     * create view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder viewHolder;
        // A fresh row is inflated and its child views looked up here. A recycled row already
        // carries its Holder as its tag, set below, so the lookups are skipped.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_row, parent, false);

            viewHolder = new Holder();
            viewHolder.appName = convertView.findViewById(R.id.app_name);
            viewHolder.packageName = convertView.findViewById(R.id.app_package);
            viewHolder.appSize = convertView.findViewById(R.id.app_size);
            viewHolder.appTime= convertView.findViewById(R.id.app_time);
            viewHolder.icon = convertView.findViewById(R.id.app_icon);
            viewHolder.ivSys = convertView.findViewById(R.id.ivSys);
            viewHolder.ivRun = convertView.findViewById(R.id.ivRun);
            // The running icon's tint is the same for every app, so it is applied once when the
            // row is created.
            viewHolder.ivRun.setColorFilter(colorOnline, PorterDuff.Mode.MULTIPLY);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (Holder) convertView.getTag();
        }

        AMain.AppInfo app = appsList.get(position);
        if (app != null) {
            viewHolder.appName.setText(app.appName);
            // Example: package "a.b", version "1.2" and code 5 give "a.b - 1.2 (5)".
            viewHolder.packageName.setText(app.packageName + " - " + app.versionName + " (" + app.versionCode + ")");
            viewHolder.appSize.setText(HFileSystem.readableFileSize(app.size));
            // Last update date comes first, then first install date, each in the default locale's
            // date format.
            viewHolder.appTime.setText(DateFormat.getDateInstance().format(new Date(app.lastUpdateTime)) + " / " +
                    DateFormat.getDateInstance().format(new Date(app.firstInstallTime)));
            viewHolder.icon.setImageDrawable(app.icon);

            // Both branches set visibility because a recycled row keeps the state of the app it
            // showed before.
            if(app.system){
                viewHolder.ivSys.setVisibility(View.VISIBLE);
                viewHolder.ivSys.setImageResource(R.drawable.ic_security_white_24dp);
            }else{
                viewHolder.ivSys.setVisibility(View.GONE);
            }

            // An app counts as running when pi is set or at least one service runs; either case
            // gives a bold name in colorOnline and shows the running icon.
            if(app.pi!=null || app.servicesRunning > 0){
                viewHolder.appName.setTextColor(colorOnline);
                viewHolder.appName.setTypeface(null, Typeface.BOLD);
                // The system badge tint follows the same running state so that it matches the name
                // colour.
                viewHolder.ivSys.setColorFilter(colorOnline, PorterDuff.Mode.MULTIPLY);
                viewHolder.ivRun.setVisibility(View.VISIBLE);
            }else{
                viewHolder.appName.setTextColor(colorDefault);
                viewHolder.appName.setTypeface(null, Typeface.NORMAL);
                viewHolder.ivSys.setColorFilter(colorDefault, PorterDuff.Mode.MULTIPLY);
                viewHolder.ivRun.setVisibility(View.GONE);
            }

        }

        return convertView;
    }

    /**
     * static holder
     */
    static class Holder{
        TextView appName;
        TextView packageName;
        TextView appSize;
        TextView appTime;
        ImageView icon;
        ImageView ivSys;
        ImageView ivRun;
    }

    /**
     * set data
     * @param appList data list
     */
    public void setData(ArrayList<AMain.AppInfo> appList) {
        // Only swaps the reference that getCount, getItem and getView read.
        this.appsList = appList;
    }

}

package net.lormelix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

/**
 * File system helper
 */
public class HFileSystem {
    private static final String TAG = "HFileSystem";
    private static final String[] units = {"B", "kB", "MB", "GB", "TB"};

    /**
     * convert to readable value
     */
    public static String readableFileSize(long size) {
        // Zero and negative sizes both give "0", with no unit.
        if(size <= 0) return "0";
        // The unit index is floor(log1024(size)). Example: 1536 gives 1, shown as "1.5 kB". Sizes
        // of 1024^5 bytes or more would run past the units array.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * get package data dir path
     * @param ctx context
     * @param packageName package name
     * @return path
     */
    public static String getPackageDataDir(Context ctx, String packageName) {
        // Returns null if the package is not installed.
        String filePath = null;

        try {
            filePath = ctx.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return filePath;
    }

    /**
     * delete dir content
     * @param dir directory path
     */
    public static void deleteDirContent(String dir){
        // Deletes only what is inside the directory and keeps the directory itself. A plain file
        // is left untouched.
        if(dir==null) return;

        File file = new File(dir);

        if(!file.exists()){
            Log.v(TAG, "deleteDirContent NOT EXIST: " + dir);
            return;
        }else{
            Log.v(TAG, "deleteDirContent: " + dir);
        }

        if (file.isDirectory()) {
            // listFiles() returns null when the directory can't be read.
            for (File child : file.listFiles()) {
                deleteRecursive(child.getAbsolutePath());
            }

        }

    }

    /**
     * recursive delete all content in directory
     */
    private static void deleteRecursive(String fileOrDir) {
        if(fileOrDir==null) return;

        File fileOrDirectory = new File(fileOrDir);

        if(!fileOrDirectory.exists()){
            Log.v(TAG, "deleteRecursive NOT EXIST: " + fileOrDir);
            return;
        }else{
            Log.v(TAG, "deleteRecursive: " + fileOrDir);
        }

        // Children are deleted first, because a directory must be empty before it can be deleted.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child.getAbsolutePath());
            }
        }

        // The result of delete() is ignored, so failures go unnoticed.
        fileOrDirectory.delete();
    }

    /**
     * get total memory
     *
     * @param memoryCard if true, will use external storage memory, otherwise is phone's internal memory
     * @return memory size in bytes
     */
    public static long totalMemory(boolean memoryCard){
        // Note that the internal path used here is the system root directory.
        String path;

        if(memoryCard)
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        else
            path = Environment.getRootDirectory().getAbsolutePath();

        StatFs statFs = new StatFs(path);
        // The cast to long comes before the multiply so the product of the two int counts cannot
        // overflow.
        return (long) statFs.getBlockCount() * statFs.getBlockSize();
    }

    /**
     * get free memory
     *
     * @param memoryCard if true, will use external storage memory, otherwise is phone's internal memory
     * @return memory size in bytes
     */
    public static long freeMemory(boolean memoryCard){
        String path;

        if(memoryCard)
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        else
            path = Environment.getRootDirectory().getAbsolutePath();

        StatFs statFs = new StatFs(path);
        return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
    }

    /**
     * get busy memory
     *
     * @param memoryCard if true, will use external storage memory, otherwise is phone's internal memory
     * @return memory size in bytes
     */
    public static long busyMemory(boolean memoryCard){
        String path;

        if(memoryCard)
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        else
            path = Environment.getRootDirectory().getAbsolutePath();

        StatFs statFs = new StatFs(path);
        long total = (long) statFs.getBlockCount() * statFs.getBlockSize();
        long free = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();

        // This reads block counts from a single StatFs, so total and free come from the same
        // snapshot.
        return total - free;
    }

    /**
     * get all files size for directory
     * @param sDir directory path
     * @return size in bytes
     */
    public static long directorySize(String sDir) {
        Log.v(TAG, "directorySize: " + sDir);
        long lSize = 0;
        File f = new File(sDir);

        // A plain file returns its own length.
        if (f.isFile()) {
            lSize = f.length();
        } else {
            File[] aList = f.listFiles();

            Log.v(TAG, "aList: " + aList);

            // An unreadable directory, or a path that doesn't exist, counts as 0.
            if(aList==null)return 0;

            for (File file : aList)
                if (file.isFile()) {
                    lSize += file.length();
                } else {
                    lSize += directorySize(file.getPath());
                }
        }

        return lSize;
    }

}

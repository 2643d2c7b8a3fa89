/*
 * Manages the app's API log files on shared external storage. Saving is handed to the shared
 * Logger, and a purge keeps only the newest matching CSV files. getLogFolder resolves and creates
 * the public folder, getAllLogFiles lists and sorts the matching files, and purgeOldLogFiles
 * deletes everything before the last three in that sorted order. start purges old files, while
 * stop and saveLogFile both ask the Logger to write its file.
 */
package com.drabetec.utility.util;

import android.os.Environment;
import android.util.Log;

import com.prinonor.common.log.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class ApiLogHelper {
    private static final Logger L = new Logger("ApiLogHelper");

    private static final String SD_FOLDER_NAME = "StagesPower";
    /**
     * Log files are matched by this prefix followed by a dot and by a ".csv" suffix.
     */
    private static final String FILE_NAME = "StagesPower";
    private static final int API_LOG_CACHE_LENGTH = 1000;
    private static final int MAX_NUMBER_OF_SAVED_FILES = 3;

    public static void start() {
        start(API_LOG_CACHE_LENGTH);
    }

    public static void startLoggingToFile(){
        final String folderName = "StagesLogFiles";
        final String fileBase = "logfile";
        // File logging at verbose level goes to a separate folder and base name from the one that
        // getAllLogFiles scans.
        Logger.startLoggingToFile(Log.VERBOSE, folderName, fileBase);
    }

    /**
     * Only purges old log files before logging begins.
     */
    public static void start(int cacheLength) {
        purgeOldLogFiles();
    }

    public static void stop() {
        L.i("Writing log file");
        Logger.saveLogFile(null);
    }

    public static void saveLogFile() {
        L.i("Writing log file");
        Logger.saveLogFile(null);
    }

    /**
     * Returns null when external storage is not mounted; otherwise creates the public folder if
     * needed, and mkdirs leaves an existing folder untouched.
     */
    private static File getLogFolder() {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            L.e("getLogFolder external storage not available");
            return null;
        }

        final File logFolder = Environment.getExternalStoragePublicDirectory(SD_FOLDER_NAME);
        logFolder.mkdirs();
        return logFolder;
    }

    public static File[] getAllLogFiles() {
        final File logFolder = getLogFolder();
        if (logFolder == null) {
            L.e("getAllLogFiles external storage not available");
            return new File[0];
        }

        final File[] result = logFolder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.startsWith(FILE_NAME + ".") && filename.endsWith(".csv");
            }
        });
        // listFiles returns null on an I/O error, so an empty array is returned instead and
        // callers can loop without a null check.
        if (result == null) {
            return new File[0];
        }

        // Files are sorted by path name, so "newest" here means last in that name order.
        Arrays.sort(result);
        return result;
    }

    public static int purgeOldLogFiles() {
        L.d("purgeOldLogFiles");
        int purgeCount = 0;
        final File[] files = getAllLogFiles();

        // Iterate through all but the MAX_NUMBER_OF_SAVED_FILES most recent files
        for (int i = 0; i < files.length - MAX_NUMBER_OF_SAVED_FILES; i++) {
            final File file = files[i];
            if (file.delete()) {
                L.d("purgeOldLogFiles delete OK", file);
                ++purgeCount;
            } else {
                L.e("purgeOldLogFiles delete FAILED", file);
            }
        }
        return purgeCount;
    }
}

/*
 * Writes the in-memory log cache kept by Logger to timestamped CSV files on external storage and
 * keeps only the newest few of them. start deletes older files and turns caching on; stop writes
 * the cache to a new file and then turns caching off. getAllLogFiles lists the saved files sorted
 * by name, and the timestamp in each name makes that oldest first, so purgeOldLogFiles deletes
 * from the front of the list.
 */
package com.drabetec.utility;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ApiLogHelper
{
    private final static Logger L = new Logger(ApiLogHelper.class);

    /**
     * Requested cache size in entries; Logger.startCaching scales it by 1.2, giving a limit of
     * 1200.
     */
    private static final int API_LOG_CACHE_LENGTH = 1000;

    //
    // LOGFILES
    //

    private static final int MAX_NUMBER_OF_SAVED_FILES = 3;

    public static void start()
    {
        L.d("start");

        purgeOldLogFiles();

        Logger.startCaching(API_LOG_CACHE_LENGTH);
    }

    public static void stop()
    {
        L.d("stop");

        // Saving must come before stopCaching, because stopCaching empties the cache this method
        // reads.
        saveLogFile();

        Logger.stopCaching();
    }

    /**
     * Returns the folder in public external storage, creating it if needed, or null when storage
     * is not mounted; the mkdirs result is ignored, which also covers a folder that already
     * exists.
     */
    private static File getLogFolder()
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            File logRootDir = Environment.getExternalStoragePublicDirectory("WahooFitness");
            logRootDir.mkdirs();

            return logRootDir;

        } else
        {
            L.e("getLogFolder external storage not available");
            return null;
        }
    }

    /**
     * Returns the written file, or null when the cache is empty, storage is missing or writing
     * throws.
     */
    public static File saveLogFile()
    {
        L.d("saveLogFile");

        List<Logger.CacheEntry> cacheEntries = Logger.getCache();

        if (cacheEntries == null || cacheEntries.size() == 0)
        {
            L.w("saveLogFile log cache not found");
            return null;
        }

        File logRootDir = getLogFolder();
        if (logRootDir == null)
        {
            L.e("saveLogFile external storage not available");
            return null;
        }

        // The stamp runs from year down to second, so names sort in time order; two saves in the
        // same second get the same name, and the later one replaces the earlier.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.getDefault());

        File logFile = new File(logRootDir, "WahooFitness" + "." + format.format(date) + ".csv");
        if (logFile.exists()) logFile.delete();

        OutputStream logWriter = null;

        try
        {
            logWriter = new BufferedOutputStream(new FileOutputStream(logFile));

            for (Logger.CacheEntry entry : cacheEntries)
            {
                logWriter.write(entry.toString().getBytes());
            }

            logWriter.close();

            return logFile;

        } catch (Exception ex)
        {
            L.e("prepareLogFile", ex.getMessage());

            ex.printStackTrace();
        } finally
        {
            if (logWriter != null) try { logWriter.close(); } catch (IOException e1) { e1.printStackTrace(); }
        }

        return null;
    }

    /**
     * Returns an empty array rather than null when storage is missing or listing fails, so callers
     * can always loop over the result.
     */
    public static File[] getAllLogFiles()
    {
        File logFolder = getLogFolder();

        if (logFolder != null)
        {
            FilenameFilter filter = new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String filename)
                {
                    return filename.startsWith("WahooFitness.") && filename.endsWith(".csv");
                }
            };

            File[] files = logFolder.listFiles(filter);
            if (files != null)
            {
                Arrays.sort(files);
                return files;
            } else
            {
                return new File[0];
            }
        } else

        {
            L.e("getAllLogFiles external storage not available");
            return new File[0];
        }
    }

    public static int purgeOldLogFiles()
    {
        L.d("purgeOldLogFiles");

        int delCount = 0;

        File[] files = getAllLogFiles();

        // Deletes from the oldest end: with 5 files, i runs over 0 and 1; with 3 or fewer files
        // the bound is not positive and nothing is removed.
        for (int i = 0; i < files.length - MAX_NUMBER_OF_SAVED_FILES; i++)
        {
            if (files[i].delete())
            {
                L.d("purgeOldLogFiles delete OK", files[i]);
                delCount++;

            } else
            {
                L.e("purgeOldLogFiles delete FAILED", files[i]);
            }
        }

        return delCount;
    }
}

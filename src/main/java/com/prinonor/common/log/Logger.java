package com.prinonor.common.log;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;

/**
 * A Logger class wrapping the Android Log class out and optionally to a file.
 */
public class Logger {

    /**
     * A Logger Prefix starts each logged line (optional).
     */
    public interface Provider {
        abstract String getLogPrefix();
    }

    /**
     * A SaveLogFileListener is informed after the save log file call has been
     * processed.
     */
    public interface SaveLogFileListener {
        /**
         * Indicates that a SaveLogFile call has been processed.
         *
         * @param fileName
         *            The saved log file.
         */
        void onSaveLogFileComplete(File fileName);
    }

    private static final String TAG = "Logger";
    /**
     * Floats and doubles always print with exactly two decimals, e.g. 3.14159 gives "3.14" and 2.0
     * gives "2.00".
     */
    private static final DecimalFormat DF2 = new DecimalFormat("0.00");

    private static LogFileSaver sLogFileSaver = null;
    /**
     * With the global default of WARN, v(), d() and i() output is dropped until setLogLevel lowers
     * it.
     */
    private static int sSysLogLevel = Log.WARN;
    private static boolean sShowThreadId = true;

    private final String mTag;
    /**
     * -1 is below every Log level, so a new Logger is gated by the global level alone.
     */
    private int mLocalLogLevel = -1;
    private Provider mPrefix;

    /**
     * @deprecated Use the string constructor
     */
    @Deprecated
    public Logger(Class<?> clazz) {
        this.mTag = clazz.getSimpleName();
    }

    public Logger(String tag) {
        // Spaces in the tag become hyphens, e.g. "My Tag" gives "My-Tag".
        this.mTag = tag.replaceAll(" ", "-");
    }

    /**
     * exceptions are {@link Float}, {@link Double} which are logged with 2
     * decimal places. All other objects are logged using String.valueof
     *
     * @param objs
     *            Objects to log
     */
    public synchronized void d(Object... objs) {
        // A message is emitted only when both the global and the instance level allow it, and the
        // same text then goes to the file saver tagged with its level.
        if (sSysLogLevel <= Log.DEBUG && mLocalLogLevel <= Log.DEBUG) {
            String msg = buildMsg(this.mPrefix, objs);
            Log.d(this.mTag, msg);
            LogFileSaver saver = sLogFileSaver;
            if (saver != null) {
                saver.add(Log.DEBUG, this.mTag, msg);
            }
        }
    }

    /**
     * log debug (by calling d() if argument true, otherwise log error (by e()
     * call).
     */
    public synchronized void de(boolean test, Object... objs) {
        if (test) {
            d(objs);
        } else {
            e(objs);
        }
    }

    /**
     * Log warn (by calling w()) if argument true, otherwise log error (by e()
     * call).
     */
    public synchronized void we(boolean test, Object... objs) {
        if (test) {
            w(objs);
        } else {
            e(objs);
        }
    }

    /**
     * exceptions are {@link Float}, {@link Double} which are logged with 2
     * decimal places. All other objects are logged using String.valueof
     *
     * @param objs
     *            Objects to log
     */
    public synchronized void e(Object... objs) {
        if (sSysLogLevel <= Log.ERROR && mLocalLogLevel <= Log.ERROR) {
            String msg = buildMsg(this.mPrefix, objs);
            Log.e(this.mTag, msg);
            LogFileSaver saver = sLogFileSaver;
            if (saver != null) {
                saver.add(Log.ERROR, this.mTag, msg);
            }
        }
    }

    /**
     * Logs as {@link #e(Object...)} and prints the current stack trace.
     *
     * @param objs
     *            Objects to log
     */
    public synchronized void es(Object... objs) {
        e(objs);
        try {
            // Throwing and catching captures the caller's stack trace; printStackTrace bypasses
            // the level checks and the file saver.
            throw new Exception("Logger Stack Trace");
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Returns this Tag
     *
     * @return The Tag.
     */
    public synchronized String getTag() {
        return this.mTag;
    }

    /**
     * exceptions are {@link Float}, {@link Double} which are logged with 2
     * decimal places. All other objects are logged using String.valueof
     *
     * @param objs
     *            Objects to log
     */
    public synchronized void i(Object... objs) {
        if (sSysLogLevel <= Log.INFO && mLocalLogLevel <= Log.INFO) {
            String msg = buildMsg(this.mPrefix, objs);
            Log.i(this.mTag, msg);
            LogFileSaver saver = sLogFileSaver;
            if (saver != null) {
                saver.add(Log.INFO, this.mTag, msg);
            }
        }
    }

    /**
     * log info (by calling i() if argument true, otherwise log warn (by w()
     * call).
     */
    public synchronized void iw(boolean test, Object... objs) {
        if (test) {
            i(objs);
        } else {
            w(objs);
        }
    }

    /**
     * log info (by calling i() if argument true, otherwise log error (by e()
     * call).
     */
    public synchronized void ie(boolean test, Object... objs) {
        if (test) {
            i(objs);
        } else {
            e(objs);
        }
    }

    /**
     * Sets the prefix string applied to all future logs before the log string
     * is passed.
     *
     * @param prefix
     *            The prefix string
     * @return The Logger that was manipulated.
     */
    public synchronized Logger setPrefix(Provider prefix) {
        this.mPrefix = prefix;
        return this;
    }

    /**
     * Convenience method wrapping a fixed prefix string in a {@link Provider}.
     */
    public synchronized Logger setPrefix(final String prefix) {
        // The fixed string is wrapped once and returned unchanged on every log call.
        this.mPrefix = new ProviderInstance(prefix);
        return this;
    }

    /**
     * exceptions are {@link Float}, {@link Double} which are logged with 2
     * decimal places. All other objects are logged using String.valueof
     *
     * @param objs
     *            Objects to log
     */
    public synchronized void v(Object... objs) {
        if (sSysLogLevel <= Log.VERBOSE && mLocalLogLevel <= Log.VERBOSE) {
            String msg = buildMsg(this.mPrefix, objs);
            Log.v(this.mTag, msg);
            LogFileSaver saver = sLogFileSaver;
            if (saver != null) {
                saver.add(Log.VERBOSE, this.mTag, msg);
            }
        }
    }

    /**
     * log verbose (by calling v() if argument true, otherwise log error (by e()
     * call).
     */
    public synchronized void ve(boolean test, Object... objs) {
        if (test) {
            v(objs);
        } else {
            e(objs);
        }
    }

    /**
     * exceptions are {@link Float}, {@link Double} which are logged with 2
     * decimal places. All other objects are logged using String.valueof
     *
     * @param objs
     *            Objects to log
     */
    public synchronized void w(Object... objs) {
        if (sSysLogLevel <= Log.WARN && mLocalLogLevel <= Log.WARN) {
            String msg = buildMsg(this.mPrefix, objs);
            Log.w(this.mTag, msg);
            LogFileSaver saver = sLogFileSaver;
            if (saver != null) {
                saver.add(Log.WARN, this.mTag, msg);
            }
        }
    }

    /**
     * Returns the log files (system wide), or an empty array when not logging
     * to file.
     *
     * @return log files
     */
    public static synchronized File[] getAllLogFiles() {
        if (sLogFileSaver != null) {
            return sLogFileSaver.getAllLogFiles();
        } else {
            Log.e(TAG, "getAllLogFiles not logging to file");
            return new File[0];
        }
    }

    public static synchronized int getLogLevel() {
        return sSysLogLevel;
    }

    /**
     * Returns null, not a level, when no file saver is active, so callers must check before
     * unboxing.
     */
    public static synchronized Integer getLogLevelFile() {
        if (sLogFileSaver != null) {
            return sLogFileSaver.getLogLevel();
        } else {
            Log.e(TAG, "getLogLevelFile not logging to file");
            return null;
        }
    }

    /**
     * Saves the current log file through the active {@link LogFileSaver}.
     *
     * @param listener
     *            An optional listener that will be called after the action has
     *            completed.
     */
    public static synchronized void saveLogFile(final SaveLogFileListener listener) {
        if (sLogFileSaver != null) {
            // The wrapper lets callers pass a null listener; it is only called when non-null.
            sLogFileSaver.saveLogFile(new LogFileSaver.SaveLogFileListener() {
                @Override
                public void onSaveLogFileComplete(File fileName) {
                    if (listener != null) {
                        listener.onSaveLogFileComplete(fileName);
                    }
                }
            });
        } else {
            Log.e(TAG, "saveLogFile not logging to file");
        }
    }

    /**
     * Emails the log files through the active {@link LogFileSaver}.
     *
     * @param context
     *            The Application Context.
     */
    public static synchronized void emailLogFiles(final Context context) {
        if (sLogFileSaver != null) {
            sLogFileSaver.emailLogFiles(context);
        } else {
            Log.e(TAG, "Could not email logs");
        }
    }

    public static synchronized void setLogLevel(int level) {
        Log.i(TAG, "setLogLevel " + level);
        sSysLogLevel = level;
    }

    /**
     * Both levels must pass, so this can only make this instance stricter; with a global WARN, a
     * local DEBUG still drops d().
     */
    public Logger setLocalLogLevel(int level) {
        Log.i(TAG, "setLocalLogLevel " + level);
        this.mLocalLogLevel = level;
        return this;
    }

    public Logger disable() {
        Log.i(TAG, "disable");
        // 999 is above every Log level, so every logging method of this instance becomes silent.
        this.mLocalLogLevel = 999;
        return this;
    }

    public static synchronized void setLogLevelFile(int level) {
        Log.i(TAG, "setLogLevelFile " + level);
        if (sLogFileSaver != null) {
            sLogFileSaver.setLogLevel(level);
        } else {
            Log.e(TAG, "setLogLevelFile not logging to file");
        }
    }

    public static synchronized void showThreadId(boolean state) {
        sShowThreadId = state;
    }

    /**
     * Starts the local logger and enables storing to a file.
     *
     * @param logLevel
     *            The android.util.Log loglevel.
     * @param folder
     *            The folder relative to the android external /Environment/ area
     *            to place logs.
     * @param fileName
     *            The fileName of the log files.
     */
    public synchronized static void startLoggingToFile(int logLevel, String folder, String fileName) {
        // Defaults: file names dated "yyyyMMdd", at most 2 files, 10 MB each.
        startLoggingToFile(logLevel, folder, fileName, "yyyyMMdd", 2, 10);
    }

    /**
     * Starts the local logger and enables storing to a file.
     *
     * @param logLevel
     *            The android.util.Log level
     * @param folder
     *            The folder relative to the android external /Environment/ area
     *            to place logs.
     * @param fileName
     *            The fileName of the log files.
     * @param filenameDateFormat
     *            The date format for the filename.
     * @param maxFilecount
     *            The maximum number of log files to save in the folder.
     * @param maxFileSizeMB
     *            The maximum file size of individual log files.
     */
    public synchronized static void startLoggingToFile(int logLevel, String folder, String fileName, String filenameDateFormat, int maxFilecount, float maxFileSizeMB) {
        // A second start is ignored and logged; call stopLoggingToFile first to change the
        // settings.
        if (sLogFileSaver == null) {
            File folderFile = getFolder(folder);
            if (folderFile != null) {
                sLogFileSaver = new LogFileSaver(logLevel, folderFile, fileName, filenameDateFormat, maxFilecount, maxFileSizeMB);
                Log.i(TAG, "startLoggingToFile " + logLevel + " " + folderFile + " " + fileName + " " + filenameDateFormat + " " + maxFilecount);
            } else {
                Log.e(TAG, "startLoggingToFile failed to create folder " + folder);
            }
        } else {
            Log.e(TAG, "startLoggingToFile already logging to file");
        }
    }

    public synchronized static void stopLoggingToFile() {
        if (sLogFileSaver != null) {
            Log.i(TAG, "stopLoggingToFile");
            // The current contents are saved, with no listener, before the saver is dropped.
            sLogFileSaver.saveLogFile(null);
            sLogFileSaver = null;
        } else {
            Log.e(TAG, "stopLoggingToFile not logging to file");
        }
    }

    /**
     * With no objects, the result holds only the thread and prefix parts, or "" when both are off.
     */
    private static String buildMsg(Provider prefix, Object... objs) {
        StringBuilder sb = new StringBuilder();

        // E.g. thread 12, prefix "net" and objects ("rx", 1.5, null) give "[12] [net] rx 1.50
        // null". trim() removes the trailing space and any edge whitespace of the message.
        if (Logger.sShowThreadId) {
            sb.append("[").append(Thread.currentThread().getId()).append("] ");
        }
        if (prefix != null) {
            // The provider is queried on every call, so the prefix may change between messages.
            sb.append("[").append(prefix.getLogPrefix()).append("] ");
        }
        for (Object obj : objs) {
            if ((obj instanceof Double) || (obj instanceof Float)) {
                synchronized (DF2) {
                    sb.append(DF2.format(obj)).append(" ");
                }
            } else {
                sb.append(String.valueOf(obj)).append(" ");
            }
        }
        return sb.toString().trim();
    }

    /**
     * Returns null unless external storage is mounted and the directory exists afterwards; an
     * exception from the state query also gives null.
     */
    private static File getFolder(String folder) {
        /**
         * Ensure external storage is available.
         */
        String extStorageState;
        try {
            extStorageState = Environment.getExternalStorageState();
        } catch (Exception ex) {
            Log.e(TAG, "getFolder getExternalStorageState Exception " + ex);
            ex.printStackTrace();
            return null;
        }
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            final File dir = Environment.getExternalStoragePublicDirectory(folder);
            // A failed mkdirs is only logged; the exists check below decides the result.
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.e(TAG, "getFolder mkdirs failed " + dir);
                }
            }
            if (dir.exists()) {
                return dir;
            } else {
                Log.e(TAG, "getFolder folder created but not found " + dir);
                return null;
            }
        } else {
            Log.e(TAG, "getFolder external storage not available " + folder);
            return null;
        }
    }

    /**
     * A basic implementation of Provider just passing down a non-varying,
     * final, String.
     */
    private class ProviderInstance implements Provider {

        final String prefix;

        public ProviderInstance(final String prefix) {
            this.prefix = prefix;
        }

        @Override
        public String getLogPrefix() {
            return prefix;
        }
    }
}

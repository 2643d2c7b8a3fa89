/*
 * Wraps android.util.Log with a shared level filter and an optional cache of recent messages. Each
 * level method checks the static level, builds the text through buildMsg with the thread id and
 * this instance's prefix, writes it to Log and passes it to cache(). Caching stays off until
 * startCaching sets a nonzero limit; getCache returns a copy, and stopCaching turns caching off
 * and empties the cache.
 */
package com.drabetec.utility;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Replaces {@link android.util.Log} logging calls. Driven by log levels (set via
 * {@link #setLogLevel(int)}).
 */
public class Logger
{
    /**
     * Compared against the android.util.Log constants, which rise from VERBOSE to ERROR; the
     * default WARN lets only w and e through, and filtered calls are not cached either.
     */
    private static int sLogLevel = Log.WARN;
    private static boolean sShowThreadId = true;

    private final String mTag;

    public Logger(Class<?> classRef)
    {
        mTag = classRef.getSimpleName();
    }

    public Logger(String tag)
    {
        // Spaces become hyphens: "Power Meter" gives the tag "Power-Meter".
        mTag = tag.replaceAll(" ", "-");
    }

    /**
     * Joins the parts with spaces after the optional "[threadId] " and "[prefix] " markers; null
     * parts print as "null". Example: thread 12, prefix "dev" and parts ("a", 3) give "[12] [dev]
     * a 3".
     */
    private static String buildMsg(String prefix, Object... msg)
    {
        StringBuilder message = new StringBuilder();

        // First, show the thread id
        if (sShowThreadId)
        {
            message.append("[").append(Thread.currentThread().getId()).append("] ");
        }

        if (prefix != null)
        {
            message.append("[").append(prefix).append("] ");
        }

        for (Object part : msg)
        {
            message.append(String.valueOf(part)).append(" ");
        }

        return message.toString().trim();
    }

    /**
     * Returns the log tag that each line of this log will be attached with.
     *
     * @return String the log tag attached to each line.
     */
    public String getTag()
    {
        return mTag;
    }

    public void e(Object... msg)
    {
        if (sLogLevel <= Log.ERROR)
        {
            String message = buildMsg(mPrefix, msg);

            Log.e(mTag, message);
            cache(Log.ERROR, mTag, message);
        }
    }

    public void w(Object... msg)
    {
        if (sLogLevel <= Log.WARN)
        {
            String message = buildMsg(mPrefix, msg);

            Log.w(mTag, message);
            cache(Log.WARN, mTag, message);
        }
    }

    public void i(Object... msg)
    {
        if (sLogLevel <= Log.INFO)
        {
            String message = buildMsg(mPrefix, msg);

            Log.i(mTag, message);
            cache(Log.INFO, mTag, message);
        }
    }

    public void d(Object... msg)
    {
        if (sLogLevel <= Log.DEBUG)
        {
            String message = buildMsg(mPrefix, msg);

            Log.d(mTag, message);
            cache(Log.DEBUG, mTag, message);
        }
    }

    public void v(Object... msg)
    {
        if (sLogLevel <= Log.VERBOSE)
        {
            String message = buildMsg(mPrefix, msg);

            Log.v(mTag, message);
            cache(Log.VERBOSE, mTag, message);
        }
    }

    /**
     * Logs at verbose when the flag is set and at error otherwise; de and ie do the same with
     * debug and info.
     */
    public void ve(boolean isVerbose, Object... msg)
    {
        if (isVerbose)
        {
            v(msg);
        } else
        {
            e(msg);
        }
    }

    public void de(boolean isDebug, Object... msg)
    {
        if (isDebug)
        {
            d(msg);
        } else
        {
            e(msg);
        }
    }

    public void ie(boolean isDebug, Object... msg)
    {
        if (isDebug)
        {
            i(msg);
        } else
        {
            e(msg);
        }
    }

    public synchronized static int getLogLevel()
    {
        return sLogLevel;
    }

    public synchronized static void setLogLevel(int logLevel)
    {
        Logger.sLogLevel = logLevel;
    }

    public synchronized static void showThreadId(boolean b)
    {
        Logger.sShowThreadId = b;
    }

    //
    // Log cache
    //

    public static class CacheEntry
    {
        private final int mLevel;
        private final long mTime;
        private final String mTag;
        private final String mMsg;

        public CacheEntry(int level, String tag, String msg)
        {
            mLevel = level;
            // The time is taken when the entry is built, which is the moment the message was
            // logged.
            mTime = System.currentTimeMillis();
            mTag = tag;
            mMsg = msg;
        }

        public int getLevel()
        {
            return mLevel;
        }

        public long getTime()
        {
            return mTime;
        }

        public String getTag()
        {
            return mTag;
        }

        public String getMsg()
        {
            return mMsg;
        }

        private static final SimpleDateFormat sFormatter = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());

        /**
         * Renders one CSV row with quoted fields: time of creation, numeric level, tag and
         * message, with quotes inside the message doubled, ending in a newline.
         */
        @Override
        public String toString()
        {
            StringBuilder buff = new StringBuilder();
            buff.append("\"").append(sFormatter.format(new Date(mTime))).append("\",");
            buff.append("\"").append(mLevel).append("\",");
            buff.append("\"").append(mTag).append("\",");
            buff.append("\"").append(String.valueOf(mMsg).replace("\"", "\"\"")).append("\"\n");

            return buff.toString();
        }
    }

    /**
     * Zero means caching is off; cache() ignores every message until startCaching sets a limit.
     */
    private static int sCacheLength = 0;
    private static List<CacheEntry> sCache = new ArrayList<>();

    private static synchronized void cache(int level, String tag, String msg)
    {
        if (sCacheLength > 0)
        {
            // The size is checked before adding. With a limit of 1200, the add that makes the size
            // 1201 goes through; the next call then drops (int)(1201 * 0.2) = 240 of the oldest
            // entries, leaving 961 before the new one is added.
            if (sCache.size() > sCacheLength)
            {
                int dropCount = (int) (sCache.size() * 0.2);
                sCache.subList(0, dropCount).clear();

                Log.i(Logger.class.getSimpleName(), "PURGING CACHE " + dropCount + " " + sCache.size());
            }

            sCache.add(new CacheEntry(level, tag, msg));
        }
    }

    public synchronized static List<CacheEntry> getCache()
    {
        // Returns a copy so callers can iterate over it while other threads keep logging.
        return new ArrayList<>(sCache);
    }

    // Prefix log messages with a string for identification purposes
    private String mPrefix;
    public void setPrefix(String prefix) { mPrefix = prefix; }

    public static synchronized void startCaching(int entries)
    {
        Log.i(Logger.class.getSimpleName(), "START CACHING " + entries);

        // Scaled by 1.2: a request for 1000 entries gives a limit of 1200.
        sCacheLength = (int) (entries * 1.2);
    }

    public static synchronized void stopCaching()
    {
        Log.i(Logger.class.getSimpleName(), "STOP CACHING");

        // Because the cache is cleared here, a caller must read it first, as ApiLogHelper.stop
        // does.
        sCacheLength = 0;
        sCache.clear();
    }
}

package com.prinonor.common.log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Writes log lines to files named {name}_{date}.log in a folder, on its own thread. A file that
 * reaches the size limit is continued in {name}_{date}_1.log and so on, a new date starts a new
 * file, and only the newest maxFiles files are kept. It logs through android.util.Log only, since
 * Logger writes through it.
 */
public class LogFileSaver {

    private static final String TAG = "LogFileSaver";
    private static final String EXT = ".log";
    private static final String LEVELS = "VDIWEA";

    public interface SaveLogFileListener {
        void onSaveLogFileComplete(File fileName);
    }

    private final File mFolder;
    private final String mName;
    private final SimpleDateFormat mFileDateFormat;
    private final SimpleDateFormat mLineDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private final int mMaxFiles;
    private final long mMaxBytes;
    private final ExecutorService mWriterThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            final Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });

    private volatile int mLogLevel;

    // Used on the writer thread only.
    private File mFile;
    private String mFileDate;
    private Writer mWriter;
    private long mBytes;

    public LogFileSaver(int level, File folder, String name, String dateFormat, int maxFiles, float maxSizeMB) {
        mLogLevel = level;
        mFolder = folder;
        mName = name;
        mFileDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
        mMaxFiles = maxFiles;
        mMaxBytes = (long) (maxSizeMB * 1024 * 1024);
    }

    public int getLogLevel() {
        return mLogLevel;
    }

    public void setLogLevel(int level) {
        mLogLevel = level;
    }

    /**
     * Queues one line, unless its level is below the file log level.
     */
    public void add(int level, final String tag, final String msg) {
        if (level < mLogLevel) {
            return;
        }
        final Date now = new Date();
        final char levelChar = level >= Log.VERBOSE && level <= Log.ASSERT ? LEVELS.charAt(level - Log.VERBOSE) : '?';
        mWriterThread.execute(new Runnable() {
            @Override
            public void run() {
                // The date formats are used on this thread only.
                write(mFileDateFormat.format(now), mLineDateFormat.format(now) + " " + levelChar + "/" + tag + ": " + msg + "\n");
            }
        });
    }

    /**
     * The log files in the folder, oldest first.
     */
    public File[] getAllLogFiles() {
        final File[] files = mFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(mName + "_") && filename.endsWith(EXT);
            }
        });
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                final int byTime = Long.compare(a.lastModified(), b.lastModified());
                return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
            }
        });
        return files;
    }

    /**
     * Closes the current file once every line queued so far is in it, then calls the listener
     * (on the writer thread) with that file, or null when nothing was written yet. The next line
     * is appended to the same file.
     */
    public void saveLogFile(final SaveLogFileListener listener) {
        mWriterThread.execute(new Runnable() {
            @Override
            public void run() {
                closeFile();
                if (listener != null) {
                    listener.onSaveLogFileComplete(mFile);
                }
            }
        });
    }

    /**
     * Saves the current file, then offers all log files to a mail app.
     */
    public void emailLogFiles(final Context context) {
        saveLogFile(new SaveLogFileListener() {
            @Override
            public void onSaveLogFileComplete(File fileName) {
                final ArrayList<Uri> uris = new ArrayList<>();
                // Content URIs of the app's FileProvider ("<package>.provider"), which the mail
                // app may read.
                for (File file : getAllLogFiles()) {
                    uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, mName + " log files");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                final Intent chooser = Intent.createChooser(intent, "Email log files");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(chooser);
                    }
                });
            }
        });
    }

    private void write(String fileDate, String line) {
        try {
            if (mWriter == null || mBytes >= mMaxBytes || !fileDate.equals(mFileDate)) {
                openFile(fileDate);
            }
            final byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
            mWriter.write(line);
            mWriter.flush();
            mBytes += bytes.length;
        } catch (IOException e) {
            Log.e(TAG, "write " + mFile + " " + e);
            closeFile();
        }
    }

    /**
     * Opens the first file of that date that is still below the size limit, then deletes the
     * oldest files beyond maxFiles.
     */
    private void openFile(String fileDate) throws IOException {
        closeFile();
        if (!mFolder.isDirectory() && !mFolder.mkdirs()) {
            throw new IOException("cannot create " + mFolder);
        }
        final String base = mName + "_" + fileDate;
        File file = new File(mFolder, base + EXT);
        for (int i = 1; file.exists() && file.length() >= mMaxBytes; i++) {
            file = new File(mFolder, base + "_" + i + EXT);
        }
        mWriter = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
        mFile = file;
        mFileDate = fileDate;
        mBytes = file.length();
        final File[] files = getAllLogFiles();
        for (int i = 0; i < files.length - mMaxFiles; i++) {
            if (!files[i].equals(mFile) && !files[i].delete()) {
                Log.e(TAG, "openFile delete failed " + files[i]);
            }
        }
    }

    private void closeFile() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                Log.e(TAG, "closeFile " + mFile + " " + e);
            }
            mWriter = null;
        }
    }
}

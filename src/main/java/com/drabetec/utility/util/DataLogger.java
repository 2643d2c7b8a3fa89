/*
 * Writes caller-supplied lines to numbered CSV files in the app's external files directory, named
 * as base_N.csv. A private lock object is both the monitor for every file operation and the holder
 * of the open flag, so writes, laps, opens and closes never interleave. open picks the first
 * unused number at or above the current count, lap closes the current file and starts the next
 * number, and deleteFiles and sendEmail walk the files from number 1 upward until one is missing.
 * The constructor fails when external storage is not mounted.
 */
package com.drabetec.utility.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.prinonor.common.log.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class DataLogger {

    private static final Logger L = new Logger("DataLogger");

    private Context context;

    /**
     * Monitor for all file access and holder of the open flag; buf may only be touched while this
     * lock is held and isOpen is true.
     */
    private MustLock lock;
    private BufferedWriter buf;
    private String baseFileName;
    private String header;
    /**
     * Number of the file currently or next written; it starts at 1 and is reset by deleteFiles.
     */
    private int fileCount;

    public DataLogger(Context c, String base, String head) throws IOException {
        if(!isExternalStorageWritable())
            throw new IOException("External storage is not writable");

        lock = new MustLock();
        lock.isOpen = false;

        context = c;
        baseFileName = base;
        header = head;
        fileCount = 1;
    }

    /**
     * Writes the text as given, with no newline added, so callers must end each line themselves;
     * it throws rather than dropping data when no file is open.
     */
    public void writeLine(String s) throws IOException{
        synchronized (lock) {
            if(!lock.isOpen)
                throw new IOException("Data logging file is not open");
            buf.write(s, 0, s.length());
        }
    }

    public String fileNameFromCount(int c){
        // For example, base "ride" and count 3 give "ride_3.csv".
        return String.format("%s_%d.csv", baseFileName, c);
    }

    /**
     * Close file and open next file
     */
    public void lap(){
        synchronized (lock){
            try {
                if(lock.isOpen){
                    buf.close();
                    ++fileCount;
                    // Unlike open, this does not skip numbers that already exist, and FileWriter
                    // truncates any existing file with this name.
                    final File file = new File(context.getExternalFilesDir(null), fileNameFromCount(fileCount));
                    L.i("Opening new file", file);
                    buf = new BufferedWriter(new FileWriter(file));
                    // The header is written exactly as given, so it needs its own trailing newline
                    // to sit on a separate line from the data.
                    if(header != null && !header.equals(""))
                        buf.write(header);
                }
            } catch (IOException e) {
                lock.isOpen = false;
                L.e("Could not start new file", e);
            }
        }
    }

    public void open() {
        synchronized (lock) {
            if(!this.isOpen()) {
                try {
                    // find the first file number that doesn't exist
                    File file = new File(context.getExternalFilesDir(null), fileNameFromCount(fileCount));
                    // For example, with ride_1.csv and ride_2.csv present and fileCount at 1, this
                    // advances to 3 and opens ride_3.csv.
                    while(file.exists()) {
                        ++fileCount;
                        file = new File(context.getExternalFilesDir(null), fileNameFromCount(fileCount));
                    }
                    L.i("Opening new file", file);
                    buf = new BufferedWriter(new FileWriter(file));
                    if(header != null && !header.equals(""))
                        buf.write(header);
                    // The flag is set only after the file and header are written, so a failed open
                    // leaves the logger closed.
                    lock.isOpen = true;
                } catch (IOException e) {
                    L.e("Could not open data logging file", e);
                }
            }
            else
                L.i("Data logging file is already open");
        }
    }
    public void close() {
        synchronized (lock) {
            // If close throws, the flag stays true and the error is only logged.
            if(isOpen()) {
                try {
                    buf.close();
                    lock.isOpen = false;
                } catch (IOException e) {
                    L.e("Could not close high speed file", e);
                }
            }
        }
    }

    // return the number of files deleted
    public int deleteFiles(){
        int numDeleted = 0;
        synchronized (lock) {
            if(isOpen())
                close();

            File file = new File(context.getExternalFilesDir(null), fileNameFromCount(1));
            for(int i = 1; file.exists(); ++i){
                file.delete();
                file = new File(context.getExternalFilesDir(null), fileNameFromCount(i+1));
                ++numDeleted;
            }
            fileCount = 1;
        }
        return numDeleted;
    }

    public boolean isOpen(){
        synchronized (lock) {
            return lock.isOpen;
        }
    }

    /**
     * Returns the bare file name, not a path, derived from the current count.
     */
    public String getCurrentFileName(){
        return fileNameFromCount(fileCount);
    }

    public boolean isExternalStorageWritable() {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Attaches every consecutive base_N.csv from 1 upward as a file URI and opens a chooser. When
     * there are none, it shows a toast and returns. Any exception is logged and swallowed.
     */
    public void sendEmail() {
        try {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"datalogs@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Stages Data");

            // collect all the files to send
            ArrayList<Uri> fileList = new ArrayList<Uri>();
            File file = new File(context.getExternalFilesDir(null), fileNameFromCount(1));
            for(int i = 1; file.exists(); ++i){
                Uri uri = Uri.parse("file://" + file.getCanonicalPath());
                if(uri != null)
                    fileList.add(uri);
                file = new File(context.getExternalFilesDir(null), fileNameFromCount(i+1));
            }

            if(fileList.size() < 1){
                Toast.makeText(context, "No files have been recorded", Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileList);

            context.startActivity(Intent.createChooser(emailIntent,
                    "Sending email..."));
        } catch (Exception e) {
            L.e(e);
        }
    }

    /**
     * Carries the open flag and serves as the monitor, so flag reads and writes are synchronised
     * together with buffer access.
     */
    private static class MustLock {
        private boolean isOpen = false;
    }
}

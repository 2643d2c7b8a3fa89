/*
 * Records high-rate sensor samples to CSV files named stages_data_N.csv in the app's external
 * files directory, one file per lap. A private lock object guards the buffered writer and carries
 * the open flag, so all write, lap, open and close calls are serialised. open writes the column
 * header to the current lap's file, and the write methods append formatted rows but throw when no
 * file is open. lap moves to the next numbered file and stamps it with the wall-clock time, and
 * deleteFiles removes consecutive lap files from 1 upward and resets the lap number.
 */
package com.drabetec.utility.util;

import android.content.Context;
import android.os.Environment;

import com.prinonor.common.log.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

// writeLine and writeScsLine throw IOException if the file is not open.
public class HighSpeedWriter {

    private static final Logger L = new Logger("HighSpeedWriter");

    /**
     * Monitor for buf and holder of the open flag; buf is valid only while isOpen is true.
     */
    MustLock lock;
    BufferedWriter buf;
    /**
     * Lap number used to name the file; it starts at 1 and is advanced by lap even while no file
     * is open.
     */
    int currentLapNum;
    Context context;

    /**
     * Twelve columns in the same order as the values writeScsLine formats.
     */
    private final String header = "Timestamp,kgf,Nm,acc_x,acc_y,adc,Cadence,Cad. deg/s,gyro_x,gyro_y,gyro_z,gyro_z deg/s\n";
    private final double GYRO_ANGULAR_RATE_SENSITIVITY = 0.07; // angular rate sensitivity used to calculate gyro z deg/s
    private final int CAD_TO_DEG_SEC = 6; // conversion between cadence and degrees per second

    public HighSpeedWriter(Context c) throws IOException {
        if(!isExternalStorageWritable())
            throw new IOException("External storage is not writable");

        lock = new MustLock();
        lock.isOpen = false;

        context = c;
        currentLapNum = 1;
    }

    /**
     * Writes one timestamp line only if a file is open; write errors are logged and not thrown.
     */
    public void writeTime(){
        synchronized (lock) {
            if(lock.isOpen){
                String val = String.format("%s\n", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date()));
                try {
                    buf.write(val, 0, val.length());
                } catch (IOException e) {
                    L.e("Couldn't write timestamp to high speed file");
                }
            }
        }
    }

    /**
     * The accel array must be empty or hold at least three values, because only the empty case
     * avoids reading indices 0 to 2. Rows use ", " separators and have three or six fields, unlike
     * the twelve-column header.
     */
    public void writeLine(int time, double kgf, double nm, int... accel) throws IOException{
        synchronized (lock) {
            if(!lock.isOpen)
                throw new IOException("High speed file is not open");
            String val;
            if(accel.length == 0)
                val = String.format("%d, %.1f, %.1f\n", time, kgf, nm);
            else
                val = String.format("%d, %.1f, %.1f, %d, %d, %d\n", time, kgf, nm, accel[0], accel[1], accel[2]);
            buf.write(val, 0, val.length());
        }
    }

    public void writeScsLine(double timestamp, double kgf, double nm, int accel_x, int accel_y, int adc, int cadence, int gyro_x, int gyro_y, int gyro_z) throws IOException{
        synchronized (lock) {
            if(!lock.isOpen)
                throw new IOException("High speed file is not open");
            // The derived columns are calculated here: a cadence of 90 rpm gives 90 * 6 = 540
            // deg/s, and a gyro_z of 100 gives 0.07 * 100 * -1 = -7.0 deg/s.
            String val = String.format("%.2f,%.1f,%.1f,%d,%d,%d,%d,%d,%d,%d,%d,%.1f\n", timestamp, kgf, nm, accel_x, accel_y, adc, cadence, cadence * CAD_TO_DEG_SEC, gyro_x, gyro_y, gyro_z, GYRO_ANGULAR_RATE_SENSITIVITY * gyro_z * -1);
            buf.write(val, 0, val.length());
        }
    }

    public String fileNameFromLap(int n){
        // For example, lap 2 gives "stages_data_2.csv".
        return "stages_data_" + n + ".csv";
    }

    // Close file and open next file
    public void lap(){
        synchronized (lock){
            try {
                currentLapNum += 1;
                if(lock.isOpen){
                    lock.isOpen = false;
                    buf.close();
                    final File file = new File(context.getExternalFilesDir(null), fileNameFromLap(currentLapNum));
                    buf = new BufferedWriter(new FileWriter(file));
                    buf.write(header, 0, header.length());
                    lock.isOpen = true;
                    writeTime();
                }
            } catch (IOException e) {
                L.e("Could not start new lap file", e);
            }
        }
    }

    public void open() {
        synchronized (lock) {
            if(!lock.isOpen) {
                try {
                    final File file = new File(context.getExternalFilesDir(null), fileNameFromLap(currentLapNum));
                    // FileWriter truncates any existing file for this lap number, so reopening
                    // without a lap or a delete overwrites earlier data.
                    buf = new BufferedWriter(new FileWriter(file));
                    buf.write(header, 0, header.length());
                    lock.isOpen = true;
                } catch (IOException e) {
                    L.e("Could not open high speed file", e);
                }
            }
            else
                L.i("High speed file is already open");
        }
    }
    public void close() {
        synchronized (lock) {
            if(lock.isOpen) {
                try {
                    buf.close();
                    lock.isOpen = false;
                } catch (IOException e) {
                    L.e("Could not close high speed file", e);
                }
            }
        }
    }

    /**
     * Closes any open file, then deletes stages_data_1.csv upward until the first missing number,
     * and restarts numbering at 1.
     */
    public void deleteFiles(){
        synchronized (lock) {
            if(isOpen())
                close();
            File file = new File(context.getExternalFilesDir(null), fileNameFromLap(1));
            for(int i = 1; file.exists(); ++i){
                file.delete();
                file = new File(context.getExternalFilesDir(null), fileNameFromLap(i+1));
            }
            currentLapNum = 1;
        }
    }

    public boolean isOpen(){
        synchronized (lock) {
            return lock.isOpen;
        }
    }

    public String getCurrentFileName(){
        return fileNameFromLap(currentLapNum);
    }

    public boolean isExternalStorageWritable() {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private static class MustLock {
        private boolean isOpen = false;
    }
}

/*
 * Stream utilities: one reads an InputStream fully into a String, the other copies a file's bytes
 * into an OutputStream. Both log and print failures instead of throwing, and report them as null
 * or false. Both release the streams they own in finally blocks.
 */
package com.prinonor.common.io;

import com.prinonor.common.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamHelper {

    private final static Logger LOG = new Logger("StreamHelper");
/**
 * Reads all available data from inputstream and returns it as a String.
 * The stream should be closed after read is finished if closeIs is true
 * */
    public static String fromStream(InputStream is, boolean closeIs) {
        if (is == null) {
            LOG.e("fromStream argument was null");
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader r;
            // InputStreamReader with no charset decodes with the platform default, so how
            // non-ASCII text is read depends on the runtime.
            r = new BufferedReader(new InputStreamReader(is));
            String row;
            while ((row = r.readLine()) != null) {
                // readLine strips line terminators and rows are appended with no separator, so
                // "a\nb" comes back as "ab". An empty stream gives "".
                sb.append(row);
            }

            return sb.toString();

        } catch (IOException e) {
            LOG.e("fromStream IOException", e.getMessage());
            e.printStackTrace();
            return null;

        } finally {
            // Runs both on success and after an IOException, so when closeIs is true the caller
            // must not read from is afterwards.
            if (closeIs) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOG.e("fromStream IOException (close is)", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the file to the outputstream and flushes+closes it after the write is finished
     * */
    public static boolean writeFile(File file, OutputStream os) {
        LOG.i("writeFile", file);
        InputStream is = null;

        try {
            is = new FileInputStream(file);
            // Copies in 4 KB chunks until read returns -1 at end of file.
            byte[] buf = new byte[1024*4];
            int len;
            int totBytes = 0;
            while ((len=is.read(buf)) !=-1) {
                os.write(buf, 0, len);
                totBytes += len;
            }
            LOG.i("writeFile", totBytes, "bytes written");
            return true;

        } catch(FileNotFoundException e) {
            LOG.e("writeFile FileNotFoundException", e.getMessage());
            e.printStackTrace();

        } catch (IOException e) {
            LOG.e("writeFile IOException", e.getMessage());
            e.printStackTrace();

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOG.e("writeFile IOException (close is)", e.getMessage());
                    e.printStackTrace();
                }
            }
            // os is flushed and closed even when the file could not be opened, so after any call
            // the caller's stream is finished and cannot be written to again.
            try {
                os.flush();
            } catch (IOException e) {
                LOG.e("writeFile IOException (flush os)", e.getMessage());
                e.printStackTrace();
            }
            try {
                os.close();
            } catch (IOException e) {
                LOG.e("writeFile IOException (close os)", e.getMessage());
                e.printStackTrace();
            }
        }
        // Reached only after a caught exception, because the success path returns true inside the
        // try.
        return false;
    }



}

/*
 * Static helpers that turn streams, files and strings into org.json objects and back, and read
 * typed values out of parsed JSON. Parsing goes through StreamHelper.fromStream, which returns the
 * whole text, and then into a JSONObject or JSONArray. Failures are logged and reported as null or
 * false rather than thrown. The query methods walk a colon-separated path, and the typed variants
 * narrow the result by runtime type, so a value of the wrong type looks the same as a missing one.
 */
package com.prinonor.common.io;

import com.prinonor.common.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    private final static Logger LOG = new Logger("JsonHelper");

    /**
     * Returns standard when the field is absent or has an unsupported type. An Integer counts as
     * true only when it is positive, so 0 and -1 both give false.
     */
    public static boolean bool(JSONObject json, String field, boolean standard) {
        boolean result = standard;
        Object v = json.opt(field);
        if (v != null) {
            if (v instanceof Boolean) {
                result = (Boolean) v;
            } else if (v instanceof Integer) {
                result = (Integer) v > 0;
            } else {
                // Other types, such as the string "true" or a Double, keep the default and are
                // only logged.
                LOG.es("Unexpected type for "+field+" "+v.getClass().getSimpleName());
            }
        }

        return result;
    }

    public static boolean writeToFile(Object json, File file) {
        // Only the two container types are accepted, because their toString yields JSON text.
        // Anything else writes nothing and returns false.
        if (!(json instanceof JSONArray) && !(json instanceof JSONObject)) {
            LOG.e("writeToFile not a JSONArry or JSONObject");
            return false;
        }
        try {
            FileWriter fw = new FileWriter(file);
            try {
                fw.write(json.toString());
            } finally {
                // Closing in finally releases the file even when write throws; that exception then
                // reaches the catch below and gives false.
                fw.close();
            }
            return true;
        } catch (IOException e) {
            LOG.e("writeToFile FileNotFoundException", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public static JSONObject fromFile(File file) {
        try {
            // close is true because the stream is created here and no caller holds a reference to
            // it.
            return fromStream(new FileInputStream(file), true);
        } catch (FileNotFoundException e) {
            LOG.e("fromStream FileNotFoundException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject fromStream(InputStream is, boolean close) {
        String s = StreamHelper.fromStream(is, close);
        if (s == null) {
            LOG.e("fromStream StreamHelper.fromStream() return null");
            return null;
        }
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            LOG.e("fromStream JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static JSONArray arrayFromStream(InputStream is, boolean close) {
        String s = StreamHelper.fromStream(is, close);
        if (s == null) {
            LOG.e("fromStream StreamHelper.fromStream() return null");
            return null;
        }
        try {
            return new JSONArray(s);
        } catch (JSONException e) {
            LOG.e("fromStream JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Chooses the container from the leading character, so the caller need not know in advance
     * whether the text is an array or an object.
     */
    public static Object jsonFromStream(InputStream is, boolean close) {
        String s = StreamHelper.fromStream(is, close);
        if (s == null) {
            LOG.e("fromStream StreamHelper.fromStream() return null");
            return null;
        }
        try {
            // The .* spans the whole text because StreamHelper drops line breaks. Only leading
            // spaces are skipped: "  [1,2]" becomes a JSONArray, while text starting with any
            // other character, such as a tab before "[", is parsed as an object and yields null if
            // that fails.
            if (s.matches("^ *?\\[.*")) {
                return new JSONArray(s);

            } else {
               return new JSONObject(s);
            }
        } catch (JSONException e) {
            LOG.e("fromStream JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike the stream parsers, this method neither logs nor prints a parse failure; the caller
     * only sees null.
     */
    public static JSONObject newJSONObject(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {}
        return null;
    }

    public static Object query(JSONObject json, String path) {
        return query(json, path, false);
    }

    /**
     * Each part of the colon-separated path indexes the current value: "items:0:name" takes key
     * items, then element 0 of that array, then key name. Parts reached while holding a scalar are
     * skipped, so that scalar is returned. A missing key, a non-numeric index or an out-of-range
     * index throws inside the loop and ends in null; quiet only lowers the log level.
     */
    public static Object query(JSONObject json, String path, boolean quiet) {
        Object result = json;
        try {
            String[] parts = path.split(":");
            for (String part : parts) {
                if (result instanceof JSONObject) {
                    result = ((JSONObject) result).get(part);
                } else if (result instanceof JSONArray) {
                    int index = Integer.parseInt(part);
                    result = ((JSONArray) result).get(index);

                }
            }
            // An empty string is reported as null, so callers treat it like a missing value.
            if (result != null && result instanceof String && result.toString().isEmpty()) {
                result = null;
            }
        } catch (Exception e) {
            if (!quiet) {
                LOG.e("query", path, "FAILED");
                e.printStackTrace();
            } else {
                LOG.d("query", path, "FAILED, but failing quietly");
            }
            result = null;
        }
        return result;
    }

    public static Integer queryInt(JSONObject json, String path) {
        return queryInt(json, path, false);
    }

    /**
     * Only an Integer instance is returned; a Long, a Double or a string such as "5" at the path
     * gives null.
     */
    public static Integer queryInt(JSONObject json, String path, boolean quiet) {
        Integer result = null;
        Object v = query(json, path, quiet);
        if (v != null && v instanceof Integer) {
            result = (Integer) v;
        }
        return result;
    }

    public static Double queryDouble(JSONObject json, String path) {
        return queryDouble(json, path, false);
    }

    /**
     * Only a Double instance is returned, so a whole number held as an Integer gives null rather
     * than being widened.
     */
    public static Double queryDouble(JSONObject json, String path, boolean quiet) {
        Double result = null;
        Object v = query(json, path, quiet);
        if (v != null && v instanceof Double) {
            result = (Double) v;
        }
        return result;
    }

    public static String queryString(JSONObject json, String path) {
        return queryString(json, path, false);
    }

    public static String queryString(JSONObject json, String path, boolean quiet) {
        String result = null;
        Object v = query(json, path, quiet);
        if (v != null && v instanceof String) {
            result = (String) v;
        }
        return result;
    }

    /**
     * SimpleDateFormat keeps parse state in the instance, so this shared formatter is used only
     * inside the synchronized block below.
     */
    private static final DateFormat ISO8601_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    public static Date queryISO8601Date(JSONObject json, String path) {
        return queryISO8601Date(json, path, false);
    }

    /**
     * Expects exactly "yyyy-MM-ddTHH:mm:ss" followed by "Z" or "+hh:mm". Fractional seconds or a
     * shorter string shift or break the fixed index used below, and the result is null.
     */
    public static Date queryISO8601Date(JSONObject json, String path, boolean quiet) {
        Date result = null;
        Object v = query(json, path, quiet);
        if (v != null && v instanceof String) {
            try {
                // Turn "+hh:mm" into "+hhmm" so that the Z pattern can parse it
                String s1 = ((String) v).replace("Z", "+00:00");
                // After 19 characters of date and time, the offset starts at index 19 and its
                // colon sits at index 22, so "+05:30" becomes "+0530" and "Z" ends up as "+0000".
                s1 = s1.substring(0, 22) + s1.substring(23);
                synchronized (ISO8601_FORMAT) {
                    result = ISO8601_FORMAT.parse(s1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }
}

/*
 * Parses a JSON array of firmware records into StagesFirmwareVersion objects sorted by version
 * number. fromJson returns an empty list when the text is not a JSON array, and logs and skips any
 * single record that fails to parse. Each record must have firmware_version and full_file; the
 * comment, the current and beta flags and a patch object are optional.
 */
package com.drabetec.dfu;

import android.text.TextUtils;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.firmware.FirmwareVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StagesFirmwareVersion {

    private static final String TAG = "StagesFirmwareVersion";

    private static Logger L = new Logger(TAG);

    private final String mVersion;
    private final String mComment;
    private final boolean mIsCurrent;
    private final boolean mIsBeta;
    private final String mFullFilename;
    /**
     * Maps each key of the record's patch object to its string value; it is empty rather than null
     * when the record has no patch, and getPatches returns this same map.
     */
    private final Map<String, String> mPatches;

    private StagesFirmwareVersion(String version, String comment, boolean isCurrent, boolean isBeta, String fullFilename, Map<String,String> patches) {
        mVersion = version;
        // Non-empty comments are trimmed; a null or empty comment is kept unchanged.
        mComment = !TextUtils.isEmpty(comment) ? comment.trim() : comment;
        mIsCurrent = isCurrent;
        mIsBeta = isBeta;
        mFullFilename = fullFilename;
        mPatches = patches;
    }

    public boolean isCurrent() {
        return mIsCurrent;
    }

    public boolean isBeta() {
        return mIsBeta;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getComment() {
        return mComment;
    }

    public String getFullFilename() {
        return mFullFilename;
    }

    public Map<String,String> getPatches() {
        return mPatches;
    }

    @Override
    public String toString() {
        return "FirmwareVersion [mVersion=" + mVersion + ", mComment=" + mComment + ", mIsCurrent=" + mIsCurrent + ", mIsBetaVersion=" + mIsBeta + "]";
    }

    public static List<StagesFirmwareVersion> fromJson(String rawJson) {
        JSONArray arr;
        try {
            arr = new JSONArray(rawJson);
        } catch (JSONException e) {
            L.e("fromJson failed to parse JSON array", e.getMessage());
            return Collections.emptyList();
        }

        final List<StagesFirmwareVersion> list = new ArrayList<>();

        StagesFirmwareVersion current;
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject rec = arr.getJSONObject(i);
                String version = rec.getString("firmware_version");
                String fullFn = rec.getString("full_file");

                // A missing comment yields null rather than an empty string.
                String comment = rec.optString("firmware_comment", null);

                boolean isCurrent = rec.optBoolean("firmware_current_version", false);

                boolean isBeta = rec.optBoolean("firmware_beta_version", false);

                Map<String,String> patches = new HashMap<String,String>();

                // A patch value that getString cannot convert throws, and the catch below then
                // drops the whole record.
                if(rec.has("patch")) {
                    JSONObject patchObj = rec.getJSONObject("patch");
                    Iterator<String> keys = patchObj.keys();
                        while( keys.hasNext() ) {
                        final String key = keys.next();
                        patches.put(key, patchObj.getString(key));
                    }
                }

                current =
                        new StagesFirmwareVersion(
                                version,
                                comment,
                                isCurrent,
                                isBeta,
                                fullFn,
                                patches
                        );

                list.add(current);
            } catch (JSONException e) {
                L.e("fromJson failed to parse JSON element", e.getMessage());
            }
        }

        // Parts are compared numerically, so "1.9.0" sorts before "1.10.0".
        Collections.sort(list,
                new Comparator<StagesFirmwareVersion>() {
                    @Override
                    public int compare(StagesFirmwareVersion lhs, StagesFirmwareVersion rhs) {
                        return FirmwareVersion.compareVersions(lhs.getVersion(), rhs.getVersion());
                    }
                });

        return list;
    }
}

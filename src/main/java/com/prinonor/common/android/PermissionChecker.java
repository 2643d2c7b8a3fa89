package com.prinonor.common.android;

import android.content.Context;

public class PermissionChecker {

    /**
     * True when at least one of the permissions is granted.
     */
    public static boolean hasAny(Context context, String... permissions) {
        for (String permission : permissions) {
            if (AppEnv.hasPermission(context, permission)) {
                return true;
            }
        }
        return false;
    }
}

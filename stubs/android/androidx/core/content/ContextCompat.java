/*
 * Stand-in for androidx.core.content.ContextCompat (androidx.core is not served here): asks the
 * framework directly, which is what the real one does on the API levels the app supports.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    protected ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}

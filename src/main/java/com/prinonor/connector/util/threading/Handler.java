/*
 * Deprecated shim that keeps this package's Handler usable by forwarding each constructor
 * unchanged to com.prinonor.common.threading.Handler; main builds one bound to the Android main
 * looper.
 */
package com.prinonor.connector.util.threading;

import android.os.Looper;

@Deprecated
public class Handler extends com.prinonor.common.threading.Handler {

    @Deprecated public Handler(String threadName) { super(threadName); }
    @Deprecated public Handler(android.os.Handler.Callback callback, String threadName) { super(callback, threadName); }
    @Deprecated public Handler(Looper looper, android.os.Handler.Callback callback, String threadName) { super(looper, callback, threadName); }
    @Deprecated public Handler(Looper looper, String threadName) { super(looper, threadName); }

    @Deprecated
    public static Handler main(String threadName)
    {
        return new Handler(Looper.getMainLooper(), threadName);
    }
}

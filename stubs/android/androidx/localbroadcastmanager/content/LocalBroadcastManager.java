/*
 * Stand-in for androidx.localbroadcastmanager.content.LocalBroadcastManager (not served here):
 * broadcasts within the process. sendBroadcast matches the intent against each registered
 * IntentFilter and delivers it to the matching receivers on the main looper.
 */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

public final class LocalBroadcastManager {

    private static final String TAG = "LocalBroadcastManager";

    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mHandler;
    private final ArrayList<Registration> mRegistrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean unregistered;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    /**
     * One instance per application, as in a real process.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LocalBroadcastManager.class) {
            Context appContext = context.getApplicationContext();
            // Unlike the library's getInstance, which builds its instance once and keeps it, this
            // stub builds a new one whenever the application context differs from the one it
            // holds. Receivers registered on the old instance then get no broadcasts sent through
            // the new one.
            if (sInstance == null || sInstance.mAppContext != appContext) {
                sInstance = new LocalBroadcastManager(appContext);
            }
            return sInstance;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        mAppContext = appContext;
        mHandler = new Handler(appContext.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mRegistrations) {
            mRegistrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mRegistrations) {
            for (Iterator<Registration> it = mRegistrations.iterator(); it.hasNext(); ) {
                Registration registration = it.next();
                if (registration.receiver == receiver) {
                    registration.unregistered = true;
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns true if any receiver matched. Delivery happens later, on the main looper, to the
     * receivers that are still registered then.
     */
    public boolean sendBroadcast(final Intent intent) {
        final String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        final ArrayList<Registration> matches = new ArrayList<>();
        synchronized (mRegistrations) {
            for (Registration registration : mRegistrations) {
                if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), TAG) >= 0) {
                    matches.add(registration);
                }
            }
        }
        if (matches.isEmpty()) {
            return false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : matches) {
                    if (!registration.unregistered) {
                        registration.receiver.onReceive(mAppContext, intent);
                    }
                }
            }
        });
        return true;
    }
}

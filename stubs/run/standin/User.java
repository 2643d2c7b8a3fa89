/*
 * The user of the stand-in phone, for the start command and the tests: taps what a person taps
 * and follows the screens that the app opens, as Android would open them. It is not part of the app.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetec.utility.R;

import org.robolectric.Robolectric;

public final class User {

    private User() {
    }

    /** Taps a view and lets the app answer. */
    public static void tap(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        PowerMeter.idle();
    }

    /** Opens the screen that the activity started last; null when it started none. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        final Activity next = Robolectric.buildActivity(cls, intent).setup().get();
        PowerMeter.idleFor(2000);
        return next;
    }

    /**
     * On the discovery screen: selects the rows that show the given meter names, taps Connect and
     * follows to the device details screen.
     */
    public static Activity connect(Activity discovery, String... names) throws ClassNotFoundException {
        select(discovery, names);
        tap(discovery, R.id.discovery_connect_btn);
        return follow(discovery);
    }

    /** On the discovery screen: selects the rows that show the given meter names. */
    public static void select(Activity discovery, String... names) {
        final ListView list = discovery.findViewById(R.id.df_discovered);
        for (String name : names) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Start.screen(list.getChildAt(i)).contains(name + "\n")) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                }
            }
        }
        PowerMeter.idle();
    }
}

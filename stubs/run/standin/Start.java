/*
 * The program's start under Robolectric (the README's start command): Android resolves the
 * manifest's launcher intent and opens that activity, whose fragments bind MainService; the stand-in
 * phone gives Bluetooth LE and the permissions, the stand-in firmware server the downloads. It
 * prints what the screen shows, then ends.
 */
package standin;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Opens the activity that the launcher intent resolves to, as the home screen does. */
    public static Activity launch() throws ClassNotFoundException {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        assertNotNull("no launcher activity in the manifest", info);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        final Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        PowerMeter.idleFor(1000);
        return activity;
    }

    /** The texts that the activity's window shows, one line each, indented by depth. */
    public static String screen(Activity activity) {
        final StringBuilder out = new StringBuilder();
        return "[" + activity.getTitle() + "]\n" + screen(activity.getWindow().getDecorView());
    }

    /** The texts that a view and the views in it show. */
    public static String screen(View view) {
        final StringBuilder out = new StringBuilder();
        collect(view, 0, out);
        return out.toString();
    }

    private static void collect(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ".repeat(depth)).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Phone.start(true);
        FirmwareServer.start(FirmwareServer.FOLDER);
        PowerMeter.start(Integer.getInteger("meters", 1));
        Activity activity = launch();
        System.out.println(screen(activity));
        if (Boolean.getBoolean("connect")) {
            final String[] names = new String[PowerMeter.all().size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = PowerMeter.all().get(i).name;
            }
            activity = User.connect(activity, names);
            // The first readings and the firmware version take a few seconds to arrive.
            PowerMeter.idleFor(6000);
            System.out.println(screen(activity));
        }
    }
}

/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity (appcompat is not served here). The app
 * uses framework fragments, so this is a plain android.app.Activity whose support action bar
 * wraps the framework action bar that the manifest's theme gives.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    private ActionBar mSupportActionBar;

    /**
     * Null when the theme gives no action bar, like the real one.
     */
    public ActionBar getSupportActionBar() {
        if (mSupportActionBar == null && getActionBar() != null) {
            mSupportActionBar = new ActionBar(getActionBar());
        }
        return mSupportActionBar;
    }
}

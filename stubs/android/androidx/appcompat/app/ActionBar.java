/*
 * Stand-in for androidx.appcompat.app.ActionBar (appcompat is not served here): passes the calls
 * that the app makes on to the framework action bar.
 */
package androidx.appcompat.app;

public class ActionBar {

    private final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}

/*
 * Hosts the tools screen: shows the tools_activity layout with an up arrow in the action bar, and
 * its static launch method starts it from any given activity.
 */
package com.drabetec.utility.ui.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drabetec.utility.R;

public class ToolsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public static void launch(Activity context) {
        Intent intent = new Intent(context, ToolsActivity.class);
        context.startActivity(intent);
    }
}

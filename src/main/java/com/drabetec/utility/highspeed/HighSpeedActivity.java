/*
 * Shows the high speed screen by inflating its layout and, on first creation only, adding a
 * HighSpeedFragment to the container view.
 */
package com.drabetec.utility.highspeed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drabetec.utility.R;

public class HighSpeedActivity extends Activity
{
    public static final String STAGES_HIGH_SPEED = "STAGES_HIGH_SPEED";

    /**
     * Called on activity creation
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_high_speed);

        Intent intent = getIntent();
        intent.getBooleanExtra(STAGES_HIGH_SPEED, false);

        // After a configuration change the fragment manager restores the existing fragment, so
        // adding one again here would stack a duplicate.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                .add(R.id.container, new HighSpeedFragment()).commit();
    }
}

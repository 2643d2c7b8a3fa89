/*
 * Hosts the pair tools screen. On first creation it copies the left and right devices from the
 * launching intent into a fresh arguments bundle under the same keys, then shows a
 * PairToolsFragment that fills the activity's content area.
 */
package com.drabetec.pairtool;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class PairToolsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Only built when there is no saved state, because on recreation the fragment manager
        // restores the existing fragment and adding another would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            PairDevice leftDevice = getIntent().getParcelableExtra("LEFT_DEVICE");
            PairDevice rightDevice = getIntent().getParcelableExtra("RIGHT_DEVICE");
            args.putParcelable("LEFT_DEVICE", leftDevice);
            args.putParcelable("RIGHT_DEVICE", rightDevice);

            // Create the pair tools fragment
            PairToolsFragment fragment = new PairToolsFragment();
            fragment.setArguments(args);

            getFragmentManager().beginTransaction().replace(
                    android.R.id.content, fragment).commit();
        }
    }
}

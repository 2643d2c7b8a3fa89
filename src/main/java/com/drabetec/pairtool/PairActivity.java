package com.drabetec.pairtool;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the pair screen for the two connected sensors. PairFragment finds both sensors through
 * the main service itself, so no extras are passed on.
 */
public class PairActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            // Create the pair fragment
            PairFragment fragment = new PairFragment();

            getFragmentManager().beginTransaction().replace(
                    android.R.id.content, fragment).commit();
        }
    }
}

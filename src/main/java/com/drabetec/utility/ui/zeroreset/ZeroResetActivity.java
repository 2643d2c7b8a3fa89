/*
 * Sets the zero-reset layout as this screen's content and turns on the action bar's up navigation.
 */
package com.drabetec.utility.ui.zeroreset;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.drabetec.utility.R;

public class ZeroResetActivity extends AppCompatActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.zero_reset_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}

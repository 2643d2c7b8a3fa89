/*
 * Acts as a pass-through entry point that always finishes itself at once. When it is the root of
 * its task, it starts DeviceDetailsActivity and then StagesDfuActivity in one call, so the DFU
 * screen opens on top with device details beneath it. The DFU screen receives all incoming extras
 * plus the device name and address.
 */
package com.drabetec.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drabetec.utility.ui.devicedetails.DeviceDetailsActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        if( isTaskRoot() )
        {
            Intent deviceDetailsIntent   = new Intent( this, DeviceDetailsActivity.class );
            deviceDetailsIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

            Intent dfuIntent = new Intent( this, StagesDfuActivity.class );
            Bundle extras    = getIntent().getExtras();
            dfuIntent.putExtras( extras );
            // The DFU screen reads the device under its own keys.
            dfuIntent.putExtra( "device_name", extras.getString( DfuBaseService.EXTRA_DEVICE_NAME ) );
            dfuIntent.putExtra( "device_address", extras.getString( DfuBaseService.EXTRA_DEVICE_ADDRESS ) );

            startActivities( new Intent[] { deviceDetailsIntent, dfuIntent } );
        }

        finish();
    }
}

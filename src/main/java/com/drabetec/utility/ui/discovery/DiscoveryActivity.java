/*
 * Hosts the discovery screen and makes sure its runtime permissions are granted. onCreate inflates
 * the main layout, enables five feature flags by identifier through Features, then checks the
 * fixed permission list. If any permission is missing, it either shows PermissionDialogFragment,
 * whose positive button calls back into onPermissionDialogPositiveClick and requests the
 * permissions again, or requests them right away. Both request paths use the same request code,
 * and onRequestPermissionsResult matches on that code.
 */
package com.drabetec.utility.ui.discovery;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prinonor.connector.util.Features;
import com.drabetec.utility.R;

public class DiscoveryActivity extends Activity
        implements PermissionDialogFragment.PermissionDailogListener {

    /**
     * Request code shared by requestPermissions and onRequestPermissionsResult; the switch there
     * only reacts to this value.
     */
    private final static int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0x01;

    /**
     * Asks for all six permissions in one system request. The array repeats the permissions field,
     * so the two must be changed together, or checkPermissions would test a different set from the
     * one requested.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.FOREGROUND_SERVICE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.INTERNET},
                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
    }

    private static final String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.INTERNET
    };

    /**
     * Returns false at the first permission not granted, and true only when every entry is
     * granted; an empty array would return true.
     */
    private boolean checkPermissions() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this,
                    permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called by PermissionDialogFragment when the user confirms the explanation dialog.
     */
    @Override
    public void onPermissionDialogPositiveClick(DialogFragment dialog) {
        requestPermissions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before anything else on screen can be used.
        setContentView(R.layout.main_activity);

        //Feature flags
        Features.enable("46626f53-a3cd-4461-91a7-259dca95c703");
        Features.enable("8c4b2144-2171-4d1b-b0a4-1b4097734452");
        Features.enable("17c59a10-8242-439e-a30f-833619b030c1");
        Features.enable("261116d1-2edb-42a4-94aa-dfcf0326bf62");
        Features.enable("c61f1b2f-64da-4e14-ae26-60bfa0bbb45a");

        // The rationale check looks at fine location only. The dialog therefore appears only when
        // the system reports a rationale for that permission, even when another permission in the
        // list is the missing one.
        if (!checkPermissions()) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user; its positive button
                // requests the permissions again.
                new PermissionDialogFragment().show(getFragmentManager(), "Permission Dialog");
            } else {
                requestPermissions();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // grantResults[0] matches the first requested permission, fine location; an empty
            // array means the request was cancelled.
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu show.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
}

/*
 * Hosts the firmware upgrade screen and guards leaving it while an upgrade runs. Both the action
 * bar's up arrow and the back button first check the FirmwareUpgrade capability of the connection
 * being upgraded, and if it reports an upgrade in progress they ask the user in a dialog before
 * leaving. launch writes the "version" hash and, optionally, the serialized connection params into
 * the intent extras, which the hosted fragment and isFirmwareUpgradeInProgress read back under the
 * same keys.
 */
package com.drabetec.utility.ui.firmware;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.FirmwareUpgrade;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.drabetec.utility.R;
import com.drabetec.utility.ui.ServiceFragment;

public class FirmwareActivity extends AppCompatActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmware_activity);
        // Shows the up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // During an upgrade, navigating up is deferred to the dialog's confirm button;
            // returning true in both branches consumes the event so the default handling does not
            // also navigate.
            if(isFirmwareUpgradeInProgress()){
            	confirmFirmwareExit(new Runnable() {
					@Override
					public void run() {
						NavUtils.navigateUpFromSameTask(FirmwareActivity.this);
					}
				});
            }else{
            	NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Keys must match the getStringExtra calls here and in the fragment, or the fragment falls
	 * back to the default connection and a null hash.
	 */
	public static void launch(Activity activity, String hash, ConnectionParams connectionParams) {
		Intent intent = new Intent(activity, FirmwareActivity.class);
		intent.putExtra("version", hash);
		intent.putExtra("connectionParams", connectionParams.serialize());
		activity.startActivity(intent);
	}
	
	/**
	 * With no "connectionParams" extra, both the exit check and the fragment use the default
	 * sensor connection.
	 */
	public static void launch(Activity activity, String hash) {
		Intent intent = new Intent(activity, FirmwareActivity.class);
		intent.putExtra("version", hash);
		activity.startActivity(intent);
	}

	/**
	 * Looks at the connection that the fragment upgrades: the one of the launch params, else the
	 * default one. Returns false when it currently has no FirmwareUpgrade capability.
	 */
	private boolean isFirmwareUpgradeInProgress() {
		ServiceFragment fragment = (ServiceFragment) getFragmentManager().findFragmentById(R.id.fa_fragment);
		String connectionParams = getIntent().getStringExtra("connectionParams");
		// Must pick the connection exactly as the fragment does, or the exit check would look at a
		// different device than the one being flashed.
		SensorConnection connection = connectionParams != null ? fragment.getSensorConnection(ConnectionParams.deserialize(connectionParams)) : fragment.getSensorConnection();
		FirmwareUpgrade currentCapability = (FirmwareUpgrade) connection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
		return currentCapability != null ? currentCapability.isFirmwareUpgradeInProgress() : false;
	}
	
	@Override
	public void onBackPressed() {
		// Unlike the up arrow, a confirmed back press calls finish() instead of navigating to the
		// parent activity.
		if(isFirmwareUpgradeInProgress()){
			confirmFirmwareExit(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * runIfConfirmed runs only from the positive button, after the dialog is dismissed; the
	 * negative button or cancelling the dialog just closes it and leaves the screen open.
	 */
	private void confirmFirmwareExit(final Runnable runIfConfirmed) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_confirm_firmware_exit_title));
		builder.setMessage(getResources().getString(R.string.dialog_confirm_firmware_exit_desc));
		builder.setPositiveButton(getResources().getString(R.string.dialog_confirm_firmware_exit_confirm), new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				runIfConfirmed.run();
			}
		});
		builder.setCancelable(true);
		builder.setNegativeButton(getResources().getString(R.string.dialog_confirm_firmware_exit_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}

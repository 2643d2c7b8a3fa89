/*
 * Starts a firmware upgrade once the main service is connected and forwards the upgrade
 * capability's progress and failure callbacks into a FirmwareFragmentView. The connection comes
 * from the activity intent's "connectionParams" extra when present, else the default one, and the
 * firmware hash from "version". onCreate builds the listener, which must exist before
 * onMainServiceConnected registers it; onMainServiceDisconnected and onDestroy unregister it, and
 * onDestroy also cancels the upgrade if the connection still has a FirmwareUpgrade capability.
 */
package com.drabetec.utility.ui.firmware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NavUtils;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.FirmwareUpgrade;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.drabetec.utility.ui.ServiceFragment;

public class FirmwareFragment extends ServiceFragment {

	private static final Logger L = new Logger("Firmware");

	private FirmwareUpgrade.Listener listener;

	private FirmwareFragmentView mView;

	private SensorConnection sensorConnection;

	private FirmwareUpgrade firmwareUpgrade;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		L.i("onCreateView");
		// The close buttons on the success and failure panels navigate straight up to the parent
		// activity, so this path never shows the activity's exit confirmation.
		mView = new FirmwareFragmentView(inflater) {

			@Override
			protected void onCloseClicked() {
				NavUtils.navigateUpFromSameTask(getActivity());
			}
		};
		return mView.getView();
	}

	@Override
	protected void onMainServiceConnected() {
		L.i("onMainServiceConnected");
		String hash = getActivity().getIntent().getStringExtra("version");
		String connectionParams = getActivity().getIntent().getStringExtra("connectionParams");
		if(connectionParams != null){
			this.sensorConnection = getSensorConnection(ConnectionParams.deserialize(connectionParams));
		}else{
			this.sensorConnection = getSensorConnection();
		}
		// register with the capability of the connection that the upgrade runs on
		this.firmwareUpgrade = (FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
		// Without a capability no listener is attached, so this screen receives no progress
		// callbacks, yet upgradeFirmware is still called below.
		if(this.firmwareUpgrade != null){
			this.firmwareUpgrade.addListener(listener);
		}
		// start firmware upgrade
		super.upgradeFirmware(sensorConnection, hash);
	}

	@Override
	protected void onMainServiceDisconnected() {
		// The field is not cleared; a later reconnect looks the capability up again and registers
		// anew.
		if(this.firmwareUpgrade != null){
			this.firmwareUpgrade.removeListener(listener);
		}
	}

	@Override
	protected void onFirmwareUpdateRequired(SensorConnection connection) {
		L.i("onFirmwareUpdateRequired", connection);
	}

	@Override
	protected void onSensorConnectionStateChanged(SensorConnection connection) {
		L.i("onSensorConnectionStateChanged", connection, connection.getConnectionState());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Callbacks write into mView and call getActivity(), so they rely on the view having been
		// created and the fragment still being attached.
		this.listener = new FirmwareUpgrade.Listener() {
			
			@Override
			public void onFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult errorCode) {
				// The view maps errorCode to a localized message and empties both bars.
				mView.setComplete(false, errorCode, getActivity().getResources());
			}
			
			@Override
			public void onFirmwareFlashProgressChanged(int progress, boolean complete) {
				// Example: progress 42, complete false gives bar 42 and text "42%"; when complete,
				// setComplete then switches to the success panel and overwrites the texts with
				// resource strings.
				mView.setFlashProgress(progress, complete ? "Complete" : progress + "%");
				if(complete) {
					mView.setComplete(complete, null, getActivity().getResources());
				}
			}
			
			@Override
			public void onFirmwareDownloadProgressChanged(int progress, boolean complete) {
				mView.setDownloadProgress(progress, complete ? "Download Finished" : progress + "%");
			}
		};
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listener is removed before the cancel below, so callbacks arriving after this point
		// no longer reach mView.
		if(firmwareUpgrade != null){
			firmwareUpgrade.removeListener(listener);
		}
		if(sensorConnection != null){
			// The capability is looked up again instead of using firmwareUpgrade, so the cancel
			// goes to whatever capability the connection currently has.
			FirmwareUpgrade cap = (FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
			if(cap != null){
				super.cancelFirmwareUpgrade(cap);
			}
		}
	}

	@Override
	protected void onGetDeviceInfoResponse(long serialNumber, long antId) {
		// Only the serial number is kept; antId is ignored.
		mView.setSerialNumber(serialNumber);
	}
}

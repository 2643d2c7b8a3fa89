/*
 * Builds and updates the firmware screen: download and flash progress bars with texts, a busy
 * spinner, and success and failure panels whose close buttons call the subclass's onCloseClicked.
 * It is driven either step by step through setDownloadProgress, setFlashProgress and setComplete
 * from upgrade callbacks, or in one pass by refreshView, which reads the whole state from the
 * connection's FirmwareUpgrade capability. Both paths end in the same panel states: success shows
 * full bars with completion texts, failure shows the mapped error message with emptied bars. A
 * flash progress of Integer.MAX_VALUE makes the flash bar indeterminate.
 */
package com.drabetec.utility.ui.firmware;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.FirmwareUpgrade;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.drabetec.utility.R;

public abstract class FirmwareFragmentView {

	private final View mView;
	/**
	 * Stays -1 until setSerialNumber supplies a value.
	 */
	private long serialNumber = -1;
	ProgressBar working;
	View fail_layout;
	TextView fail_text;
	View success_layout;
	
	public FirmwareFragmentView(LayoutInflater inflater) {
		this.mView = inflater.inflate(R.layout.firmware_fragment, null);
		
		Resources resources = inflater.getContext().getResources();
		// Works before the fields below are assigned because both setters look up their own views
		// with findViewById on every call.
		setDownloadProgress(0, resources.getString(R.string.str_firmware_download_waiting));
		setFlashProgress(0, resources.getString(R.string.ff_flash_waiting_text));
		
		working = (ProgressBar) mView.findViewById(R.id.ff_working);
		fail_layout = mView.findViewById(R.id.ff_fail_layout);
		fail_text = (TextView) mView.findViewById(R.id.ff_fail_text);
		success_layout = mView.findViewById(R.id.ff_success_layout);
		// Starting state: spinner visible, both result panels hidden until setComplete or
		// refreshView reports a result.
		fail_layout.setVisibility(View.GONE);
		success_layout.setVisibility(View.GONE);
		working.setVisibility(View.VISIBLE);
		
		mView.findViewById(R.id.ff_success_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseClicked();
			}
		});
		
		mView.findViewById(R.id.ff_fail_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseClicked();
			}
		});
	}

	public View getView() {
		return mView;
	}

	protected abstract void onCloseClicked();

	public void setSerialNumber(long serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void refreshView(SensorConnection connection, Resources resources) {
		
		FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade) connection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
		boolean firmwareUpgradeInProgress = false;
		int downProgress = 0, flashProgress = 0;
		FirmwareUpgrade.FirmwareUpgradeResult lastUpgradeResult = null;
		// Without a capability the defaults give a hidden spinner, download bar at 0 with "0%",
		// and hidden panels.
		if(firmwareUpgrade != null){
			firmwareUpgradeInProgress = firmwareUpgrade.isFirmwareUpgradeInProgress();
			downProgress = firmwareUpgrade.getFirmwareDownloadProgess();
			flashProgress = firmwareUpgrade.getFirmwareFlashProgess();
			lastUpgradeResult = firmwareUpgrade.getLastFirmwareUpgradeResult();
		}
		
		working.setVisibility(firmwareUpgradeInProgress ? View.VISIBLE : View.INVISIBLE);
		// Values outside 0..100, such as -1, leave the download bar as it was.
		if(downProgress >= 0 && downProgress <= 100){
			setDownloadProgress(downProgress, downProgress + "%");	
		}
		// A valid flash value above 0, or a download at 100, marks the download as finished. Without
		// a capability both default to 0, so this does not run.
		if(flashProgress >= 0 && flashProgress <= 100 && (flashProgress > 0 || downProgress == 100)){
			// Example: download 100 and flash 0 show download complete and an indeterminate flash
			// bar; flash 37 instead shows 37 and "37%".
			setDownloadProgress(100, resources.getString(R.string.ff_download_complete_text));
			// no flash progress yet: device is entering firmware mode
			if(flashProgress == 0){
				setFlashProgress(Integer.MAX_VALUE, resources.getString(R.string.ff_enter_firmware_mode_text));
			}else{
				setFlashProgress(flashProgress, flashProgress + "%");
			}
		}
		
		// A stored result overrides the bar values set above: success fills both bars, failure
		// empties them and shows the error text; without a result both panels are hidden.
		if(lastUpgradeResult != null){
			if(lastUpgradeResult.success()){
				fail_layout.setVisibility(View.GONE);
				success_layout.setVisibility(View.VISIBLE);
				setDownloadProgress(100, resources.getString(R.string.ff_download_complete_text));
				setFlashProgress(100, resources.getString(R.string.ff_flash_complete_text));
			}else{
				fail_layout.setVisibility(View.VISIBLE);
				success_layout.setVisibility(View.GONE);
				fail_text.setText(toString(lastUpgradeResult, resources));
				setDownloadProgress(0, "");
				setFlashProgress(0, "");
			}
		}else{
			fail_layout.setVisibility(View.GONE);
			success_layout.setVisibility(View.GONE);
		}
	}


	/**
	 * Each listed result gets its own string; any constant not listed here falls to the default
	 * and shows the unknown-error text.
	 */
	private String toString(FirmwareUpgrade.FirmwareUpgradeResult errorCode, Resources r) {
		switch(errorCode){
		
		case DEVICE_CONNECTION_ERROR:
			return r.getString(R.string.ff_error_device_connection_error);
		case DEVICE_ERROR:
			return r.getString(R.string.ff_error_device_error);
		case UPGRADE_ALREADY_IN_PROGRESS:
			return r.getString(R.string.ff_error_upgrade_already_in_progress);
		case DOWNLOAD_CONNECTION_ERROR:
			return r.getString(R.string.ff_error_download_connection_error);
		case DOWNLOAD_SERVER_ERROR:
			return r.getString(R.string.ff_error_download_server_error);
		case FIRMWARE_MISSING_ERROR:
			return r.getString(R.string.ff_error_firmware_missing_error);
		case FIRMWARE_PARSE_ERROR:
			return r.getString(R.string.ff_error_firmware_parse_error);
		case FIRMWARE_UPGRADE_NOT_SUPPORTED:
			return r.getString(R.string.ff_error_firmware_upgrade_not_supported);
		case INVALID_TARGET_LOCATION_AB:
			return r.getString(R.string.ff_error_invalid_target_location_ab);
		case SUCCESS:
			return r.getString(R.string.ff_error_success);
		case UNRECOGNIZED_DEVICE:
			return r.getString(R.string.ff_error_unrecognized_device);
		case USER_CANCELLED:
			return r.getString(R.string.ff_error_user_cancelled);
		case DEVICE_NO_DFU_MODE:
			return r.getString(R.string.ff_error_no_dfu_mode);
		case DEVICE_TIMEOUT:
			return r.getString(R.string.ff_error_device_timeout);
		case ENCRYPTED_NOT_SUPPORTED:
			return r.getString(R.string.ff_error_encrypted_not_supported);
		case NOT_READY:
			return r.getString(R.string.ff_error_not_ready);
			default:
				return r.getString(R.string.ff_error_unknown);
		}
	}

	/**
	 * The spinner is hidden in both cases; errorCode is only read on failure, so the fragment
	 * passes null on success.
	 */
	public void setComplete(boolean success, FirmwareUpgrade.FirmwareUpgradeResult errorCode, Resources resources) {
		working.setVisibility(View.INVISIBLE);
		if(success){
			fail_layout.setVisibility(View.GONE);
			success_layout.setVisibility(View.VISIBLE);
			setDownloadProgress(100, resources.getString(R.string.ff_download_complete_text));
			setFlashProgress(100, resources.getString(R.string.ff_flash_complete_text));	
		}else{
			fail_layout.setVisibility(View.VISIBLE);
			success_layout.setVisibility(View.GONE);
			fail_text.setText(toString(errorCode, resources));
			setDownloadProgress(0, "");
			setFlashProgress(0, "");
		}
	}

	/**
	 * The views are found on each call rather than cached, which lets the constructor call this
	 * before its fields are assigned.
	 */
	public void setDownloadProgress(int progress, String text) {
		ProgressBar downloadProgressBar = (ProgressBar) mView.findViewById(R.id.ff_download_progress_bar);
		TextView downloadProgressText = (TextView) mView.findViewById(R.id.ff_download_progress_text);
		downloadProgressBar.setProgress(progress);
		downloadProgressText.setText(text);
	}

	public void setFlashProgress(int progress, String text) {
		ProgressBar flashProgressBar = (ProgressBar) mView.findViewById(R.id.ff_flash_progress_bar);
		TextView flashProgressText = (TextView) mView.findViewById(R.id.ff_flash_progress_text);
		// Integer.MAX_VALUE shows an indeterminate bar
		if(progress == Integer.MAX_VALUE){
			flashProgressBar.setIndeterminate(true);
		}else{
			// Needed because an earlier MAX_VALUE call leaves the bar indeterminate until it is
			// switched off here.
			flashProgressBar.setIndeterminate(false);
			flashProgressBar.setProgress(progress);	
		}
		flashProgressText.setText(text);
	}
}

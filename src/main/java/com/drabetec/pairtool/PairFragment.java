/*
 * Shows a left and a right pedal device side by side and runs pairing, verification of that
 * pairing, zero calibration and firmware updates for them. onCreateView binds to the main service.
 * When the service connects, a Timer wraps each sensor connection in a PairDevice, and that
 * device's listener callbacks feed setPairDevice, updateWidget, the battery and firmware helpers
 * and the two response maps. Once both sides are known, either the link or the verify button is
 * offered. A click sets connectionState, clears the response maps and sends requests to both
 * devices, and checkDoneSettingDevice waits for two entries in each map before it shows a result
 * dialog. Several methods synchronize on the fragment, and view changes are posted with
 * runOnUiThread.
 */
package com.drabetec.pairtool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Battery;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.FirmwareUpgrade;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.drabetec.utility.R;
import com.drabetec.utility.service.MainServiceConnection;
import com.drabetec.utility.ui.firmware.FirmwareActivity;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import stages.BikePowerTypes;
import stages.DeviceCapabilities;

public class PairFragment extends Fragment {

    private static final Logger L = new Logger(PairFragment.class.getSimpleName());
    /**
     * Marks the operation in progress. Capability responses are only recorded in PAIR or VERIFY,
     * setConnectionDialog picks its message by PAIR or VERIFY, and checkDoneSettingDevice returns
     * the state to IDLE.
     */
    private enum ConnectionState {
        IDLE("idle"), PAIR("pair"), VERIFY("verify"), UNPAIR("unpair"), UPDATE("update");
        private final String state;
        ConnectionState(String state) { this.state = state; }
    }
    /**
     * Set in onCreateView. The posting helpers below use this reference, so they depend on
     * onCreateView having run; some of them return early when it is null.
     */
    private Activity activity = null;
    private ProgressBar progressBar;
    /**
     * Filled by setPairDevice according to each device's reported orientation. Link, verify, zero
     * reset and the tools launch dereference both devices.
     */
    private PairDevice leftDevice, rightDevice;
    private MainServiceConnection mainServiceConnection;

    private ConstraintLayout leftWidget, rightWidget;
    private ProgressBar leftZeroResetProgress, rightZeroResetProgress;
    private ImageView leftBattery, rightBattery;
    private TextView leftFirmwareVersion, rightFirmwareVersion;
    private ImageButton linkButton, verifyButton, zeroResetButton, toolsButton, firmwareButton;
    private Button leftUpdateButton, rightUpdateButton;

    private final Orientation RIGHT = Orientation.RIGHT;
    private final Orientation LEFT = Orientation.LEFT;

    /**
     * Each response map holds at most one entry per device, so a size of 2 means both devices have
     * answered that request. Both maps are replaced with new empty maps at the start of each link
     * or verify.
     */
    private HashMap<PairDevice, Boolean> confirmedSetDevCapsMap, confirmedSetPairedAntIdMap;
    /**
     * Only devices that have been through setPairDevice have a widget here, and updateWidget and
     * the battery callback skip any device without one.
     */
    private HashMap<PairDevice, ConstraintLayout> pairDeviceWidgetMap;
    /**
     * Caches the last battery level per device, so a level that arrives before setPairDevice can
     * still be drawn once the device is placed.
     */
    private HashMap<PairDevice, Battery.BatteryLevel> pairDeviceBatteryMap;

    private ConnectionState connectionState;
    private final ConnectionState IDLE = ConnectionState.IDLE;
    private final ConnectionState PAIR = ConnectionState.PAIR;
    private final ConnectionState VERIFY = ConnectionState.VERIFY;
    private final ConnectionState UNPAIR = ConnectionState.UNPAIR;
    private final ConnectionState UPDATE = ConnectionState.UPDATE;

    /**
     * Four answers are expected per link or verify, two connection responses and two capability
     * responses, so 4 × 25 brings the bar from 0 to 100.
     */
    private final int PROGRESS_INCREMENT = 25;
    /**
     * Counts onToolsInfoReady callbacks. The tools button is enabled when the count reaches
     * exactly 2, and the count is only reset when the view is made again.
     */
    private int toolsReadyCount = 0;
    private int calibrationReadyCount = 0;
    private boolean calibrationSuccess = true;
    /**
     * Runs the staggered device set-up. It is cancelled before a replacement is made and again in
     * release.
     */
    private Timer setupTimer;
    /**
     * Holds the most recently created listener. It is written on the Timer thread and read in
     * onResume on the main thread, hence volatile. Each configured device gets its own listener
     * instance, but onResume gives this latest one to both devices.
     */
    private volatile PairDevice.PairDeviceListener pairDeviceListener;

    public PairFragment() {}

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured once per view. The UI-posting helpers use this reference rather than calling
        // getActivity each time.
        activity = getActivity();
        View view = inflater.inflate(R.layout.pair_fragment, container, false);

        leftWidget = view.findViewById(R.id.left_widget);
        leftBattery = leftWidget.findViewById(R.id.battery);
        leftZeroResetProgress = leftWidget.findViewById(R.id.progress_bar);
        leftFirmwareVersion = leftWidget.findViewById(R.id.firmware_version);

        rightWidget = view.findViewById(R.id.right_widget);
        rightBattery = rightWidget.findViewById(R.id.battery);
        rightZeroResetProgress = rightWidget.findViewById(R.id.progress_bar);
        rightFirmwareVersion = rightWidget.findViewById(R.id.firmware_version);

        progressBar = view.findViewById(R.id.pair_tool_progress_bar);

        connectionState = IDLE;

        linkButton = view.findViewById(R.id.pair_tool_link_button);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLinkClicked();
            }
        });
        // Every action button starts disabled. setPairDevice and onToolsInfoReady enable them once
        // the devices report in.
        disableButton(linkButton);

        verifyButton = view.findViewById(R.id.pair_tool_verify_button);
        verifyButton.setVisibility(View.GONE);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVerifyClicked();
            }
        });
        disableButton(verifyButton);

        leftUpdateButton = view.findViewById(R.id.update_left);
        leftUpdateButton.setEnabled(false);
        leftUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftDevice != null) {
                    // While the state is UPDATE, capability responses are ignored until link or
                    // verify sets the state again.
                    connectionState = UPDATE;
                    requestFirmwareUpgrade(leftDevice);
                }
            }
        });

        rightUpdateButton = view.findViewById(R.id.update_right);
        rightUpdateButton.setEnabled(false);
        rightUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightDevice != null) {
                    connectionState = UPDATE;
                    requestFirmwareUpgrade(rightDevice);
                }
            }
        });

        toolsButton = view.findViewById(R.id.pair_tool_tools_button);
        toolsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToolsClicked();
            }
        });
        disableButton(toolsButton);

        zeroResetButton = view.findViewById(R.id.pair_tool_zero_offset_button);
        zeroResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onZeroResetClicked();
            }
        });
        disableButton(zeroResetButton);

        pairDeviceWidgetMap = new HashMap<>();
        pairDeviceBatteryMap = new HashMap<>();
        confirmedSetDevCapsMap = new HashMap<>();
        confirmedSetPairedAntIdMap = new HashMap<>();

        // The counters start over because a new view means the devices will be created and will
        // report again.
        toolsReadyCount = 0;
        calibrationReadyCount = 0;
        calibrationSuccess = true;

        // A view made again for the same fragment lets go of the previous binding and devices.
        if (mainServiceConnection != null) {
            release();
            leftDevice = null;
            rightDevice = null;
        }
        // Binding starts here. The Observer's two callbacks drive device creation and listener
        // teardown.
        mainServiceConnection = new MainServiceConnection(activity, new MainServiceConnection.Observer() {
            @Override
            public void onMainServiceConnected() {
                if (mainServiceConnection != null) {
                    if (setupTimer != null) {
                        // Cancelling discards set-up tasks still queued from an earlier connect,
                        // so those connections are not configured a second time by the old Timer.
                        setupTimer.cancel();
                    }
                    setupTimer = new Timer();
                    // i is the connection's index, so the k-th connection is set up after k × 2000
                    // ms. For two connections, the tasks run at 0 ms and 2000 ms.
                    int i = 0;
                    // Set up each connection two seconds after the previous one
                    for (final SensorConnection connection : mainServiceConnection.getSensorConnections()) {
                        // Each task runs on the Timer's thread, so device callbacks may arrive
                        // off the main thread. That is why every view update below goes through
                        // runOnUiThread.
                        setupTimer.schedule( new TimerTask() {
                            @Override
                            public void run() {
                                L.i("Creating new device for connection " + connection);
                                configureSensorConnection(connection);

                            }
                        }, i*2000);
                        i++;
                    }
                }
            }
            @Override
            public void onMainServiceDisconnected() {
                // Stops further callbacks from the connections and both devices. The devices, the
                // maps and the widgets themselves stay as they are.
                for (SensorConnection connection : mainServiceConnection.getSensorConnections()) {
                    connection.removeAllListeners();
                }
                if (leftDevice != null) {
                    leftDevice.removeListeners();
                }
                if (rightDevice != null) {
                    rightDevice.removeListeners();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Stops device callbacks from touching views while paused. onResume sets the
        // listener again.
        if (leftDevice != null) {
            leftDevice.setPairDeviceListener(null);
        }
        if (rightDevice != null) {
            rightDevice.setPairDeviceListener(null);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing happens if no device has been configured yet. Both devices receive the same
        // listener object, the one created last.
        if (pairDeviceListener != null) {
            if (leftDevice != null) {
                leftDevice.setPairDeviceListener(pairDeviceListener);
            }
            if (rightDevice != null) {
                rightDevice.setPairDeviceListener(pairDeviceListener);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds and stops callbacks before the fragment goes away. The view-recreation path in
        // onCreateView calls the same method.
        release();
        super.onDestroy();
    }

    /**
     * The order is unbind first, then detach the device listeners, then cancel the Timer so no
     * queued task creates a new device afterwards. Each step checks for null, so release can run
     * before any binding or more than once.
     */
    private void release() {
        if (mainServiceConnection != null) {
            mainServiceConnection.unbind();
        }
        if (leftDevice != null) {
            leftDevice.removeListeners();
        }
        if (rightDevice != null) {
            rightDevice.removeListeners();
        }
        if (setupTimer != null) {
            setupTimer.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void configureSensorConnection(SensorConnection connection) {
        // Each connection gets its own PairDevice and listener. The listener is what ties that
        // device's events to this fragment's state.
        PairDevice pairDevice = new PairDevice(connection);
        pairDeviceListener = new PairDevice.PairDeviceListener() {
            @Override
            public void onPairInfoReady(PairDevice pairDevice) {
                // The orientation the device reports decides which side it fills.
                setPairDevice(pairDevice);
            }
            @Override
            public void onToolsInfoReady(PairDevice pairDevice) {
                // Both devices may report on their own threads, so the count is changed under the
                // fragment's lock. A third report only raises the count to 3 and does not enable
                // anything again.
                synchronized (PairFragment.this) {
                    toolsReadyCount ++;
                    if (toolsReadyCount == 2) {
                        enableButton(toolsButton);
                    }
                }
            }
            @Override
            public void onSensorConnectionStateChanged(PairDevice pairDevice) {
                updateWidget(pairDevice);
            }
            @Override
            public void onConnectionResponse(PairDevice pairDevice, Boolean success) {
                // Unlike capabilities responses, these are recorded in any state. The map is keyed
                // by device, so a repeat response from the same device replaces its entry but
                // still adds 25 to the bar. Each device answers on its own thread, so the two
                // answers are recorded one at a time.
                synchronized (PairFragment.this) {
                    confirmedSetPairedAntIdMap.put(pairDevice, success);
                    progressBar.setProgress(progressBar.getProgress() + PROGRESS_INCREMENT);
                    checkDoneSettingDevice();
                }
            }
            @Override
            public void onSetDeviceCapabilitiesResponse(PairDevice pairDevice, Boolean success) {
                // Answers that arrive while the state is IDLE or UPDATE are dropped, so they
                // neither fill a map nor advance the progress bar.
                if ( (connectionState.equals(PAIR) || connectionState.equals(VERIFY)) && confirmedSetDevCapsMap != null && confirmedSetPairedAntIdMap != null) {
                    synchronized (PairFragment.this) {
                        confirmedSetDevCapsMap.put(pairDevice, success);
                        progressBar.setProgress(progressBar.getProgress() + PROGRESS_INCREMENT);
                        checkDoneSettingDevice();
                    }
                }
            }
            @Override
            public void onBatteryLevelReceived(PairDevice pairDevice, Battery.BatteryLevel batteryLevel) {
                checkUpdateBatteryLevel(pairDevice, batteryLevel);
            }
            @Override
            public void onZeroCalibrationResult(PairDevice pairDevice, Boolean success, Integer strainGauge) {
                // Only the success flag is passed on. The offsets shown are read from the device
                // getters when the result is displayed.
                displayCalibrationResult(success);
            }
            @Override
            public void onFirmwareVersionReceived(PairDevice pairDevice, String fwVersion) {
                checkDisplayFirmware(pairDevice);
            }
        };
        pairDevice.setPairDeviceListener(pairDeviceListener);
    }

    /**
     * Places a device on its side, offers link or verify once both sides are present, then fills
     * the widget, any cached battery level and any known firmware version. A device whose
     * orientation is neither LEFT nor RIGHT gets no widget, so updateWidget does nothing for it.
     */
    public synchronized void setPairDevice(PairDevice pairDevice) {
        if (pairDevice.getOrientation().equals(LEFT)) {
            leftDevice = pairDevice;
            pairDeviceWidgetMap.put(leftDevice, leftWidget);
        } else if (pairDevice.getOrientation().equals(RIGHT)) {
            rightDevice = pairDevice;
            pairDeviceWidgetMap.put(rightDevice, rightWidget);
        }
        // This runs again each time either side reports, so the buttons reflect the latest paired
        // IDs and crank types.
        if (leftDevice != null && rightDevice != null) {
            updateConnectionButtons();
        }
        updateWidget(pairDevice);
        checkUpdateBatteryLevel(pairDevice);
        checkDisplayFirmware(pairDevice);
    }

    /**
     * Runs on whatever thread the device calls from. The text changes themselves are posted to the
     * UI thread.
     */
    public synchronized void updateWidget(PairDevice pairDevice) {
        ConstraintLayout widget = pairDeviceWidgetMap.get(pairDevice);
        if (activity != null && widget != null) {
            setAntId(widget, String.valueOf(pairDevice.getAntId()));
            // getConnectionState is passed to Fragment.getString, so its value must be a string
            // resource ID.
            setConnectionStatus(widget, getString(pairDevice.getConnectionState()));
        }
    }

    private void setAntId(final ConstraintLayout widget, final String val) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = widget.findViewById(R.id.ant_id);
                textView.setText(val);
            }
        });
    }
    private void setZeroOffset(final ConstraintLayout widget, final String val) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = widget.findViewById(R.id.zero_offset);
                textView.setText(val);
            }
        });
    }
    private void setConnectionStatus(final ConstraintLayout widget, final String val) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = widget.findViewById(R.id.connection_status);
                textView.setText(val);
            }
        });
    }
    /**
     * Once an update has been flagged, the red text and the visible, enabled button stay. A later
     * call with no update available does not undo them.
     */
    private void setFirmwareVersion(final PairDevice pairDevice, final ConstraintLayout widget, final Button updateButton) {
        if (activity == null) { return; }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = widget.findViewById(R.id.firmware_version);
                textView.setText(pairDevice.getFirmwareVersion());
                if (pairDevice.isUpdateAvailable()) {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.Red));
                    updateButton.setVisibility(View.VISIBLE);
                    updateButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Offers verify when each device already names the other as its partner and both crank types
     * fit their side; otherwise it offers link. Zero reset is enabled only in the verify case.
     */
    private void updateConnectionButtons() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pairedIdsMatchExpected()
                        && crankTypesMatchExpected()) {
                    verifyButton.setVisibility(View.VISIBLE);
                    linkButton.setVisibility(View.GONE);
                    enableButton(verifyButton);
                    enableButton(zeroResetButton);
                } else {
                    linkButton.setVisibility(View.VISIBLE);
                    verifyButton.setVisibility(View.GONE);
                    enableButton(linkButton);
                    disableButton(zeroResetButton);
                }
            }
        });
    }

    /**
     * Used when a device is placed, to show a level that arrived earlier, if there is one.
     */
    public synchronized void checkUpdateBatteryLevel(PairDevice pairDevice) {
        Battery.BatteryLevel batteryLevel = pairDeviceBatteryMap.get(pairDevice);
        if (batteryLevel != null) {
            // Any orientation other than LEFT is drawn on the right battery icon.
            if (pairDevice.getOrientation().equals(Orientation.LEFT)) {
                updateBatteryLevel(leftBattery, batteryLevel);
            } else {
                updateBatteryLevel(rightBattery, batteryLevel);
            }
        }
    }

    /**
     * Always caches the level, but only draws it if the device already has a widget. Otherwise the
     * single-argument overload draws it later from the cache.
     */
    public synchronized void checkUpdateBatteryLevel(PairDevice pairDevice, Battery.BatteryLevel batteryLevel) {
        pairDeviceBatteryMap.put(pairDevice, batteryLevel);
        if (pairDeviceWidgetMap.get(pairDevice) != null) {
            if (pairDevice.getOrientation().equals(Orientation.LEFT)) {
                updateBatteryLevel(leftBattery, batteryLevel);
            } else {
                updateBatteryLevel(rightBattery, batteryLevel);
            }
        }
    }

    private void checkDisplayFirmware(PairDevice pairDevice) {
        String firmwareVersion = pairDevice.getFirmwareVersion();
        Orientation orientation = pairDevice.getOrientation();
        // Nothing is shown until the device reports a version. The firmware callback calls this
        // method again when it does.
        if (firmwareVersion == null || orientation == null) {
            return;
        }
        // The stored device for that side is drawn rather than the argument, so the widget always
        // shows whichever device was placed there.
        if (orientation.equals(LEFT) && leftDevice != null) {
            setFirmwareVersion(leftDevice, leftWidget, leftUpdateButton);
        }
        if (orientation.equals(RIGHT) && rightDevice != null) {
            setFirmwareVersion(rightDevice, rightWidget, rightUpdateButton);
        }
    }

    public void updateBatteryLevel(final ImageView battery, final Battery.BatteryLevel level) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any level other than these three leaves the icon as it was.
                switch (level) {
                    case GOOD:
                        battery.setImageResource(R.drawable.battery_green);
                        break;
                    case LOW:
                        battery.setImageResource(R.drawable.battery_yellow);
                        break;
                    case CRITICAL:
                        battery.setImageResource(R.drawable.battery_red);
                        break;
                }
            }
        });
    }

    /**
     * Posting lets callbacks on device threads change buttons. Full alpha marks an enabled button,
     * and 0.3 marks a disabled one.
     */
    private void enableButton(final ImageButton button) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setEnabled(true);
                button.setAlpha(1f);
            }
        });
    }

    private void disableButton(final ImageButton button) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setEnabled(false);
                button.setAlpha(0.3f);
            }
        });
    }

    private void onLinkClicked() {
        connectionState = PAIR;
        confirmedSetDevCapsMap = new HashMap<>();
        confirmedSetPairedAntIdMap = new HashMap<>();
        // Looked up again from the current view, so the bar reset here is the same one the
        // response callbacks advance.
        progressBar = getView().findViewById(R.id.pair_tool_progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        // Each side is given its own crank type and the other side's ANT ID, so each device names
        // the other as its partner. pairedIdsMatchExpected and crankTypesMatchExpected later check
        // exactly these values.
        DeviceCapabilities leftDeviceCaps = leftDevice.getDeviceCapabilities();
        leftDeviceCaps.setCrankType(BikePowerTypes.CrankType.STAGES_CRANK_TYPE_LEFT_PEDAL);
        DeviceCapabilities rightDeviceCaps = rightDevice.getDeviceCapabilities();
        rightDeviceCaps.setCrankType(BikePowerTypes.CrankType.STAGES_CRANK_TYPE_RIGHT_PEDAL);
        // Both devices must be set here. The link button is only enabled from setPairDevice after
        // both sides are present.
        leftDevice.requestLinkDevice(rightDevice.getAntId(), leftDeviceCaps.getAsInt());
        rightDevice.requestLinkDevice(leftDevice.getAntId(), rightDeviceCaps.getAsInt());
    }

    private void onVerifyClicked() {
        connectionState = VERIFY;
        confirmedSetDevCapsMap = new HashMap<>();
        confirmedSetPairedAntIdMap = new HashMap<>();
        progressBar = getView().findViewById(R.id.pair_tool_progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        // Unlike linking, nothing is changed before these requests. checkDoneSettingDevice applies
        // the same ID and crank checks to the answers.
        leftDevice.requestVerifyDevice();
        rightDevice.requestVerifyDevice();
    }

    private void onToolsClicked() {
        // Both devices are sent as intent extras, which requires PairDevice to be Parcelable or
        // Serializable.
        Intent launch = new Intent(activity, PairToolsActivity.class);
        launch.putExtra("LEFT_DEVICE", leftDevice);
        launch.putExtra("RIGHT_DEVICE", rightDevice);
        startActivity(launch);
    }

    private void onZeroResetClicked() {
        // Each side's old offset is cleared and its spinner shown before calibration.
        // displayCalibrationResult hides both spinners whatever the outcome.
        setZeroOffset(leftWidget, "");
        leftZeroResetProgress.setVisibility(View.VISIBLE);
        leftDevice.startManualZeroCalibration();
        setZeroOffset(rightWidget, "");
        rightZeroResetProgress.setVisibility(View.VISIBLE);
    }

    /**
     * On success, both spinners are replaced with the strain values read at that moment. On
     * failure, the spinners are hidden and a dialog is shown.
     */
    private void displayCalibrationResult(final boolean calibrationSuccess) {
        if (activity == null) { return; }
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            if (calibrationSuccess) {
                leftZeroResetProgress.setVisibility(View.GONE);
                rightZeroResetProgress.setVisibility(View.GONE);
                setZeroOffset(leftWidget, String.valueOf(leftDevice.getLeftStrainTicks()));
                setZeroOffset(rightWidget, String.valueOf(leftDevice.getRightStrainTicks()));
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                leftZeroResetProgress.setVisibility(View.GONE);
                rightZeroResetProgress.setVisibility(View.GONE);
                dialog.setTitle("FAILED");
                dialog.setMessage(R.string.dialog_failure_message);
                dialog.create().show();
            }
        }});
    }

    /**
     * Returns true for an empty map, and a single false entry fails the whole check. A null entry
     * would throw while unboxing.
     */
    private boolean checkSuccess(HashMap<PairDevice, Boolean> confirmations) {
        boolean success = true;
        for (Boolean confirmed : confirmations.values()) {
            if (!confirmed) { success = false; break; }
        }
        return success;
    }

    /**
     * Called under the fragment's lock after each response, and it does nothing until each map
     * holds two devices. For example, after both connection responses and one capability response,
     * the sizes are 2 and 1, the bar is at 75 and nothing happens. The fourth response makes the
     * sizes 2 and 2, and the outcome is decided.
     */
    private void checkDoneSettingDevice() {
        if (confirmedSetDevCapsMap.size() == 2 && confirmedSetPairedAntIdMap.size() == 2) {
            // Reported success is not enough on its own: the devices' paired IDs and crank types
            // must also match what linking set.
            if (checkSuccess(confirmedSetPairedAntIdMap) &&
                    checkSuccess(confirmedSetDevCapsMap) &&
                    pairedIdsMatchExpected() &&
                    crankTypesMatchExpected()) {
                activity.runOnUiThread(new Runnable() { @Override public void run() {
                    // setConnectionDialog reads connectionState, so IDLE is set only after the
                    // dialog has been built.
                    setConnectionDialog(true);
                    updateWidget(leftDevice);
                    updateWidget(rightDevice);
                    // Refreshes which of link or verify is offered, now that the devices hold the
                    // new values.
                    updateConnectionButtons();
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.setProgress(0);
                    connectionState = IDLE;
                }});
            } else {
                activity.runOnUiThread(new Runnable() { @Override public void run() {
                    setConnectionDialog(false);
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.setProgress(0);
                    connectionState = IDLE;
                }});
                L.e("device linking failed");
            }
        }
    }

    /**
     * Chooses the message by connectionState. In any other state, no dialog is shown.
     */
    private void setConnectionDialog(boolean success) {
        if (activity == null) { return; }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (connectionState.equals(PAIR)) {
            if (success) {
                dialog.setTitle("SUCCESS");
                dialog.setMessage("Devices are now paired!");
                dialog.create().show();
            } else {
                dialog.setTitle("FAILED");
                dialog.setMessage("Could not pair devices.");
                dialog.create().show();
            }
        } else if (connectionState.equals(VERIFY)) {
            if (success) {
                dialog.setTitle("SUCCESS");
                dialog.setMessage("Connection confirmed!");
                dialog.create().show();
            } else {
                dialog.setTitle("FAILED");
                dialog.setMessage("Could not confirm connection.");
                dialog.create().show();
            }
        }
    }

    /**
     * Shows the current and recommended versions only when the connection currently offers the
     * firmware upgrade capability; otherwise both read "unknown". Confirming launches
     * FirmwareActivity with the connection's parameters.
     */
    private void requestFirmwareUpgrade(final PairDevice pairDevice) {
        String currentFw = "unknown";
        String recommendedFw = "unknown";
        FirmwareUpgrade upgrade = (FirmwareUpgrade) pairDevice.getSensorConnection().getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
        if (upgrade != null) {
            recommendedFw = pairDevice.getRecommendedFirmwareVersion();
            currentFw = pairDevice.getFirmwareVersion();
            // A device that reports no recommended version shows the word "recommended" in its
            // place.
            if (recommendedFw == null) {
                recommendedFw = "recommended";
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        Resources resources = activity.getResources();

        dialog.setTitle(R.string.dialog_confirm_firmware_title);

        dialog.setMessage(String.format(resources.getString(R.string.dialog_confirm_firmware_desc), currentFw, recommendedFw));
        dialog.setPositiveButton(resources.getString(R.string.dialog_confirm_firmware_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FirmwareActivity.launch(activity, null, pairDevice.getSensorConnection().getConnectionParams());
            }
        });
        dialog.setCancelable(true);
        dialog.setNegativeButton(resources.getString(R.string.dialog_confirm_firmware_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * True only when each device's stored partner ID equals the other device's own ANT ID, which
     * is what onLinkClicked requests.
     */
    private boolean pairedIdsMatchExpected() {
        boolean leftPaired = (leftDevice.getPairedAntId() == rightDevice.getAntId());
        boolean rightPaired = (rightDevice.getPairedAntId() == leftDevice.getAntId());
        return (leftPaired && rightPaired);
    }

    /**
     * Gen2 devices are judged by crank type, and the right side also accepts the faux right pedal
     * type. Older devices only need the DUO crank pairing. Both sides must pass.
     */
    private boolean crankTypesMatchExpected() {
        boolean leftMatches, rightMatches;
        if (leftDevice.getDeviceCapabilities().isGen2()) {
            leftMatches = (leftDevice.getDeviceCapabilities().crankType == BikePowerTypes.CrankType.STAGES_CRANK_TYPE_LEFT_PEDAL);
        } else {
            leftMatches = leftDevice.getDeviceCapabilities().crankPairing.equals(BikePowerTypes.CrankPairing.DUO);
        }
        if (rightDevice.getDeviceCapabilities().isGen2()) {
            BikePowerTypes.CrankType rightCrankType = rightDevice.getDeviceCapabilities().crankType;
            rightMatches = (rightCrankType == BikePowerTypes.CrankType.STAGES_CRANK_TYPE_RIGHT_PEDAL ||
                    rightCrankType == BikePowerTypes.CrankType.STAGES_CRANK_TYPE_FAUX_RIGHT_PEDAL);
        } else {
            rightMatches = rightDevice.getDeviceCapabilities().crankPairing.equals(BikePowerTypes.CrankPairing.DUO);
        }
        return (leftMatches && rightMatches);
    }
}

/*
 * Shows live details for one or two power sensors and opens the firmware, zero-reset, high-speed,
 * tools and pairing screens from them. onCreateView reads the serialized connection params from
 * the arguments, builds the view with its button callbacks and creates the capability listeners.
 * Once the service binds, onMainServiceConnected looks up one SensorConnection per param and
 * attaches mSensorConnectionListener, which subscribes each newly detected capability to its
 * listener. Trainer and control-point replies pass serial number and ANT id to
 * onGetDeviceInfoResponse, which marks the matching sensor slot. The model number or manufacturer
 * name sets mDeviceType, which together with the reported firmware version gates the manifest
 * download and the update button.
 */
package com.drabetec.utility.ui.devicedetails;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.capabilities.Battery;
import com.prinonor.connector.capabilities.BikePower;
import com.prinonor.connector.capabilities.BikeTrainer;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.CrankRevs;
import com.prinonor.connector.capabilities.CyclingPowerFeature;
import com.prinonor.connector.capabilities.DeviceInfo;
import com.prinonor.connector.capabilities.FirmwareUpgrade;
import com.prinonor.connector.capabilities.FirmwareVersion;
import com.prinonor.connector.capabilities.StagesCTRLPT;
import com.prinonor.connector.capabilities.stages.StagesHighSpeed;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.conn.devices.BaseDevice;
import com.prinonor.connector.conn.devices.btle.BTLEDevice;
import com.prinonor.connector.firmware.FirmwareChecker2;
import com.prinonor.connector.packets.cpm.CyclingPowerFeaturePacket;
import com.prinonor.connector.packets.stages.StagesCTRLPTPacket;
import com.drabetec.dfu.FirmwareVersionHelper;
import com.drabetec.dfu.StagesDfuActivity;
import com.drabetec.dfu.StagesFirmwareVersion;
import com.drabetec.pairtool.PairActivity;
import com.drabetec.properties.DAModelMappings;
import com.drabetec.properties.UltegraModelMappings;
import com.drabetec.utility.R;
import com.drabetec.utility.highspeed.HighSpeedActivity;
import com.drabetec.utility.ui.ServiceFragment;
import com.drabetec.utility.ui.firmware.FirmwareActivity;
import com.drabetec.utility.ui.tools.ToolsActivity;
import com.drabetec.utility.ui.zeroreset.ZeroResetActivity;
import com.drabetec.utility.util.Mail;
import com.drabetec.utility.util.PowerFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stages.BikePowerTypes;
import stages.DeviceCapabilities;

public class DeviceDetailsFragment extends ServiceFragment {

    private static final Logger L = new Logger("DeviceDetails");
    /**
     * Static, so it is shared by all instances of this fragment. It is set true when any
     * CyclingPowerFeature reports DISTRIBUTED_SYSTEM, this class never resets it, and it is passed
     * to formatPower for each power packet.
     */
    private static boolean doublePower = false;
    /**
     * Static flag read when a sensor enters CONNECTING: if it is false, that connection is
     * disconnected. onResume sets it true, and nothing in this class sets it false.
     */
    private static boolean shouldReconnect = true;
    /**
     * Gates tryDisplayFirmwareButton. It is static, so onCreateView resets it so a new view does
     * not start from another instance's value. Each plain firmware version report also clears it.
     */
    private static boolean mDeviceRequiresUpdate = false;
    /**
     * True only when exactly two connection params are passed. It hides the update button, routes
     * the tools button to the pair screen and skips the crank model setup in onSerialNumber.
     */
    private static boolean multipleEnabled = false;

    private Bundle bundle;

    /**
     * Stays null until a DeviceInfo model number or manufacturer name matches a known value. While
     * it is null, getFirmwareVersionsManifest does nothing.
     */
    private FirmwareVersionHelper.ConnectedDeviceType mDeviceType = null;

    /**
     * Filled from the control-point settings reply and reused when the serial number arrives, so
     * both reach onGetDeviceInfoResponse together.
     */
    private int mAntId;
    private long mSerialNumber;
    private int mBatteryPercent;

    private DeviceDetailsFragmentView mView;

    private FirmwareVersion mFirmwareVersion;

    private BikeTrainer mBikeTrainer;
    private BikeTrainer.Listener mBikeTrainerListener;

    private Battery mBattery;

    private Battery.Listener mBatteryListener;
    private FirmwareVersion.Listener mFirmwareVersionListener;

    private BikePower.Listener mBikePowerListener;

    private CrankRevs.Listener mCrankRevsListener;
    private String mCurrentVersion;

    /**
     * Starts at Long.MAX_VALUE, so currentTimeMillis minus it is negative and the 3-second stale
     * check cannot trigger before the first crank event arrives.
     */
    private long lastEventTime = Long.MAX_VALUE;

    /**
     * Serialized ConnectionParams from the CONNECTION_PARAMS argument. Their order fixes the
     * sensor index used by sensorConnections, connectedDevices and the view.
     */
    private String[] connectionParams;

    /**
     * One flag per connection param, at the same index. A flag is set when an info reply's ANT id
     * matches that sensor's name, and nothing here clears it.
     */
    private boolean[] connectedDevices;

    private CyclingPowerFeature cyclingPowerFeature;
    private StagesHighSpeed stagesHighSpeed;
    private StagesCTRLPT stagesCTRLPT;

    /**
     * Empty until the manifest download finishes. The field is replaced as a whole rather than
     * modified, and the console firmware picker refuses to open while it is empty.
     */
    private List<StagesFirmwareVersion> mVersions = Collections.emptyList();

    /**
     * Parallel to connectionParams. An entry is null when the lookup for its param found nothing,
     * which keeps the indexes aligned.
     */
    private ArrayList<SensorConnection> sensorConnections;


    @Override
    public void onResume() {
        super.onResume();
        // Allow reconnecting again after resuming
        shouldReconnect = true;
    }

    public DeviceDetailsFragment() {
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mDeviceRequiresUpdate = false;
        bundle = getArguments();
        // Precondition: the fragment must carry arguments holding a CONNECTION_PARAMS string
        // array, or these lines throw a NullPointerException.
        connectionParams = bundle.getStringArray("CONNECTION_PARAMS");
        connectedDevices = new boolean[connectionParams.length];

        // Exactly two params turn on dual-sensor mode. One, or three and more, leave it off.
        multipleEnabled = connectionParams.length == 2;

        final PowerFormatter powerFormatter = new PowerFormatter();

        // Anonymous view subclass whose overrides forward each button callback to the matching
        // userRequest method of this fragment.
        mView = new DeviceDetailsFragmentView(inflater) {
            @Override
            protected void onFirmwareUpgradeClicked() {
                userRequestFirmwareUpgrade();
            }

            @Override
            protected void onFirmwareBackdoorSelected() {
                // Same choice as the two-swipe gesture: the manifest-based list when a control
                // point was detected, otherwise the device's own firmware checker list.
                if (stagesCTRLPT != null) {
                    userRequestCustomConsoleFirmware();
                } else {
                    userRequestCustomFirmware();
                }
            }

            @Override
            protected void onToolsClicked() {
                userRequestTools();
            }

            @Override
            protected void onZeroResetClicked() {
                userRequestZeroReset();
            }

            @Override
            protected void onHighSpeedClicked() {
                userRequestHighSpeed();
            }

            @Override
            protected void onSupportClicked() {
                Mail.sendSupportEmail(getActivity());
            }

            @Override
            protected void onSetSleepClicked() {
                userRequestSetSleep();
            }
        };

        // Dual mode shows the second sensor panel and swaps the tools icon, because the tools
        // button then opens the pair screen.
        if (multipleEnabled) {
            mView.getView().findViewById(R.id.sensor_2).setVisibility(View.VISIBLE);
            ImageButton pairToolsButton = mView.getView().findViewById(R.id.ddf_tools);
            pairToolsButton.setImageResource(R.drawable.button_pair_tools);
        }

        mBatteryListener = new Battery.Listener() {
            @Override
            public void onBatteryData(Battery.Data data) {
                mView.setBatteryData(data);
                mBatteryPercent = data.getPercentLevel();
                // Each battery reply schedules the next read, so polling continues for as long as
                // replies arrive. The delay is 3000 ms while the level is UNKNOWN, otherwise 10 *
                // 60000 = 600000 ms, which is ten minutes.
                int refreshDelay = data.getBatteryLevel() == Battery.BatteryLevel.UNKNOWN ? 3000 : 10 * 60000;
                // new Handler() binds to the looper of the thread delivering this callback, and
                // the delayed read runs on that thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBattery.sendReadBatteryData();
                    }
                }, refreshDelay);
            }
        };

        mFirmwareVersionListener = new FirmwareVersion.Listener() {
            @Override
            public void onFirmwareVersion(final String version) {
                // A plain version report means no update is pending: the label is shown fully
                // opaque, the button is hidden, and the manifest check runs if mDeviceType is
                // already known.
                mCurrentVersion = version;
                mView.mFirmwareVersion.setValue(mCurrentVersion);
                mView.mFirmwareVersion.setAlpha(1.0f);
                mView.showFirmwareButton(false, false);
                mDeviceRequiresUpdate = false;
                getFirmwareVersionsManifest();
            }

            @Override
            public void onFirmwareUpgradeRequired(String currentVersion, String s1) {
                mDeviceRequiresUpdate = true;
                mCurrentVersion = currentVersion;
                tryDisplayFirmwareButton();
            }
        };

        mBikePowerListener = new BikePower.Listener() {
            @Override
            public void onBikePowerData(BikePower.Data data) {
                // Power is written first and may be overwritten just below with the stale marker
                // in the same callback.
                mView.mPowerWidget.setValue(powerFormatter.formatPower(data, doublePower));

                // If now 3 seconds past without a new cadence update
                if (powerFormatter.isCoasting() || System.currentTimeMillis() - lastEventTime > 3 * 1000) {
                    // Both widgets show staleValue when coasting or when no crank event came for
                    // over 3000 ms. Example: last crank event at t, power packet at t + 3500 ms,
                    // so the difference is 3500 > 3000 and both widgets go stale.
                    mView.mCadenceWidget.setValue(powerFormatter.staleValue);
                    mView.mPowerWidget.setValue(powerFormatter.staleValue);
                }
            }
        };

        mCrankRevsListener = new CrankRevs.Listener() {
            @Override
            public void onCrankRevsData(CrankRevs.Data data) {
                mView.mCadenceWidget.setValue(powerFormatter.formatCadence(data));
                // Timestamp read by the power listener's staleness check.
                lastEventTime = System.currentTimeMillis();
            }
        };

        // Only the device info reply is acted on; every other trainer reply is ignored.
        mBikeTrainerListener = new BikeTrainer.Listener() {
            @Override
            public void onConfirmPairedDeviceConnectionResponse(boolean success) {
            }

            @Override
            public void onGetAccelerometerInfoResponse(boolean success, BikeTrainer.AccelerometerInfo info) {
            }

            @Override
            public void onGetCalibrationInfoResponse(boolean success, BikeTrainer.CalibrationInfo info) {
            }

            @Override
            public void onGetDeviceCapabilitiesResponse(boolean success, DeviceCapabilities capabilities) {
            }

            @Override
            public void onGetDeviceInfoResponse(boolean success, BikeTrainer.DeviceInfo info) {
                // Feeds the same path as the control-point replies, so the sensor slot whose name
                // contains this ANT id gets the serial number.
                DeviceDetailsFragment.this.onGetDeviceInfoResponse(info.getSerialNumber(), info.getAntId());
            }

            @Override
            public void onGetPairedAntIdResponse(boolean success, int antId) {
            }

            @Override
            public void onGetTemperatureResponse(boolean success, int value) {
            }

            @Override
            public void onSetDeviceCapabilitiesResponse(boolean success, DeviceCapabilities capabilities) {
            }

            @Override
            public void onSetPairedAntIdResponse(boolean success, Integer value) {
            }

            @Override
            public void onTestOpticalResponse(boolean success) {
            }
        };

        // The view is reset before the gesture listeners are attached and before any capability
        // data can arrive.
        mView.setInitialState();

        // Hidden gestures on the whole view: a right-to-left swipe followed by a left-to-right
        // swipe opens the firmware picker, and holding longer than two seconds opens the
        // high-speed screen.
        mView.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int eventAction = event.getAction();

                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:
                        // The start position is kept in the x1 field until ACTION_UP arrives.
                        x1 = event.getX();
                        break;

                    case MotionEvent.ACTION_UP:
                        x2 = event.getX();

                        // A negative delta means the finger moved from right to left.
                        float deltaX = x2 - x1;

                        L.i(x1, x2, deltaX);

                        // Swipe right to left, then left to right
                        if (Math.abs(deltaX) > MIN_SWIPE_DISTANCE) {

                            // Example: a swipe from x = 900 to 300 gives delta -600, which passes
                            // the 400 px limit with x2 < x1, so the count becomes 1. A swipe from
                            // 200 to 800 then makes it 2. A move under 400 px leaves the count as
                            // it is, and a long swipe in the wrong direction resets it to 0.
                            if (swipeCount == 0 && x2 < x1) {
                                swipeCount++;
                            } else if (swipeCount == 1 && x1 < x2) {
                                swipeCount++;
                            } else {
                                swipeCount = 0;
                            }
                        }

                        // Two counted swipes open the same firmware picker as the backdoor menu
                        // entry: the manifest-based list when a control point exists, otherwise
                        // the device checker list. The count then starts again.
                        if (swipeCount == 2) {
                            swipeCount = 0;
                            if (stagesCTRLPT != null) {
                                userRequestCustomConsoleFirmware();
                            } else {
                                userRequestCustomFirmware();
                            }
                        }

                        // Hold for 2 seconds to show HS
                        long holdTime = (event.getEventTime() - event.getDownTime());
                        // holdTime is measured in ms from the down event to this up event. Both
                        // checks run on the same ACTION_UP, so a slow two-swipe sequence whose
                        // last swipe lasts over 2000 ms opens the picker and the high-speed
                        // screen.
                        if (holdTime > 2000) {
                            userRequestHighSpeed();
                        }
                }
                // Returning true for every event consumes the gesture, which Android requires for
                // the later ACTION_UP to be delivered to this listener.
                return true;
            }
        });

        mView.getView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long click is only logged.
                L.i("Logged long click");
                return true;
            }
        });

        return mView.getView();
    }

    /**
     * Initiate a background task that will download the firmware versions manifest.
     */
    private void getFirmwareVersionsManifest() {
        // Needs both the device type and the reported version. It is called from the firmware and
        // device info listeners, so whichever arrives second starts the download.
        if (mDeviceType != null && mCurrentVersion != null) {
            // The task runs for mDeviceType. onFinished stores the list and recomputes the update
            // flag by comparing it with the version reported by the FirmwareVersion capability.
            new FirmwareVersionHelper.FirmwareVersionsDownloadTask(
                    new FirmwareVersionHelper.FirmwareVersionsDownloadTask.TaskListener() {
                        @Override
                        public void onFinished(List<StagesFirmwareVersion> result) {
                            mVersions = result;
                            if (FirmwareVersionHelper.isVersionUpgradeable(mVersions, mFirmwareVersion.getFirmwareVersion())) {
                                mDeviceRequiresUpdate = true;
                                tryDisplayFirmwareButton();
                            } else {
                                mDeviceRequiresUpdate = false;
                            }
                        }
                    }).execute(mDeviceType);
            // Called right away, so a flag already set by onFirmwareUpgradeRequired shows the
            // button without waiting for the download to finish.
            tryDisplayFirmwareButton();
        }
    }

    private void tryDisplayFirmwareButton() {
        // The update button is never offered in dual-sensor mode.
        if (!mDeviceRequiresUpdate || multipleEnabled) {
            return;
        }
        mView.mFirmwareVersion.setValue(mCurrentVersion + " (update available)");
        // IC_CONSOLE and GEN_3_POWER_METER get the button only when a control point was detected,
        // and GEN_1_POWER_METER always gets it. For any other type only the label text changes.
        if (mDeviceType == FirmwareVersionHelper.ConnectedDeviceType.IC_CONSOLE
                && stagesCTRLPT != null) {
            mView.showFirmwareButton(true, true);
        } else if (mDeviceType == FirmwareVersionHelper.ConnectedDeviceType.GEN_3_POWER_METER
                && stagesCTRLPT != null) {
            mView.showFirmwareButton(true, true);
        } else if (mDeviceType == FirmwareVersionHelper.ConnectedDeviceType.GEN_1_POWER_METER) {
            mView.showFirmwareButton(true, true);
        }
    }

    private void tryDisplayPairToolsButton() {
        // In dual mode the pair button appears only after both sensor slots have matched an info
        // reply. In single mode it is shown on every call.
        if (multipleEnabled && allTrue(connectedDevices)) {
            mView.showPairToolsButton(true);
        } else if (!multipleEnabled){
            mView.showPairToolsButton(true);
        }
    }

    /**
     * Launches FirmwareActivity for the given version only if the typed text equals the version's
     * password exactly. A mismatch closes the dialog without any message.
     */
    private void requestPassword(final com.prinonor.connector.firmware.FirmwareVersion version) {

        final EditText input = new EditText(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Please enter the beta firmware password")
                .setTitle("Password Required");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                L.i("Password matches:", version.getPassword().equals(input.getText().toString()));
                if (version.getPassword().equals(input.getText().toString())) {
                    FirmwareActivity.launch(getActivity(), version.getVersion());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });


        // Combining the text class with the password variation makes the field mask its input.
        input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Builds the picker from the list held by the device's firmware checker. Non-BTLE devices get
     * no dialog and no message.
     */
    protected void userRequestCustomFirmware() {
        final BaseDevice device = getSensorConnection().getDevice();
        if (device instanceof BTLEDevice) {
            BTLEDevice btleDevice = (BTLEDevice) device;

            if (btleDevice.getFirmwareChecker() == null) {
                Toast.makeText(getActivity(), "Firmware versions not yet retrieved", Toast.LENGTH_SHORT).show();
                return;
            }

            FirmwareChecker2 fwChecker = btleDevice.getFirmwareChecker();

            // The list is copied once, so the index a click returns refers to the same order used
            // to build the labels.
            final List<com.prinonor.connector.firmware.FirmwareVersion> versions = new ArrayList<>(fwChecker.getAvailableVersions());

            if (versions.size() > 0) {
                final List<String> versionStrings = new ArrayList<String>();
                for (com.prinonor.connector.firmware.FirmwareVersion version : versions) {
                    StringBuilder str = new StringBuilder();
                    str.append(version.getVersion());

                    if (version.isBetaVersion() || version.isCurrentVersion()) {
                        str.append(" (");
                        if (version.isCurrentVersion())
                            str.append(" RECOMMENDED ");
                        if (version.isBetaVersion())
                            str.append(" BETA ");
                        str.append(")");
                    } else {
                        str.append(" (LEGACY)");
                    }
                    str.append(": ").append(version.getComment());
                    // Example: version 1.2, current and beta, builds "1.2 ( RECOMMENDED  BETA ):
                    // c". The double space becomes one, then "( " becomes "(" and " )" becomes
                    // ")", giving "1.2 (RECOMMENDED BETA): c". A version that is neither current
                    // nor beta gets "(LEGACY)".
                    versionStrings.add(str.toString().replaceAll("  ", " ").replaceAll("\\( ", "(").replaceAll(" \\)", ")"));
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_confirm_firmware_title);
                builder.setItems(versionStrings.toArray(new String[versionStrings.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final com.prinonor.connector.firmware.FirmwareVersion selectedItem = versions.get(which);

                        // Entries that carry a password go through requestPassword; others launch
                        // the firmware screen directly.
                        if (selectedItem.getPassword() != null) {
                            requestPassword(selectedItem);
                        } else {
                            FirmwareActivity.launch(getActivity(), selectedItem.getVersion());
                        }
                    }
                });
                builder.create().show();
            } else {
                Toast.makeText(getActivity(), "No FW versions found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same picker, but built from the downloaded manifest in mVersions, so it only opens once the
     * manifest has arrived.
     */
    protected void userRequestCustomConsoleFirmware() {
        final BaseDevice device = getSensorConnection().getDevice();
        if (device instanceof BTLEDevice) {
            final BTLEDevice btleDevice = (BTLEDevice) device;
            if (mVersions.isEmpty()) {
                Toast.makeText(getActivity(), "Firmware versions not yet available.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!mVersions.isEmpty()) {
                final List<String> versionStrings = new ArrayList<>();
                for (StagesFirmwareVersion version : mVersions) {
                    StringBuilder str = new StringBuilder();
                    str.append(version.getVersion());
                    if (version.isBeta() || version.isCurrent()) {

                        str.append(" (");
                        if (version.isCurrent()) {
                            str.append(" RECOMMENDED ");
                        }
                        if (version.isBeta()) {
                            str.append(" BETA ");
                        }
                        str.append(")");
                    } else {
                        str.append(" (LEGACY)");
                    }
                    String comment = version.getComment();
                    // The comment suffix is added only when it is non-empty, so such entries end
                    // at the closing bracket.
                    if (!TextUtils.isEmpty(comment)) {
                        str.append(": ").append(comment);
                    }
                    versionStrings.add(str.toString().replaceAll("  ", " ").replaceAll("\\( ", "(").replaceAll(" \\)", ")"));
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_confirm_firmware_title);
                builder.setItems(versionStrings.toArray(new String[versionStrings.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing starts without a control point; the choice is logged and
                        // dropped.
                        if (stagesCTRLPT == null) {
                            L.w("Unable to update firmware. stagesCTRLPT is null");
                            return;
                        }
                        // which indexes mVersions in the same order that the labels were built.
                        final StagesFirmwareVersion selectedItem = mVersions.get(which);

                        // The upgrade file name is computed from the manifest, the version the
                        // device reports and the chosen target version.
                        String fw = FirmwareVersionHelper.getFirmwareUpgradeFilename(mVersions, mFirmwareVersion.getFirmwareVersion(), selectedItem.getVersion());

                        // Only GEN_3_POWER_METER starts the DFU screen, passing the connection's
                        // name and id as the device name and address together with the file name
                        // and target version.
                        if (mDeviceType == FirmwareVersionHelper.ConnectedDeviceType.GEN_3_POWER_METER) {
                            final Intent intent;
                            intent = new Intent(getActivity(), StagesDfuActivity.class);
                            intent.putExtra("device_name", getSensorConnection().getDeviceName());
                            intent.putExtra("device_address", getSensorConnection().getId());
                            intent.putExtra("file_name", fw);
                            intent.putExtra("firmware_version", selectedItem.getVersion());
                            L.i("Updating to firmware version " + selectedItem.getVersion());
                            startActivity(intent);
                        } else if (mDeviceType == FirmwareVersionHelper.ConnectedDeviceType.IC_CONSOLE) {
                            // No upgrade is started for consoles here
                        }
                    }
                });
                builder.create().show();
            } else {
                Toast.makeText(getActivity(), "No FW versions found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void userRequestTools() {
        if (multipleEnabled && allTrue(connectedDevices)) {
            startActivity(new Intent(getContext(), PairActivity.class));
        } else if (!multipleEnabled) {
            ToolsActivity.launch(getActivity());
        }
    }

    protected void userRequestZeroReset() {
        Intent intent = new Intent(getActivity(), ZeroResetActivity.class);
        boolean enhancedZeroResetSupported = cyclingPowerFeature != null && cyclingPowerFeature.isFeatureSupported(CyclingPowerFeaturePacket.PowerFeatures.ENHANCED_OFFSET_CALIBRATION);
        intent.putExtra("enhanced_calibration_supported", enhancedZeroResetSupported);
        startActivity(intent);
    }

    protected void userRequestHighSpeed() {
        Intent intent = new Intent(getActivity(), HighSpeedActivity.class);
        if (stagesHighSpeed != null) {
            intent.putExtra("STAGES_HIGH_SPEED", true);
        }
        startActivity(intent);
    }

    protected void userRequestSetSleep() {
        if (stagesCTRLPT != null) {
            stagesCTRLPT.setSleep();
        }
    }

    protected void userRequestFirmwareUpgrade() {
        // Devices with a Stages control point use the downloaded firmware manifest
        if (stagesCTRLPT != null) {
            // With a control point, the file comes from the manifest with no explicit target, and
            // the extras carry the recommended version from the manifest. After this branch the
            // method returns, whatever the device type.
            String fw = FirmwareVersionHelper.getFirmwareUpgradeFilename(mVersions, mFirmwareVersion.getFirmwareVersion(), null);
            if (mDeviceType == FirmwareVersionHelper.ConnectedDeviceType.GEN_3_POWER_METER) {
                final Intent intent = new Intent(getActivity(), StagesDfuActivity.class);
                intent.putExtra("device_name", getSensorConnection().getDeviceName());
                intent.putExtra("device_address", getSensorConnection().getId());
                intent.putExtra("file_name", fw);
                intent.putExtra("firmware_version", FirmwareVersionHelper.getRecommendedFirmwareUpgradeVersion(mVersions));
                L.i("Updating 1 to firmware version " + FirmwareVersionHelper.getRecommendedFirmwareUpgradeVersion(mVersions));
                startActivity(intent);
            } else if (mDeviceType == FirmwareVersionHelper.ConnectedDeviceType.IC_CONSOLE) {
                // No upgrade is started for consoles here
            }
            return;
        }
        // Without a control point, a confirm dialog is shown. Its text uses the fixed words
        // current and recommended when a FirmwareUpgrade capability exists, otherwise unknown for
        // both, and OK launches FirmwareActivity with a null version.
        FirmwareUpgrade upgrade = (FirmwareUpgrade) getSensorConnection().getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
        String currentVersion = "unknown";
        String recommendedVersion = "unknown";
        if (upgrade != null) {
            currentVersion = "current";
            recommendedVersion = "recommended";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Resources res = getActivity().getResources();
        builder.setTitle(R.string.dialog_confirm_firmware_title);
        builder.setMessage(
                String.format(
                        res.getString(R.string.dialog_confirm_firmware_desc),
                        currentVersion,
                        recommendedVersion));
        builder.setPositiveButton(res.getString(R.string.dialog_confirm_firmware_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                FirmwareActivity.launch(getActivity(), null);
            }
        });
        builder.setCancelable(true);
        builder.setNegativeButton(res.getString(R.string.dialog_confirm_firmware_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onMainServiceConnected() {
        // Look up a SensorConnection for each stored param
        sensorConnections = new ArrayList<>();
        // Adds one entry per param, null included, so list indexes match connectionParams and
        // connectedDevices.
        for (String param : connectionParams) {
            SensorConnection sensorConnection = getSensorConnection(ConnectionParams.deserialize(param));
            sensorConnections.add(sensorConnection);
            if (sensorConnection != null) {
                // The listener is attached only to connections that were found.
                sensorConnection.addListener(mSensorConnectionListener);
            }
        }
    }

    @Override
    protected void onMainServiceDisconnected() {
        // don't care
    }

    @Override
    protected void onFirmwareUpdateRequired(SensorConnection connection) {
        // don't care
    }

    @Override
    protected void onSensorConnectionStateChanged(SensorConnection connection) {
        // don't care
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Make sure all log messages have been saved out.
        Logger.saveLogFile(null);
    }

    /**
     * Gesture state shared across touch events: x1 is kept from ACTION_DOWN to ACTION_UP.
     */
    float x1, x2;
    final float MIN_SWIPE_DISTANCE = 400f;   // Minimum horizontal swipe distance in pixels

    /**
     * Counts matched swipes from 0 to 2 and returns to 0 after the picker opens or after a wrong
     * swipe.
     */
    int swipeCount = 0;

    /**
     * The control-point replies chain together: settings reply, serial number request, serial
     * reply, nonlinear value read and write, write response, then the crank model is set.
     */
    private final StagesCTRLPT.Listener mStagesCtrlptListener = new StagesCTRLPT.Listener() {
        // Stays 0 until the first serial reply. onSetValueResponse uses it to pick the crank
        // model.
        long capturedSerialNumber = 0;

        @Override
        public void onSettings(int antId, int pairedAntId, double slope, double tempSlope, double crankLength, int dac, BikePowerTypes.CrankPosition crankPos, BikePowerTypes.CrankPairing crankPairing, BikePowerTypes.BikeTypeV3 bikeType, int version) {
            // The ANT id is reported with serial 0 so the sensor slot can be matched early, then
            // the serial number is requested.
            mAntId = antId;
            onGetDeviceInfoResponse(0, mAntId);
            stagesCTRLPT.getSerialNumber();
        }

        @Override
        public void onSetValueResponse(StagesCTRLPTPacket.StagesControlPointOpCode opCode, StagesCTRLPTPacket.StagesControlPointResultCode errorCode) {

            // Only a SET_NONLINEAR_VALUES response is acted on. The crank model follows the list
            // that holds the captured serial, so a serial in neither list gets no model.
            switch (opCode) {
                case SET_NONLINEAR_VALUES:

                    if (UltegraModelMappings.ultegraRightList != null && UltegraModelMappings.ultegraRightList.contains(capturedSerialNumber)) {
                        stagesCTRLPT.setCrankModel(BikePowerTypes.CrankModel.UltegraR8000R);
                    } else if (UltegraModelMappings.ultegraLeftList != null && UltegraModelMappings.ultegraLeftList.contains(capturedSerialNumber)) {
                        stagesCTRLPT.setCrankModel(BikePowerTypes.CrankModel.UltegraR8000L);
                    }
                    break;
            }

        }

        @Override
        public void onSerialNumber(long serialNumber) {

            // The serial is stored in both fields and reported with the ANT id saved from the
            // settings reply.
            mSerialNumber = serialNumber;
            capturedSerialNumber = serialNumber;
            onGetDeviceInfoResponse(mSerialNumber, mAntId);

            // The nonlinear values are read before any write that follows.
            stagesCTRLPT.getNonlinearValues();

            // Set crank model values only when a single sensor is connected
            if (!multipleEnabled) {
                // Ultegra
                if (UltegraModelMappings.ultegraRightList != null && UltegraModelMappings.ultegraRightList.contains(serialNumber)) {
                    // A serial in the right list gets one set of nonlinear values and a serial in
                    // the left list the other. The write's response then sets the matching crank
                    // model in onSetValueResponse.
                    stagesCTRLPT.setNonlinearValues(3.0, 1.015, 0.992);
                } else if (UltegraModelMappings.ultegraLeftList != null && UltegraModelMappings.ultegraLeftList.contains(serialNumber)) {
                    stagesCTRLPT.setNonlinearValues(0.0, 1.0, 1.0);
                }
                // Duras
                else if (DAModelMappings.duraAceLeftList != null && DAModelMappings.duraAceLeftList.contains(serialNumber)) {
                    // DAModelMappings serials get their crank model directly, with no nonlinear
                    // write.
                    stagesCTRLPT.setCrankModel(BikePowerTypes.CrankModel.DA9000L);
                } else if (DAModelMappings.duraAceRightList != null && DAModelMappings.duraAceRightList.contains(serialNumber)) {
                    stagesCTRLPT.setCrankModel(BikePowerTypes.CrankModel.DA9000R);
                }
            }
        }

    };

    @Override
    protected void onGetDeviceInfoResponse(final long serialNumber, final long antId) {

        // The index defaults to 0 when no name matches. A connection matches when its lower-cased
        // device name contains the ANT id in decimal, for example antId 12345 and a name holding
        // 12345. When several match, the last match decides the index.
        int index = 0;
        for (SensorConnection connection : sensorConnections) {
            // A param whose lookup failed holds a null entry, kept for the index alignment.
            if (connection != null && connection.getDeviceName().toLowerCase().contains(String.valueOf(antId))) {
                index = sensorConnections.indexOf(connection);
                connectedDevices[index] = true;
            }
        }

        // This runs before the detached check, so the button state is refreshed even without an
        // activity.
        tryDisplayPairToolsButton();

        // When the fragment is detached, the view is not updated and nothing is posted.
        if (getActivity() == null) {
            return;
        }

        // A final copy of index is needed for the Runnable.
        final int innerIndex = index;
        // View updates are posted to the UI thread because this method is reached from capability
        // callbacks.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mView.setSerialNumber(serialNumber, innerIndex);
                mSerialNumber = serialNumber;
                mView.setAntId(antId, innerIndex);
            }
        });
    }

    private boolean allTrue(boolean[] array)
    {
        // Returns true for an empty array as well, since no element can be false.
        for(boolean b : array) if(!b) return false;
        return true;
    }

    private final SensorConnection.Listener mSensorConnectionListener = new SensorConnection.Listener() {
        public void onSensorConnectionError(SensorConnection connection, HardwareConnectorEnums.SensorConnectionError error) {
        }

        public void onSensorConnectionStateChanged(SensorConnection connection, HardwareConnectorEnums.SensorConnectionState state) {
            L.i("Sensor connection state changed to " + connection.getConnectionState());
            // Skips the refresh when the service is unbound, the view does not exist or the
            // connection is null. The battery and reconnect checks below still run.
            if ((!isBound()) || (mView == null) || (connection == null)) {
                L.w("refreshView cannot refresh at this time");
            } else {
                // indexOf gives -1 for a connection that is not in the list.
                mView.refreshView(connection, sensorConnections.indexOf(connection));
                tryDisplayPairToolsButton();
            }
            // Each move to CONNECTED asks for a fresh battery reading once a Battery capability
            // has been seen.
            if ((state.equals(HardwareConnectorEnums.SensorConnectionState.CONNECTED)) && (mBattery != null)) {
                mBattery.sendReadBatteryData();
            }
            // While shouldReconnect is false, a connection that starts CONNECTING is disconnected
            // at once.
            if (((state.equals(HardwareConnectorEnums.SensorConnectionState.CONNECTING)) && (!shouldReconnect))) {
                L.i("Going to disconnect sensor");
                connection.disconnect();
            }
        }

        public void onNewCapabilityDetected(SensorConnection connection, Capability.CapabilityType type) {

            // Each capability type that is detected is stored and/or subscribed to its listener.
            // Types not listed here are ignored.
            if ((type.equals(Capability.CapabilityType.FirmwareVersion))) {

                // Kept so the manifest checks can compare against the version the device reports.
                mFirmwareVersion = ((FirmwareVersion) connection.getCurrentCapability(Capability.CapabilityType.FirmwareVersion));
                mFirmwareVersion.addListener(mFirmwareVersionListener);

            } else if (type.equals(Capability.CapabilityType.BikePower)) {

                ((BikePower) connection.getCurrentCapability(Capability.CapabilityType.BikePower)).addListener(mBikePowerListener);

            } else if (type.equals(Capability.CapabilityType.CrankRevs)) {
                ((CrankRevs) connection.getCurrentCapability(Capability.CapabilityType.CrankRevs)).addListener(mCrankRevsListener);
            } else if (type.equals(Capability.CapabilityType.Battery)) {
                mBattery = ((Battery) connection.getCurrentCapability(Capability.CapabilityType.Battery));
                mBattery.addListener(mBatteryListener);
                // The first read is requested here; each reply schedules the next one.
                mBattery.sendReadBatteryData();
            } else if (type.equals(Capability.CapabilityType.BikeTrainer)) {
                mBikeTrainer = ((BikeTrainer) connection.getCurrentCapability(Capability.CapabilityType.BikeTrainer));
                mBikeTrainer.addListener(mBikeTrainerListener);
                // Both requests are sent, but only the device info reply is used.
                mBikeTrainer.sendGetTemperature();
                mBikeTrainer.sendGetDeviceInfo();
            } else if (type.equals(Capability.CapabilityType.CyclingPowerFeature)) {
                cyclingPowerFeature = (CyclingPowerFeature) connection.getCurrentCapability(Capability.CapabilityType.CyclingPowerFeature);
                cyclingPowerFeature.sendReadPowerFeature();
                // This check runs right after the read request is sent. Once true, doublePower
                // stays true.
                if (cyclingPowerFeature.isFeatureSupported(CyclingPowerFeaturePacket.PowerFeatures.DISTRIBUTED_SYSTEM)) {
                    doublePower = true;
                }
            } else if (type.equals(Capability.CapabilityType.StagesControlPoint)) {

                stagesCTRLPT = (StagesCTRLPT) connection.getCurrentCapability(Capability.CapabilityType.StagesControlPoint);
                stagesCTRLPT.addListener(mStagesCtrlptListener);
                // Requesting the settings starts the control-point reply chain.
                stagesCTRLPT.getSettings();

            } else if (type.equals(Capability.CapabilityType.StagesHighSpeed)) {
                // Only whether it exists matters: it adds the STAGES_HIGH_SPEED extra to the
                // high-speed screen.
                stagesHighSpeed = (StagesHighSpeed) connection.getCurrentCapability(Capability.CapabilityType.StagesHighSpeed);
            } else if (type.equals(Capability.CapabilityType.DeviceInfo)) {
                DeviceInfo deviceInfo = (DeviceInfo) connection.getCurrentCapability(Capability.CapabilityType.DeviceInfo);
                deviceInfo.addListener(new DeviceInfo.Listener() {
                    @Override
                    public void onDeviceInfo(DeviceInfo.Type type, String value) {
                        if (type.equals(DeviceInfo.Type.MODEL_NUMBER)) {

                            // Model numbers ModelOne and SIC1 map to IC_CONSOLE, and a SPM2 prefix
                            // maps to GEN_3_POWER_METER. Any other model number leaves the type
                            // unchanged, but the manifest check still runs.
                            if (value.equals("ModelOne") || value.equals("SIC1")) {
                                mDeviceType = FirmwareVersionHelper.ConnectedDeviceType.IC_CONSOLE;
                            } else if (value.startsWith("SPM2")) {
                                mDeviceType = FirmwareVersionHelper.ConnectedDeviceType.GEN_3_POWER_METER;
                            }
                            getFirmwareVersionsManifest();
                        }
                        // A matching manufacturer name sets GEN_1_POWER_METER. This can overwrite
                        // a type set from the model number, depending on which reply arrives last.
                        if (type.equals(DeviceInfo.Type.MANUFACTURER_NAME) && value.equals("stages_cycling")) {
                            mDeviceType = FirmwareVersionHelper.ConnectedDeviceType.GEN_1_POWER_METER;
                            getFirmwareVersionsManifest();
                        }
                    }
                });
            }
        }
    };
}

/*
 * Shows the stored details of a left and a right device and lets the user clear their pairing. The
 * devices arrive in the arguments; onCreateView fills eight text views per side and creates a
 * MainServiceConnection, whose observer attaches trainer and control-point listeners to each
 * sensor connection. The unpair button is turned on once every listed connection reports
 * connected. Pressing it writes a standard crank type and a paired ANT ID of 0 through each
 * connection, and the responses fill two maps keyed by connection. Once each map holds two
 * entries, a dialog reports success or failure, and listeners are detached on pause, service
 * disconnect and destroy.
 */
package com.drabetec.pairtool;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.capabilities.BikeTrainer;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.StagesCTRLPT;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.packets.stages.StagesCTRLPTPacket;
import com.drabetec.utility.R;
import com.drabetec.utility.service.MainServiceConnection;

import java.util.ArrayList;
import java.util.HashMap;

import stages.BikePowerTypes;
import stages.DeviceCapabilities;

public class PairToolsFragment extends Fragment {

    private static final Logger L = new Logger("PairTools");

    private MainServiceConnection mainServiceConnection;

    /**
     * Read from the arguments in onCreate; unpairClicked chooses between the two by comparing a
     * connection's id with the left device's id.
     */
    private PairDevice leftDevice;
    private PairDevice rightDevice;
    /**
     * Eight views per side, indexed by the slot constants ANT_ID through PAIRED_ID and filled by
     * setDisplayInfo.
     */
    private TextView[] leftInfoArray;
    private TextView[] rightInfoArray;

    private final Orientation RIGHT = Orientation.RIGHT;
    private final Orientation LEFT = Orientation.LEFT;

    /**
     * Slot indexes 0 to 7 into the info arrays, matching the array length of 8 created in
     * onCreateView.
     */
    private int ANT_ID = 0;
    private int SERIAL_NUMBER = 1;
    private int CRANK_LENGTH = 2;
    private int SLOPE = 3;
    private int TEMP_SLOPE = 4;
    private int DPOT = 5;
    private int DEVICE_TYPE = 6;
    private int PAIRED_ID = 7;

    private Button unpairButton;

    /**
     * Listeners are kept here so removeAllListeners can detach them from capabilities; both lists
     * are created in onCreateView.
     */
    private ArrayList<BikeTrainer.Listener> bikeTrainerListeners;
    private ArrayList<StagesCTRLPT.Listener> controlPointListeners;
    private MainServiceConnection.Observer serviceObserver;

    /**
     * Per-connection results of the crank-type or device-capability write and of the paired-ANT-ID
     * write. Each unpairClicked replaces both maps, and a repeated response for the same
     * connection overwrites its key rather than adding one.
     */
    private HashMap<SensorConnection, Boolean> confirmedSetDevCapsMap;
    private HashMap<SensorConnection, Boolean> confirmedSetPairedAntIdMap;

    /**
     * Root of the inflated layout; setDisplayInfo looks up its text views here, so it must be
     * assigned before those calls.
     */
    private View view;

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

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // These are the parcelables PairToolsActivity put under the same keys.
            leftDevice = (PairDevice) bundle.get("LEFT_DEVICE");
            rightDevice = (PairDevice) bundle.get("RIGHT_DEVICE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no host activity, no view is built and no service connection is created.
        if (getActivity() == null) {
            return null;
        }

        view = inflater.inflate(R.layout.pair_tools_fragment, container, false);
        unpairButton = (Button)view.findViewById(R.id.unpair_button);
        // Starts disabled; tryDisplayUnpairButton shows and enables it once every connection is
        // connected.
        unpairButton.setEnabled(false);
        unpairButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                unpairClicked();
            }
        });
        leftInfoArray = new TextView[8];
        rightInfoArray = new TextView[8];
        bikeTrainerListeners = new ArrayList<>();
        controlPointListeners = new ArrayList<>();

        // The device's own orientation picks the left or right views, not which field it came
        // from, so each array receives the views of its device's side.
        setDisplayInfo(leftDevice, leftInfoArray);
        setDisplayInfo(rightDevice, rightInfoArray);

        serviceObserver = new MainServiceConnection.Observer() {

            @Override
            public void onMainServiceConnected() {
                // For each connection, the trainer listener is attached now if the capability
                // already exists; otherwise a connection listener attaches it when the capability
                // is detected later.
                for (final SensorConnection connection : mainServiceConnection.getSensorConnections()) {

                // grab the bike trainer and add listener if already detected
                final BikeTrainer currentCapability = (BikeTrainer) connection.getCurrentCapability(Capability.CapabilityType.BikeTrainer);
                final BikeTrainer.Listener listener = createBikeTrainerListener(connection);
                if (currentCapability != null) {
                    currentCapability.addListener(listener);
                    bikeTrainerListeners.add(listener);
                } else {
                    // The same trainer listener is handed over, so onNewCapabilityDetected
                    // attaches this instance and tracks it.
                    connection.addListener(createSensorConnectionListener(listener));
                }

                // grab the control point and add listener if already detected
                final StagesCTRLPT control = (StagesCTRLPT) connection.getCurrentCapability(Capability.CapabilityType.StagesControlPoint);
                // Unlike the trainer, a control point that is not yet detected gets no listener,
                // because the connection listener reacts only to BikeTrainer.
                if (control != null) {
                    final StagesCTRLPT.Listener controlListener = new StagesCTRLPT.Listener() {
                        // Keys both result maps by the connection this listener was made for.
                        private final SensorConnection thisSensorConnection = connection;

                        @Override
                        public void onSetValueResponse(StagesCTRLPTPacket.StagesControlPointOpCode op, StagesCTRLPTPacket.StagesControlPointResultCode result) {
                            super.onSetValueResponse(op, result);
                            // Only SCS_RESPONSE_SUCCESS counts as confirmed. Any other result is
                            // stored as false, which still creates the map entry and so still
                            // counts toward the two needed.
                            boolean confirm = result == StagesCTRLPTPacket.StagesControlPointResultCode.SCS_RESPONSE_SUCCESS;
                            if (op == StagesCTRLPTPacket.StagesControlPointOpCode.SET_PAIRED_ANT_ID) {
                                confirmedSetPairedAntIdMap.put(thisSensorConnection, confirm);
                                checkUnpairDone();
                            } else if (op == StagesCTRLPTPacket.StagesControlPointOpCode.SET_CRANK_TYPE) {
                                confirmedSetDevCapsMap.put(thisSensorConnection, confirm);
                                checkUnpairDone();
                            }
                        }
                    };
                    control.addListener(controlListener);
                    controlPointListeners.add(controlListener);
                }
                }
            }

            @Override
            public void onMainServiceDisconnected() {
                // Detaches everything when the service goes away; onResume or the next connect
                // callback attaches listeners again.
                removeAllListeners();
            }
        };
        // serviceObserver is built first because it is handed to the connection here.
        mainServiceConnection = new MainServiceConnection(getActivity(), serviceObserver);

        // Checked once at creation; later checks come from connection state changes, which only
        // arrive through the connection listener added for connections without a trainer yet.
        tryDisplayUnpairButton();

        return view;
    }

    /**
     * Builds a trainer listener tied to one connection. Only the two set responses act: each
     * stores its success flag under that connection and rechecks completion, while the other
     * callbacks do nothing.
     */
    private BikeTrainer.Listener createBikeTrainerListener(final SensorConnection sensorConnection) {
        return new BikeTrainer.Listener() {
            @Override
            public void onGetAccelerometerInfoResponse(boolean b, BikeTrainer.AccelerometerInfo accelerometerInfo) {
            }

            @Override
            public void onGetCalibrationInfoResponse(boolean b, BikeTrainer.CalibrationInfo calibrationInfo) {
            }

            @Override
            public void onGetDeviceCapabilitiesResponse(boolean b, DeviceCapabilities deviceCapabilities) {
            }

            @Override
            public void onSetDeviceCapabilitiesResponse(boolean b, DeviceCapabilities deviceCapabilities) {
                confirmedSetDevCapsMap.put(sensorConnection, b);
                checkUnpairDone();
            }

            @Override
            public void onGetDeviceInfoResponse(boolean b, BikeTrainer.DeviceInfo deviceInfo) {
            }

            @Override
            public void onGetPairedAntIdResponse(boolean b, int i) {
            }

            @Override
            public void onSetPairedAntIdResponse(boolean b, Integer integer) {
                // Shares confirmedSetPairedAntIdMap with the control-point SET_PAIRED_ANT_ID path,
                // so a connection with both capabilities writes this key twice.
                confirmedSetPairedAntIdMap.put(sensorConnection, b);
                checkUnpairDone();
            }

            @Override
            public void onConfirmPairedDeviceConnectionResponse(boolean b) {
            }

            @Override
            public void onGetTemperatureResponse(boolean b, int i) {
            }

            @Override
            public void onTestOpticalResponse(boolean b) {
            }
        };
    }

    /**
     * Wraps a trainer listener for a connection whose trainer is not detected yet. Any state
     * change retries enabling unpair, and detection of the trainer attaches the wrapped listener.
     */
    private SensorConnection.Listener createSensorConnectionListener(final BikeTrainer.Listener bikeTrainerListener)
    {
        return new SensorConnection.Listener() {
            @Override
            public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState state) {
                // Guarded by isBound because tryDisplayUnpairButton reads the service's connection
                // list.
                if (mainServiceConnection.isBound()) {
                    tryDisplayUnpairButton();
                }
            }

            @Override
            public void onSensorConnectionError(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionError sensorConnectionError) {
            }

            @Override
            public void onNewCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType) {
                // Other capability types, the control point included, are ignored here.
                if (capabilityType == Capability.CapabilityType.BikeTrainer) {
                    BikeTrainer currentCapability = (BikeTrainer)sensorConnection.getCurrentCapability(Capability.CapabilityType.BikeTrainer);
                    if (currentCapability != null) {
                        currentCapability.addListener(bikeTrainerListener);
                        // Tracked so removeAllListeners can later detach it from the capability.
                        bikeTrainerListeners.add(bikeTrainerListener);
                    }
                }
            }
        };
    }

    /**
     * Looks up the eight views for the device's side in the inflated layout and fills them. Every
     * value goes through String.valueOf except the device type, which is set directly.
     */
    private void setDisplayInfo(PairDevice device, TextView[] textViews) {

        // Zero placeholders, all replaced in one branch or the other below.
        int ID_ant_id = 0;
        int ID_serial_number = 0;
        int ID_crank_length = 0;
        int ID_slope = 0;
        int ID_temp_slope = 0;
        int ID_dpot = 0;
        int ID_device_type = 0;
        int ID_paired_id = 0;

        // Any orientation other than LEFT takes the right-side ids.
        if (device.getOrientation().equals(LEFT)) {
            ID_ant_id = R.id.ant_id_l;
            ID_serial_number = R.id.serial_number_l;
            ID_crank_length = R.id.crank_length_l;
            ID_slope = R.id.slope_l;
            ID_temp_slope = R.id.temp_slope_l;
            ID_dpot = R.id.dpot_l;
            ID_device_type = R.id.device_type_l;
            ID_paired_id = R.id.paired_id_l;
        } else {
            ID_ant_id = R.id.ant_id_r;
            ID_serial_number = R.id.serial_number_r;
            ID_crank_length = R.id.crank_length_r;
            ID_slope = R.id.slope_r;
            ID_temp_slope = R.id.temp_slope_r;
            ID_dpot = R.id.dpot_r;
            ID_device_type = R.id.device_type_r;
            ID_paired_id = R.id.paired_id_r;
        }

        // Slot and view id pair up by name: slot ANT_ID gets ant_id_l or ant_id_r, and the same
        // pattern holds through PAIRED_ID.
        textViews[ANT_ID] = view.findViewById(ID_ant_id);
        textViews[ANT_ID].setText(String.valueOf(device.getAntId()));
        textViews[SERIAL_NUMBER] = view.findViewById(ID_serial_number);
        textViews[SERIAL_NUMBER].setText(String.valueOf(device.getSerialNumber()));
        textViews[CRANK_LENGTH] = view.findViewById(ID_crank_length);
        textViews[CRANK_LENGTH].setText(String.valueOf(device.getCrankLength()));
        textViews[SLOPE] = view.findViewById(ID_slope);
        textViews[SLOPE].setText(String.valueOf(device.getSlope()));
        textViews[TEMP_SLOPE] = view.findViewById(ID_temp_slope);
        textViews[TEMP_SLOPE].setText(String.valueOf(device.getTempSlope()));
        textViews[DPOT] = view.findViewById(ID_dpot);
        textViews[DPOT].setText(String.valueOf(device.getDpot()));
        textViews[DEVICE_TYPE] = view.findViewById(ID_device_type);
        textViews[DEVICE_TYPE].setText(device.getDeviceType());
        textViews[PAIRED_ID] = view.findViewById(ID_paired_id);
        textViews[PAIRED_ID].setText(String.valueOf(device.getPairedAntId()));
    }

    /**
     * Only ever turns the button on; nothing here hides or disables it again when a connection
     * drops.
     */
    private void tryDisplayUnpairButton() {
        // we only enable and display if all of the SensorConnections are connected
        boolean allConnected = true;
        // With an empty connection list the loop never runs, allConnected stays true, and the
        // button is shown.
        for (final SensorConnection c : mainServiceConnection.getSensorConnections()) {
            if (!c.isConnected()) {
                allConnected = false;
                break;
            }
        }
        if (allConnected) {
            unpairButton.setVisibility(View.VISIBLE);
            unpairButton.setEnabled(true);
        }
    }

    /**
     * Starts a new unpair round. For each connection it sends the writes through whichever
     * capabilities that connection has, and the responses arrive later in the listeners.
     */
    private void unpairClicked() {
        // Fresh maps drop results from an earlier press, so the count toward two starts again at
        // zero.
        confirmedSetDevCapsMap = new HashMap<SensorConnection, Boolean>();
        confirmedSetPairedAntIdMap = new HashMap<SensorConnection, Boolean>();

        // iterate through the SensorConnections
        for (final SensorConnection connection : mainServiceConnection.getSensorConnections()) {

            // grab the bike trainer capability if we have it, and set type
            final BikeTrainer currentCapability = (BikeTrainer) connection.getCurrentCapability(Capability.CapabilityType.BikeTrainer);
            if (currentCapability != null) {
                L.i("Setting bike trainer type");
                // Reads the current capabilities and changes only the crank type before sending
                // the value back as an int, so the rest matches what getDeviceCapabilities
                // returned.
                DeviceCapabilities deviceCapabilities = currentCapability.getDeviceCapabilities();
                deviceCapabilities.setCrankType(BikePowerTypes.CrankType.STAGES_CRANK_TYPE_STANDARD);
                currentCapability.sendSetDeviceCapabilities(deviceCapabilities.getAsInt());
                // Sent straight after the capability write, with no delay on this path.
                currentCapability.sendSetPairedAntId(0);
            }

            // grab the control point capability if we have it, and set values
            final StagesCTRLPT control = (StagesCTRLPT) connection.getCurrentCapability(Capability.CapabilityType.StagesControlPoint);
            if (control != null) {
                L.i("Settings crank type");
                // Any id other than the left device's id, known or not, selects rightDevice.
                PairDevice device = connection.getId().equals(leftDevice.getDeviceId()) ? leftDevice : rightDevice;
                // Crank position and bike type are converted from the stored device's ints, while
                // the pairing is always set to SOLO.
                control.setCrankType(
                        BikePowerTypes.CrankPosition.fromInt(device.getCrankPosition()),
                        BikePowerTypes.CrankPairing.SOLO,
                        BikePowerTypes.BikeTypeV3.fromInt(device.getBikeType()));

                // The paired ANT ID write runs 500 ms after the crank-type write. The Handler is
                // created on the click's thread, so the Runnable runs on that thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        control.setPairedAntId(0);
                    }
                }, 500);
            }
        }
    }

    /**
     * Called after each recorded response. It does nothing until each map has exactly two keys,
     * then reports success only if every stored flag is true.
     */
    private void checkUnpairDone() {

        // Responses can arrive after the fragment is detached, and without an activity no dialog
        // can be built.
        if (getActivity() == null) {
            return;
        }

        L.i("Confirmed dev caps " + confirmedSetDevCapsMap.size());
        L.i("Confirmed paired ANT ID map " + confirmedSetPairedAntIdMap.size());
        // Two entries per map means one per connection for a left and right pair. With three
        // connections the sizes pass two and no dialog appears. A later response that overwrites a
        // key keeps the size at two and shows the dialog again.
        if (confirmedSetDevCapsMap.size() == 2 && confirmedSetPairedAntIdMap.size() == 2) {

            boolean success = true;
            // check all of the set dev caps responses
            for (final boolean value : confirmedSetDevCapsMap.values()) {
                if (!value) {
                    success = false;
                    break;
                }
            }
            // check all of the set paired ID responses
            for (final boolean value : confirmedSetPairedAntIdMap.values()) {
                if (!value) {
                    success = false;
                    break;
                }
            }

            // alert dialog of the result
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Success uses a positive button with an empty handler, while failure uses a neutral
            // button that dismisses explicitly.
            if (success) {
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) { }
                });
                builder.setTitle("SUCCESS");
                builder.setMessage("Devices are no longer paired.");
                builder.create().show();
            } else {
                builder.setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setTitle("FAILED");
                builder.setMessage("Could not unpair devices.");
                builder.create().show();
            }
        }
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
    public void onResume() {
        super.onResume();
        // Re-attaches the listeners dropped in onPause, but only if the service is already bound;
        // otherwise the observer's connect callback attaches them.
        if (mainServiceConnection != null && mainServiceConnection.isBound()) {
            serviceObserver.onMainServiceConnected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners are dropped whenever the fragment leaves the foreground; they are added
        // again on resume or when the service reconnects.
        removeAllListeners();
    }

    @Override
    public void onDestroy() {
        // Null when onCreateView returned early without an activity, so there is nothing to remove
        // or unbind.
        if (mainServiceConnection != null) {
            removeAllListeners();
            mainServiceConnection.unbind();
        }
        super.onDestroy();
    }

    private void removeAllListeners() {
        // Clears every listener on each connection, then removes the tracked trainer and
        // control-point listeners from any capability still present.
        for (final SensorConnection connection : mainServiceConnection.getSensorConnections()) {
            // This also removes the connection listeners made by createSensorConnectionListener,
            // so a trainer detected while paused is not attached until listeners are added again.
            connection.removeAllListeners();
            BikeTrainer currentCapability = (BikeTrainer) connection.getCurrentCapability(Capability.CapabilityType.BikeTrainer);
            if (currentCapability != null) {
                for (final BikeTrainer.Listener listener : bikeTrainerListeners) {
                    currentCapability.removeListener(listener);
                }
            }
            StagesCTRLPT control = (StagesCTRLPT) connection.getCurrentCapability(Capability.CapabilityType.StagesControlPoint);
            if (control != null) {
                for (final StagesCTRLPT.Listener listener : controlPointListeners) {
                    control.removeListener(listener);
                }
            }
        }
        // Emptied so the next attach pass tracks only the listeners it adds itself.
        bikeTrainerListeners.clear();
        controlPointListeners.clear();
    }
}

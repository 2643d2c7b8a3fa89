/*
 * Shows and edits a power meter's settings on the tools screen, filling one set of text views from
 * two sources. A StagesCTRLPT listener receives values and posts each to the views through
 * runOnUiThread. Its handlers form a read chain that starts with getSettings: onSettings requests
 * the serial number, onSerialNumber requests the nonlinear values, onNonlinearValues requests the
 * gyro state, and onGyroEnabled requests the crank orientation. A local broadcast receiver,
 * registered in onCreate for five response actions, writes the same views directly. Hidden crank
 * length and orientation controls appear after four long left swipes, and the unpair button shows
 * for DUO pairing or a non-standard crank type.
 */
package com.drabetec.utility.ui.tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.capabilities.BikeTrainer;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.StagesCTRLPT;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.drabetec.utility.R;
import com.drabetec.utility.service.MainServiceConnection;
import com.drabetec.utility.ui.ServiceFragment2;

import stages.BikePowerTypes;
import stages.DeviceCapabilities;

public class ToolsFragment extends ServiceFragment2 {

    private static final Logger L = new Logger("Tools");

    /**
     * The incoming sensor connection object.  This should be non-null when the fragment is active.
     */
    private SensorConnection mSensorConnection;

    private View mView;
    private TextView connectionText;
    private TextView serialNumberText;
    private TextView networkIdText;
    private TextView calibrationTypeText;
    private TextView tempSlopeText;
    private TextView slopeText;
    private TextView crankLengthText;
    private TextView dpotText;
    public Button unpairButton;
    private TextView deviceTypeText;
    public Spinner crankLengthSpinner;
    public Button setCrankLengthButton;
    public Spinner orientationSpinner;
    public Button setOrientationButton;
    /**
     * 0 means no spinner entry has been reported yet; the set button sends only values above 0.
     */
    private double crankLengthCandidate = 0;
    private Switch gyroSwitch;
    private TextView orientationText;

    /**
     * Sent as is if the orientation spinner never reports a selection; otherwise it holds the
     * parsed spinner entry.
     */
    private int orientationCandidate = 1;

    private MainServiceConnection mMainServiceConnection;

    /**
     * In pixels along x. Because deltaX is end minus start, a swipe counts only when the finger
     * lifts more than 400 pixels left of where it went down.
     */
    final float MIN_SWIPE_DISTANCE = -400;

    /**
     * The touch-down and touch-up positions and the run of qualifying swipes are kept across calls
     * by the touch listener.
     */
    float x1;
    float x2;
    int swipeCount = 0;

    /**
     * The listener for the incoming sensor connection.
     */
    private SensorConnection.Listener mSensorConnectionListener;

    private Activity mActivity;

    /**
     * Set once, either when the private service connection connects or when the capability is
     * detected later. The handlers in mStagesControlListener use it unchecked, since that listener
     * is added only after this field is set.
     */
    private StagesCTRLPT mStagesCTRLPT;

    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Cached from onSettings. unpairClicked needs both values to rewrite the crank type as SOLO,
     * and it skips the control-point path while either one is null.
     */
    private BikePowerTypes.BikeTypeV3 mBikeType;
    private BikePowerTypes.CrankPosition mCrankPosition;

    private final StagesCTRLPT.Listener mStagesControlListener = new StagesCTRLPT.Listener() {

        @Override
        public void onDacValue(final int dac) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dpotText.setText(dac + "");
                }
            });
        }

        @Override
        public void onSlopeValue(final double value) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // %.05f shows five decimals, so 0.0234567 becomes 0.02346.
                    slopeText.setText(String.format("%.05f", value));
                }
            });
        }

        @Override
        public void onSerialNumber(final long serialNumber) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    serialNumberText.setText(serialNumber + "");
                }
            });

            // Next link in the read chain: the nonlinear values are requested once the serial
            // number arrives.
            mStagesCTRLPT.getNonlinearValues();
        }

        @Override
        public void onGyroEnabled(final boolean enabled) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gyroSwitch.setChecked(enabled);
                    // Shown again here because the device-info broadcast hides the switch.
                    gyroSwitch.setVisibility(View.VISIBLE);
                }
            });

            // Last request in the chain; its reply only updates the orientation text.
            mStagesCTRLPT.getCrankOrientation();
        }

        @Override
        public void onCrankOrientation(final int orientation) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    orientationText.setText(String.format("%d", orientation));
                }
            });
        }

        @Override
        public void onSettings(final int antId, int pairedAntId, final double slope, final double tempSlope, final double crankLength, final int dac, final BikePowerTypes.CrankPosition crankPosition, final BikePowerTypes.CrankPairing crankPairing, final BikePowerTypes.BikeTypeV3 bikeType, int version) {
            if (mActivity == null)
                L.e("No activity available");
            mBikeType = bikeType;
            mCrankPosition = crankPosition;
            final String deviceTypeString;
            // With both values present the text reads bike type then crank position. If either is
            // null, the text becomes "General " with a trailing space.
            if (mBikeType != null && mCrankPosition != null) {
                deviceTypeString = String.format("%s %s", bikeType.toString(), crankPosition.toString());
            } else {
                deviceTypeString = String.format("%s %s", "General", "");
            }

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    networkIdText.setText(antId + "");
                    slopeText.setText(String.format("%.05f", slope));
                    tempSlopeText.setText(String.format("%.05f", tempSlope));
                    crankLengthText.setText(crankLength + "");
                    dpotText.setText(dac + "");
                    deviceTypeText.setText(deviceTypeString);
                    // This request is issued inside the posted runnable, so the serial-number
                    // request goes out only after the settings are on screen.
                    mStagesCTRLPT.getSerialNumber();
                    // Only DUO pairing offers unpairing; any other pairing hides the button.
                    if (crankPairing.equals(BikePowerTypes.CrankPairing.DUO)) {
                        showUnpairButton();
                    } else {
                        hideUnpairButton();
                    }
                }
            });
        }

        @Override
        public void onNonlinearValues(final double threshold, final double adjustUp, final double adjustDown) {
            super.onNonlinearValues(threshold, adjustUp, adjustDown);
            L.i(String.format("Nonlinear values received %.04f, %.04f, %.04f", threshold, adjustUp, adjustDown));

            // Requested before posting the UI update, continuing the chain toward gyro and
            // orientation.
            mStagesCTRLPT.getGyroEnabled();

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Exactly 0, 1 and 1 gives A. Values inside the narrow windows around 3.0,
                    // 1.015 and 0.992 give C. Anything else gives B; for example, 3.0, 1.02 and
                    // 0.992 falls outside the adjustUp window and shows B.
                    if (threshold == 0d && adjustUp == 1d && adjustDown == 1d) {
                        calibrationTypeText.setText("A");
                    }
                    else if (threshold >=2.95 && threshold <=3.05 && adjustUp >=1.0145 && adjustUp <=1.0155 && adjustDown >=0.9915 && adjustDown <=0.9925) {
                        calibrationTypeText.setText("C");
                    } else {
                        calibrationTypeText.setText("B");
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LocalBroadcastManager delivers only these five actions to the receiver, so the if chain
        // below has a branch for each one.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("INTENT_ON_GET_DEVICE_INFO_RESPONSE");
        intentFilter.addAction("INTENT_ON_GET_CALIBRATION_INFO_RESPONSE");
        intentFilter.addAction("INTENT_ON_GET_CRANK_LENGTH_RESPONSE");
        intentFilter.addAction("INTENT_ON_SET_CRANK_LENGTH_RESPONSE");
        intentFilter.addAction("INTENT_ON_GET_DEVICE_CAPABILITIES_RESPONSE");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("INTENT_ON_GET_DEVICE_INFO_RESPONSE")) {
                    // Any missing extra shows as -1 through these defaults.
                    int AntId = intent.getIntExtra("AntId", -1);
                    long SerialNumber = intent.getLongExtra("SerialNumber", -1);

                    // A device-info broadcast resets the calibration type to A, hides the gyro
                    // switch and shows orientation as N/A. A later onGyroEnabled makes the switch
                    // visible again.
                    calibrationTypeText.setText("A");
                    networkIdText.setText("" + AntId);
                    serialNumberText.setText(SerialNumber + "");
                    gyroSwitch.setVisibility(View.INVISIBLE);
                    orientationText.setText("N/A");
                } else if (action.equals("INTENT_ON_GET_CALIBRATION_INFO_RESPONSE")) {
                    double TempSlope = intent.getDoubleExtra("TempSlope", -1);
                    double Slope = intent.getDoubleExtra("Slope", -1);
                    int dpot = intent.getIntExtra("dpot", -1);

                    tempSlopeText.setText(String.format("%.05f", TempSlope));
                    slopeText.setText(String.format("%.05f", Slope));
                    dpotText.setText(dpot + "");
                } else if (action.equals("INTENT_ON_GET_CRANK_LENGTH_RESPONSE")) {
                    double CrankLength = intent.getDoubleExtra("CrankLength", -1);
                    crankLengthText.setText(CrankLength + "");
                } else if (action.equals("INTENT_ON_SET_CRANK_LENGTH_RESPONSE")) {
                    // Only a success updates the shown length and hides the crank length controls.
                    // The orientation controls revealed by swiping stay visible.
                    boolean success = intent.getBooleanExtra("success", false);
                    if (success) {
                        double CrankLength = intent.getDoubleExtra("CrankLength", -1);
                        crankLengthText.setText(CrankLength + "");
                        Toast.makeText(mActivity, "Crank length successfully updated", Toast.LENGTH_SHORT).show();
                        crankLengthSpinner.setVisibility(View.INVISIBLE);
                        setCrankLengthButton.setVisibility(View.INVISIBLE);
                    } else {
                        Toast.makeText(mActivity, "Crank length not updated successfully", Toast.LENGTH_SHORT).show();
                    }
                } else if (action.equals("INTENT_ON_GET_DEVICE_CAPABILITIES_RESPONSE")) {
                    int capsAsInt = intent.getIntExtra("Capabilities", -1);
                    DeviceCapabilities deviceCapabilities = new DeviceCapabilities(capsAsInt);
                    // An unknown bike code shows as GENERAL, as on the pair screen.
                    deviceTypeText.setText((deviceCapabilities.bikeType != null ? deviceCapabilities.bikeType : BikePowerTypes.BikeType.STAGES_BIKE_TYPE_GENERAL).name);
                    // A standard crank type hides unpairing; any other crank type shows it.
                    if (deviceCapabilities.crankType.equals(BikePowerTypes.CrankType.STAGES_CRANK_TYPE_STANDARD))
                        hideUnpairButton();
                    else
                        showUnpairButton();
                }
            }
        };
        // Registered for the fragment's whole life; the matching unregister call is in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
        // Keeps the host window's screen on; nothing in this class clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflater.getContext().getResources();
        // Inflated without a parent, because the fragment framework attaches the returned view
        // itself.
        mView = inflater.inflate(R.layout.tools_fragment, null);
        connectionText = (TextView) mView.findViewById(R.id.connection_status);

        serialNumberText = (TextView) mView.findViewById(R.id.tools_serial_number);
        networkIdText = (TextView) mView.findViewById(R.id.tools_network_id);
        crankLengthText = (TextView) mView.findViewById(R.id.tools_crank_length);
        slopeText = (TextView) mView.findViewById(R.id.tools_slope);
        tempSlopeText = (TextView) mView.findViewById(R.id.tools_temp_slope);
        dpotText = (TextView) mView.findViewById(R.id.tools_dpot);
        deviceTypeText = (TextView) mView.findViewById(R.id.tools_device_type);
        calibrationTypeText = (TextView) mView.findViewById(R.id.tools_calibration_type);
        orientationText = (TextView) mView.findViewById(R.id.tools_orientation);

        crankLengthSpinner = (Spinner) mView.findViewById(R.id.crank_length_spinner);
        orientationSpinner = (Spinner) mView.findViewById(R.id.orientation_spinner);
        setCrankLengthButton = (Button) mView.findViewById(R.id.set_crank_length);
        setOrientationButton = (Button) mView.findViewById(R.id.set_orientation_button);
        unpairButton = (Button) mView.findViewById(R.id.tools_unpair_button);
        gyroSwitch = (Switch) mView.findViewById(R.id.tools_gyro_switch);

        unpairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unpairClicked();
            }
        });

        // A toggle sends the new state only once a control point exists. setChecked in
        // onGyroEnabled also fires this listener when the state changes, which sends the device's
        // value back to it.
        gyroSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                if (mStagesCTRLPT != null) {
                    mStagesCTRLPT.setGyroEnabled(enabled);
                }
            }
        });


        // This private connection, separate from the base class's, is what finds the control
        // point. Its observer reads mSensorConnectionListener when it runs, not when it is
        // created, and that field is assigned further down.
        mMainServiceConnection = new MainServiceConnection(getContext(), new MainServiceConnection.Observer() {
            @Override
            public void onMainServiceConnected() {
                // Takes only the first sensor connection. The collection must not be empty,
                // because next() on an empty iterator throws NoSuchElementException.
                mSensorConnection = mMainServiceConnection.getSensorConnections().iterator().next();
                mSensorConnection.addListener(mSensorConnectionListener);

                // Skipped when onNewCapabilityDetected has already found the control point.
                // Otherwise getSettings starts the read chain.
                if (mStagesCTRLPT == null) {
                    mStagesCTRLPT = (StagesCTRLPT) mSensorConnection.getCurrentCapability(Capability.CapabilityType.StagesControlPoint);
                    if (mStagesCTRLPT != null) {
                        mStagesCTRLPT.addListener(mStagesControlListener);
                        mStagesCTRLPT.getSettings();
                    }
                }
            }
            @Override
            public void onMainServiceDisconnected() {

                mSensorConnection.removeListener(mSensorConnectionListener);

                mSensorConnection = null;
            }
        });

        // Only capability detection is acted on; state changes and errors are ignored.
        mSensorConnectionListener = new SensorConnection.Listener() {

            @Override
            public void onSensorConnectionStateChanged(SensorConnection connection, HardwareConnectorEnums.SensorConnectionState newState) {
            }

            @Override
            public void onSensorConnectionError(SensorConnection connection, HardwareConnectorEnums.SensorConnectionError e) {
            }

            @Override
            public void onNewCapabilityDetected(SensorConnection connection, Capability.CapabilityType capabilityType) {
                // Handles a control point that appears after the service connected. The null check
                // keeps the control listener from being added twice and the chain from restarting.
                if (capabilityType.equals(Capability.CapabilityType.StagesControlPoint)) {
                    if (mStagesCTRLPT == null) {
                        mStagesCTRLPT = (StagesCTRLPT) mSensorConnection.getCurrentCapability(Capability.CapabilityType.StagesControlPoint);
                        mStagesCTRLPT.addListener(mStagesControlListener);
                        mStagesCTRLPT.getSettings();
                    }
                }
            }
        };

        // Entries come from string arrays and are parsed as numbers on selection, so every entry
        // must be numeric. For example, "172.5" becomes 172.5 for crank length, and orientation
        // entries must parse as integers.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.crank_length_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        crankLengthSpinner.setAdapter(adapter);

        crankLengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                crankLengthCandidate = Double.parseDouble(adapterView.getItemAtPosition(i).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(getActivity(),
                R.array.orientation_array, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orientationSpinner.setAdapter(adapter2);

        orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                orientationCandidate = Integer.parseInt(adapterView.getItemAtPosition(i).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        setCrankLengthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the send while the candidate is still 0, that is, before any selection.
                if (crankLengthCandidate > 0)
                    sendCrankLength(crankLengthCandidate);
            }
        });
        setOrientationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Orientation goes only through the control point; without one the click does
                // nothing.
                if (mStagesCTRLPT != null)
                    mStagesCTRLPT.setCrankOrientation(orientationCandidate);
            }
        });


        // Four long left swipes in a row reveal the crank length and orientation controls
        mView.setOnTouchListener(new View.OnTouchListener() {
            // Example: down at x=900 and up at x=450 gives deltaX -450, which is below -400, so
            // the count rises. Up at x=600 gives -300, which resets the count to 0. Other actions
            // leave the count as it is.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        x1 = motionEvent.getX();
                        break;

                    case MotionEvent.ACTION_UP:
                        x2 = motionEvent.getX();
                        float deltaX = x2 - x1;

                        if (deltaX < MIN_SWIPE_DISTANCE) {
                            swipeCount++;
                        } else {
                            swipeCount = 0;
                        }

                        break;
                }
                // Checked after every event. Reaching four resets the count, so another four
                // consecutive swipes are needed before this runs again.
                if (swipeCount >= 4) {
                    swipeCount = 0;
                    crankLengthSpinner.setVisibility(View.VISIBLE);
                    setCrankLengthButton.setVisibility(View.VISIBLE);
                    orientationSpinner.setVisibility(View.VISIBLE);
                    setOrientationButton.setVisibility(View.VISIBLE);
                }
                // Consuming every event, ACTION_DOWN included, is what makes the view receive the
                // matching ACTION_UP.
                return true;
            }
        });

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity stays null when the context is not an Activity, yet the control listener posts
        // through it.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * Hook from the base class, separate from the private observer above. It reads device info,
     * calibration, crank length and capabilities over the base's sensor connection, and only logs
     * an error when there is no connection.
     */
    @Override
    protected void onMainServiceConnected() {
        final SensorConnection connection = getSensorConnection();
        if (connection != null) {
            getDeviceInfo(connection);
            getCalibrationInfo(connection);
            getCrankLength(connection);
            getDeviceCapabilities(connection);
        } else {
            L.e("Sensor connection in fragment was null");
        }
    }

    @Override
    protected void onMainServiceDisconnected() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only the listener and mMainServiceConnection are released here. mStagesCTRLPT and its
     * listener are kept until onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener stops the private connection from calling into this fragment once
        // its views are gone.
        if (mSensorConnection != null) {
            mSensorConnection.removeListener(mSensorConnectionListener);
            mSensorConnection = null;
        }
        if (mMainServiceConnection != null) {
            mMainServiceConnection.unbind();
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the onCreate registration and detaches the control listener that onDestroyView
        // left in place.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        if (mStagesCTRLPT != null) {
            mStagesCTRLPT.removeListener(mStagesControlListener);
        }
        super.onDestroy();
    }

    /**
     * Left empty; the serial number reaches the screen from the broadcast receiver and from
     * onSerialNumber instead.
     */
    @Override
    protected void onGetDeviceInfoResponse(long SerialNumber) {
    }
    /**
     * connectedStatus is a string resource id, because TextView.setText(int) looks the id up. A
     * plain number that is not a valid id would throw Resources.NotFoundException.
     */
    @Override
    protected void setConnectedState(int connectedStatus) {
        connectionText.setText(connectedStatus);
    }

    @Override
    protected void setDisconnectedState(int disconnectedStatus) {
        connectionText.setText(disconnectedStatus);
    }

    /**
     * Falls back to the GENERAL name for a null bike type, the same fallback the capabilities
     * broadcast uses.
     */
    private String getDeviceTypeName(BikePowerTypes.BikeTypeV3 bikeType) {
        if (bikeType != null) {
            return bikeType.name;
        } else {
            L.w("Unknown device type", bikeType);
            return BikePowerTypes.BikeType.STAGES_BIKE_TYPE_GENERAL.name;
        }
    }

    /**
     * Sends the length two ways in one attempt: through the base class's setCrankLength and, when
     * one has been found, through the control point. Without a base connection nothing is sent at
     * all.
     */
    private void sendCrankLength(final double crankLength) {
        SensorConnection connection;
        if ((connection = getSensorConnection()) != null) {
            setCrankLength(connection, crankLength);
            if(mStagesCTRLPT!=null) {
                mStagesCTRLPT.setCrankLength(crankLength);
            }
        } else {
            L.e("SENSOR CONNECTION IS NULL");
        }
    }

    private void unpairClicked() {
        // Walks every connection, and a single connection can take both paths below, which shows
        // two toasts.
        for (SensorConnection sensorConnection : mMainServiceConnection.getSensorConnections()) {
            final BikeTrainer bikeTrainer = (BikeTrainer) sensorConnection.getCurrentCapability(Capability.CapabilityType.BikeTrainer);
            if (bikeTrainer != null) {
                final DeviceCapabilities deviceCapabilities = bikeTrainer.getDeviceCapabilities();
                // Clears the pairing in two steps: first the capabilities word is resent with a
                // standard crank type, then the paired ANT id is set to 0. Only the second step's
                // result decides the toast.
                deviceCapabilities.setCrankType(BikePowerTypes.CrankType.STAGES_CRANK_TYPE_STANDARD);
                bikeTrainer.sendSetDeviceCapabilities(deviceCapabilities.getAsInt());

                if (bikeTrainer.sendSetPairedAntId(0)) {
                    hideUnpairButton();
                    Toast.makeText(getActivity(), R.string.device_unpair_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.device_unpair_failure, Toast.LENGTH_SHORT).show();
                }
            }
            final StagesCTRLPT stagesCapability = (StagesCTRLPT) sensorConnection.getCurrentCapability(Capability.CapabilityType.StagesControlPoint);
            // Needs mBikeType and mCrankPosition from onSettings, so this path is skipped until
            // settings have arrived. It keeps the cached position and type and changes only the
            // pairing to SOLO.
            if (stagesCapability != null && mBikeType != null && mCrankPosition != null) {
                if (stagesCapability.setCrankType(mCrankPosition, BikePowerTypes.CrankPairing.SOLO, mBikeType)) {
                    hideUnpairButton();
                    Toast.makeText(getActivity(), R.string.device_unpair_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.device_unpair_failure, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void showUnpairButton() {
        unpairButton.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the button's layout space, unlike GONE.
     */
    public void hideUnpairButton() {
        unpairButton.setVisibility(View.INVISIBLE);
    }

}

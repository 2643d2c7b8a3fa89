/*
 * Gives a screen for reading and writing a meter's settings through its control-point capability.
 * When the bound service connects, the activity takes the first sensor connection and attaches a
 * listener, and readData asks the control point for its settings. Each reply fills its widgets on
 * the UI thread and requests the next value, so the settings are read as a chain rather than all
 * at once. Buttons parse their text fields and send single set commands. The two force-calibration
 * buttons record which phase a result belongs to so the loaded-minus-unloaded difference can be
 * shown. Every command goes through getControlPointCapability, which fetches the control point
 * lazily and returns false until it exists.
 */
package com.drabetec.tools;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.StagesCTRLPT;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.drabetec.utility.R;
import com.drabetec.utility.service.MainServiceConnection;

import java.util.Locale;

import stages.BikePowerTypes;

public class ToolsPlusActivity extends AppCompatActivity {
    private static final String TAG = "TOOLS_PLUS";

    /**
     * Created in onCreate; unbound in onPause only when a sensor connection is held at that
     * moment.
     */
    private MainServiceConnection mMainServiceConnection;
    /**
     * Set when the service connects and cleared on disconnect or pause; getControlPointCapability
     * checks it for null before fetching the control point.
     */
    private SensorConnection mSensorConnection;
    private SensorConnection.Listener mSensorConnectionListener;

    private EditText slopeInput;
    private EditText antInput;
    /**
     * Bound to the view with id paired_ant_id_input; its text is sent as the settle time and
     * onSettleTime writes into it.
     */
    private EditText settleTimeInput;
    private EditText dacInput;
    private EditText tempSlopeInput;
    private EditText crankLengthInput;
    private TextView unloadedLabel;
    private TextView loadedLabel;
    private TextView diffLabel;
    private TextView temperatureLabel;
    private Button setSlopeButton;
    private Button setAntButton;
    private Button setSettleTimeButton;
    private Button setDacButton;
    private Button setTempSlopeButton;
    private Button setCrankLengthButton;
    private Button calibrateDacButton;
    private Button setCrankTypeButton;
    private Button setCrankOrientationButton;

    // Unloaded calibration button.
    private Button unloadedButton;
    // Loaded calibration button.
    private Button loadedButton;
    // On-board gyro enabled checkbox.
    private CheckBox gyroEnabledCheckbox;

    // Crank type spinner.
    private Spinner crankTypeSpinner;

    // Crank orientation spinner.
    private Spinner crankOrientationSpinner;

    // 0 = unloaded, 1 = loaded.
    private int calibrationPhase;
    /**
     * Last result of each calibration phase, starting at 0, so a loaded result of 1500 with no
     * unloaded run yet shows a difference of 1500.
     */
    private int unloadedResult = 0;
    private int loadedResult = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools_plus);
        // Shows the up arrow in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mMainServiceConnection = new MainServiceConnection(this, new MainServiceConnection.Observer() {
            @Override
            public void onMainServiceConnected() {
                // Uses only the first connection the service returns; if the collection is empty,
                // next() throws NoSuchElementException.
                mSensorConnection = mMainServiceConnection.getSensorConnections().iterator().next();
                mSensorConnection.addListener(mSensorConnectionListener);
                // This sends nothing if the control point is not detected yet;
                // onNewCapabilityDetected calls readData again once more capabilities arrive.
                readData();
            }

            @Override
            public void onMainServiceDisconnected() {
                // Only the connection is cleared here, so a control point already cached in
                // mStagesCTRLPT stays in use.
                mSensorConnection.removeListener(mSensorConnectionListener);
                mSensorConnection = null;
            }
        });

        mSensorConnectionListener = new SensorConnection.Listener() {
            @Override
            public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState newState) {

            }

            @Override
            public void onNewCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType) {
                // Each newly detected capability reruns readData, so once the control point exists
                // every later detection sends getSettings again and restarts the read chain.
                readData();
            }

            @Override
            public void onSensorConnectionError(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionError sensorConnectionError) {

            }


        };

        slopeInput = (EditText) findViewById(R.id.slope_input);
        antInput = (EditText) findViewById(R.id.ant_id_input);
        settleTimeInput = (EditText) findViewById(R.id.paired_ant_id_input);
        dacInput = (EditText) findViewById(R.id.dac_input);
        tempSlopeInput = (EditText) findViewById(R.id.temp_slope_input);
        crankLengthInput = (EditText) findViewById(R.id.crank_length_input);
        unloadedLabel = (TextView) findViewById(R.id.unloaded_label);
        loadedLabel = (TextView) findViewById(R.id.loaded_label);
        diffLabel = (TextView) findViewById(R.id.diff_label);
        temperatureLabel = (TextView) findViewById(R.id.temperature_label);
        setSlopeButton = (Button) findViewById(R.id.set_slope_button);
        setAntButton = (Button) findViewById(R.id.set_ant_button);
        setSettleTimeButton = (Button) findViewById(R.id.set_paired_ant_id_button);
        setDacButton = (Button) findViewById(R.id.set_dac_button);
        setTempSlopeButton = (Button) findViewById(R.id.set_temp_slope_button);
        setCrankLengthButton = (Button) findViewById(R.id.set_crank_length_button);
        calibrateDacButton = (Button) findViewById(R.id.calibrate_dac_button);
        setCrankTypeButton = (Button) findViewById(R.id.set_crank_type_button);
        setCrankOrientationButton = (Button) findViewById(R.id.set_crank_orientation_button);
        unloadedButton = (Button) findViewById(R.id.unloaded_button);
        loadedButton = (Button) findViewById(R.id.loaded_button);
        gyroEnabledCheckbox = (CheckBox) findViewById(R.id.checkboxGyroEnabled);
        crankTypeSpinner = (Spinner) findViewById(R.id.crank_type_spinner);
        crankOrientationSpinner = (Spinner) findViewById(R.id.crank_orientation_spinner);

        // Each setter first makes sure the control point is fetched, and does nothing before the
        // meter's control point is known. parseDouble, parseInt and parseLong throw
        // NumberFormatException on empty or non-numeric text, and nothing here catches it.
        setSlopeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getControlPointCapability()) return;
                // Text such as "1.2345" becomes 1.2345; the Locale.US formatting used when the
                // field is filled keeps a dot separator that parseDouble accepts.
                mStagesCTRLPT.setSlope(Double.parseDouble(slopeInput.getText().toString()));
            }
        });

        setTempSlopeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getControlPointCapability()) return;
                mStagesCTRLPT.setTempSlope(Double.parseDouble(tempSlopeInput.getText().toString()));
            }
        });

        setCrankLengthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getControlPointCapability()) return;
                mStagesCTRLPT.setCrankLength(Double.parseDouble(crankLengthInput.getText().toString()));
            }
        });

        setDacButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getControlPointCapability()) return;
                // The DAC value must be whole-number text, e.g. "512".
                mStagesCTRLPT.setDAC(Integer.parseInt(dacInput.getText().toString()));
            }
        });

        setAntButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getControlPointCapability()) return;
                mStagesCTRLPT.setAntId(Integer.parseInt(antInput.getText().toString()));
            }
        });

        setSettleTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getControlPointCapability()) return;
                // Settle time is parsed as a long from the field bound to paired_ant_id_input.
                mStagesCTRLPT.setSettleTime(Long.parseLong(settleTimeInput.getText().toString()));
            }
        });

        calibrateDacButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getControlPointCapability()) return;
                mStagesCTRLPT.calibrateDac();
            }
        });

        setCrankTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getControlPointCapability()) return;

                // These defaults (road, left, solo) are sent when the selection is outside 0 to 7,
                // e.g. -1 when nothing is selected.
                BikePowerTypes.BikeTypeV3 bikeTypeV3 = BikePowerTypes.BikeTypeV3.V3_BIKE_TYPE_ROAD;
                BikePowerTypes.CrankPosition crankPosition = BikePowerTypes.CrankPosition.LEFT;
                BikePowerTypes.CrankPairing crankPairing = BikePowerTypes.CrankPairing.SOLO;

                // Positions follow the label array given to the adapter: 0 Left Only, 1 Right
                // Only, 2 Left Pair, 3 Right Pair, then IC and Smart for left and right. For
                // example, position 5 gives RIGHT, SOLO, IC. Cases 4 to 7 always keep SOLO
                // pairing.
                switch (crankTypeSpinner.getSelectedItemPosition()) {
                    case 0:
                        crankPosition = BikePowerTypes.CrankPosition.LEFT;
                        crankPairing = BikePowerTypes.CrankPairing.SOLO;
                        break;
                    case 1:
                        crankPosition = BikePowerTypes.CrankPosition.RIGHT;
                        crankPairing = BikePowerTypes.CrankPairing.SOLO;
                        break;
                    case 2:
                        crankPosition = BikePowerTypes.CrankPosition.LEFT;
                        crankPairing = BikePowerTypes.CrankPairing.DUO;
                        break;
                    case 3:
                        crankPosition = BikePowerTypes.CrankPosition.RIGHT;
                        crankPairing = BikePowerTypes.CrankPairing.DUO;
                        break;
                    case 4:
                        crankPosition = BikePowerTypes.CrankPosition.LEFT;
                        crankPairing = BikePowerTypes.CrankPairing.SOLO;
                        bikeTypeV3 = BikePowerTypes.BikeTypeV3.V3_BIKE_TYPE_IC;
                        break;
                    case 5:
                        crankPosition = BikePowerTypes.CrankPosition.RIGHT;
                        crankPairing = BikePowerTypes.CrankPairing.SOLO;
                        bikeTypeV3 = BikePowerTypes.BikeTypeV3.V3_BIKE_TYPE_IC;
                        break;
                    case 6:
                        crankPosition = BikePowerTypes.CrankPosition.LEFT;
                        crankPairing = BikePowerTypes.CrankPairing.SOLO;
                        bikeTypeV3 = BikePowerTypes.BikeTypeV3.V3_BIKE_TYPE_SMART;
                        break;
                    case 7:
                        crankPosition = BikePowerTypes.CrankPosition.RIGHT;
                        crankPairing = BikePowerTypes.CrankPairing.SOLO;
                        bikeTypeV3 = BikePowerTypes.BikeTypeV3.V3_BIKE_TYPE_SMART;
                        break;
                }

                // Position, pairing and bike type go to the meter in one command, so all three are
                // rewritten together.
                mStagesCTRLPT.setCrankType(crankPosition, crankPairing, bikeTypeV3);
            }
        });

        setCrankOrientationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getControlPointCapability()) return;
                // The spinner index is sent as-is. Index 0 is labelled "Unknown" and indexes 1 to
                // 8 match their labels, so choosing "3" sends 3; onCrankOrientation maps the reply
                // back the same way.
                mStagesCTRLPT.setCrankOrientation(crankOrientationSpinner.getSelectedItemPosition());
            }
        });

        unloadedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phase is stored before the capability check, because onCalibrateForce reads
                // it to decide which label the result belongs to.
                calibrationPhase = 0;
                if (!getControlPointCapability()) return;
                // Both phases send the same calibrateForce command; only calibrationPhase tells
                // the reply apart.
                mStagesCTRLPT.calibrateForce();
            }
        });

        loadedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calibrationPhase = 1;
                if (!getControlPointCapability()) return;
                mStagesCTRLPT.calibrateForce();
            }
        });

        // A click listener is used rather than a checked-change listener, so setChecked in
        // onGyroEnabled updates the box without sending a command back to the meter.
        gyroEnabledCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getControlPointCapability()) return;
                // isChecked already holds the toggled state when the click is delivered.
                mStagesCTRLPT.setGyroEnabled(gyroEnabledCheckbox.isChecked());
            }
        });

        // Set up variables for spinners.
        String[] spinnerArray = new String[]{"Left Only", "Right Only", "Left Pair", "Right Pair", "Left IC", "Right IC", "Left Smart", "Right Smart"};
        // The order of this array sets the positions that the crank-type switch and onSettings
        // rely on, so reordering it changes what is sent.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spinnerArray);

        // Set up crank type spinner.
        crankTypeSpinner.setAdapter(spinnerAdapter);

        // Set up orientation variables for spinners.
        spinnerArray = new String[]{"Unknown", "1", "2", "3", "4", "5", "6", "7", "8"};
        // Nine entries, so valid orientation indexes run from 0 to 8.
        spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spinnerArray);

        // Set up crank orientation spinner.
        crankOrientationSpinner.setAdapter(spinnerAdapter);
    }

    @Override
    protected void onResume() {
        // Binding is made only in onCreate; nothing here reconnects after onPause has unbound.
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If the service never connected, mSensorConnection is null and neither the listener
        // removal nor the unbind happens.
        if (mSensorConnection != null) {
            mSensorConnection.removeListener(mSensorConnectionListener);
            mSensorConnection = null;
            // The unbind comes after the listener is removed and the reference is cleared, so no
            // sensor callback reaches this screen afterwards.
            mMainServiceConnection.unbind();
        }
    }

    /**
     * Fetches the control point once and registers its listener once. Returns false until the
     * service has connected and the meter's control point has been detected.
     */
    private boolean getControlPointCapability() {
        // The fetch runs only while nothing is cached and a connection exists. Once mStagesCTRLPT
        // is set, later calls go straight to the return, even if the connection has since been
        // cleared.
        if (mStagesCTRLPT == null && mSensorConnection != null) {
            // Asks for the StagesControlPoint capability and casts it; the cast is needed to reach
            // the StagesCTRLPT setters and getters.
            mStagesCTRLPT = (StagesCTRLPT) mSensorConnection.getCurrentCapability(Capability.CapabilityType.StagesControlPoint);
            if (mStagesCTRLPT == null) {
                // Nothing is cached on failure, so the next button press or capability detection
                // tries again.
                return false;
            }
            // Each callback wraps its view changes in runOnUiThread, so widgets are only touched
            // on the main thread whatever thread the control point calls from. The follow-up
            // request is sent outside that runnable, right away.
            mStagesCTRLPT.addListener(new StagesCTRLPT.Listener() {

                @Override
                public void onDacValue(int val) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // String concatenation turns the int into text, e.g. 512 becomes
                            // "512".
                            dacInput.setText("" + val);
                        }
                    });
                }

                @Override
                public void onSlopeValue(double slope) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Four decimals with Locale.US, e.g. 1.23456 becomes "1.2346".
                            slopeInput.setText(String.format(Locale.US, "%.04f", slope));
                        }
                    });
                }

                @Override
                public void onHifiSlope(double slope) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Seven decimals; this overwrites the five-decimal slope written by
                            // onSettings, e.g. 1.2345678 stays "1.2345678".
                            slopeInput.setText(String.format(Locale.US, "%.07f", slope));
                        }
                    });
                    // A settle-time request follows the high-precision slope, so both version
                    // paths from onSettings meet at onSettleTime.
                    mStagesCTRLPT.getSettleTime();

                }

                @Override
                public void onTemperature(double temp) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the default locale, so the decimal separator may be a comma;
                            // this label is only shown, never parsed.
                            temperatureLabel.setText(String.format("%.02f", temp));
                        }
                    });
                }

                @Override
                public void onCalibrateForce(int result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the label for the current phase changes; the other phase keeps
                            // its last value for the difference.
                            if (calibrationPhase == 0) {
                                unloadedResult = result;
                                unloadedLabel.setText("" + result);
                            } else if (calibrationPhase == 1) {
                                loadedResult = result;
                                loadedLabel.setText("" + result);
                            }
                            // For example, loaded 2100 and unloaded 1800 show 300, and the label
                            // is recomputed after each phase's result.
                            diffLabel.setText("" + (loadedResult - unloadedResult));
                        }
                    });
                    // After each calibration result the temperature is requested; onTemperature
                    // then fills its label.
                    mStagesCTRLPT.getTemperature();
                }

                @Override
                public void onSerialNumber(long serialNumber) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only logs the serial number; no widget shows it.
                            Log.i(TAG, "Serial number is " + serialNumber);
                        }
                    });
                }

                @Override
                public void onConfirmPairingActive(boolean pairingActive) {
                    // Only logs whether pairing is active.
                    Log.i(TAG, "Pairing is " + (pairingActive ? "active" : "not active"));
                }

                @Override
                public void onSettings(final int antId, int pairedAntId, final double slope, final double tempSlope, final double crankLength, final int dac, final BikePowerTypes.CrankPosition crankPosition, final BikePowerTypes.CrankPairing crankPairing, final BikePowerTypes.BikeTypeV3 bikeTypeV3, int version) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The ANT id becomes plain integer text, e.g. 12345 becomes "12345".
                            antInput.setText("" + antId);
                            // Five decimals; for version 4 or higher, onHifiSlope later replaces
                            // this with seven.
                            slopeInput.setText(String.format(Locale.US, "%.05f", slope));
                            tempSlopeInput.setText(String.format(Locale.US, "%.04f", tempSlope));
                            // One decimal, e.g. 172.5.
                            crankLengthInput.setText(String.format(Locale.US, "%.01f", crankLength));
                            dacInput.setText("" + dac);

                            // IC and Smart bike types are matched on position alone and ignore
                            // pairing. Later branches ignore bike type, so a road RIGHT, DUO reply
                            // selects 3. A combination that matches no branch leaves the spinner
                            // unchanged.
                            if (bikeTypeV3 == BikePowerTypes.BikeTypeV3.V3_BIKE_TYPE_IC && crankPosition == BikePowerTypes.CrankPosition.LEFT) {
                                crankTypeSpinner.setSelection(4);
                            } else if (bikeTypeV3 == BikePowerTypes.BikeTypeV3.V3_BIKE_TYPE_IC && crankPosition == BikePowerTypes.CrankPosition.RIGHT) {
                                crankTypeSpinner.setSelection(5);
                            } else if (bikeTypeV3 == BikePowerTypes.BikeTypeV3.V3_BIKE_TYPE_SMART && crankPosition == BikePowerTypes.CrankPosition.LEFT) {
                                crankTypeSpinner.setSelection(6);
                            } else if (bikeTypeV3 == BikePowerTypes.BikeTypeV3.V3_BIKE_TYPE_SMART && crankPosition == BikePowerTypes.CrankPosition.RIGHT) {
                                crankTypeSpinner.setSelection(7);
                            } else if (crankPosition == BikePowerTypes.CrankPosition.LEFT && crankPairing == BikePowerTypes.CrankPairing.SOLO) {
                                crankTypeSpinner.setSelection(0);
                            } else if (crankPosition == BikePowerTypes.CrankPosition.RIGHT && crankPairing == BikePowerTypes.CrankPairing.SOLO) {
                                crankTypeSpinner.setSelection(1);
                            } else if (crankPosition == BikePowerTypes.CrankPosition.LEFT && crankPairing == BikePowerTypes.CrankPairing.DUO) {
                                crankTypeSpinner.setSelection(2);
                            } else if (crankPosition == BikePowerTypes.CrankPosition.RIGHT && crankPairing == BikePowerTypes.CrankPairing.DUO) {
                                crankTypeSpinner.setSelection(3);
                            }
                        }
                    });
                    // Version 4 or higher asks for the high-precision slope, whose reply then asks
                    // for settle time; older versions go straight to settle time.
                    if (version >= 4) {
                        mStagesCTRLPT.getHifiSlope();
                    } else {
                        mStagesCTRLPT.getSettleTime();
                    }

                }

                @Override
                public void onSettleTime(long settleTime) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            settleTimeInput.setText("" + settleTime);
                        }
                    });
                    // Continues the chain, with the gyro state read after the settle time.
                    mStagesCTRLPT.getGyroEnabled();
                }

                @Override
                public void onGyroEnabled(boolean enabled) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // setChecked does not fire the checkbox's click listener, so this does
                            // not write the value back.
                            gyroEnabledCheckbox.setChecked(enabled);
                        }
                    });
                    // Two requests are sent back to back; the crank orientation reply ends the
                    // read chain.
                    mStagesCTRLPT.getNonlinearValues();
                    mStagesCTRLPT.getCrankOrientation();
                }

                @Override
                public void onCrankOrientation(int orientation) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The reply value is used directly as the spinner index, matching the
                            // "Unknown", "1" to "8" list.
                            crankOrientationSpinner.setSelection(orientation);
                        }
                    });
                }
            });
        }
        // Returns true whenever a control point is cached, even after the connection has been
        // cleared.
        return mStagesCTRLPT != null;
    }

    /**
     * The cached control point shared by all buttons and the listener callbacks; it is assigned
     * only in getControlPointCapability and never reset.
     */
    private StagesCTRLPT mStagesCTRLPT;

    /**
     * Starts the read chain with getSettings; before the control point is available it does
     * nothing.
     */
    private void readData() {
        if (getControlPointCapability()) {
            mStagesCTRLPT.getSettings();
        }
    }
}

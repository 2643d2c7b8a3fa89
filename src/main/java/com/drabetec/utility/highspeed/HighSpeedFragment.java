/*
 * Shows live force and torque from a connected power sensor and records each sample to CSV files
 * that can be shared by email. It has two data paths, chosen by the activity's STAGES_HIGH_SPEED
 * extra: raw FirmwareDebug packets, which it decodes and converts to force and torque using the
 * slope, crank length and strain ticks gathered by a local broadcast receiver, or StagesHighSpeed
 * samples that arrive already converted. Both paths feed one of the overloaded update methods,
 * which refresh the widgets and append to the shared HighSpeedWriter. The start, lap, delete and
 * email buttons drive the writer and start or stop streaming, and their enabled state follows the
 * connection state and the arrival of calibration data.
 */
package com.drabetec.utility.highspeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prinonor.common.codecs.Decode;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.FirmwareDebug;
import com.prinonor.connector.capabilities.StagesCTRLPT;
import com.prinonor.connector.capabilities.stages.StagesHighSpeed;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.drabetec.utility.R;
import com.drabetec.utility.ui.ServiceFragment2;
import com.drabetec.utility.ui.widgets.Widget;
import com.drabetec.utility.util.HighSpeedWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import stages.BikePowerTypes;

/**
 * Lifecycle order matters: onCreate registers the receiver and creates the writer, onCreateView
 * binds the buttons that ready() and the start and stop methods touch, and onPause stops streaming
 * and closes the writer before onDestroy unregisters the receiver.
 */
public class HighSpeedFragment extends ServiceFragment2 {

    private static final Logger L = new Logger("HighSpeed");
    /**
     * Multiplies raw gyro Z readings into the units used for the angle and cadence labels, and is
     * also added once to the slope when the capability value matches the IC bike type.
     */
    private static final double GYRO_ANGULAR_RATE_SENSITIVITY = 0.07;
    /**
     * Divisor that turns the scaled gyro Z rate into the value shown as gyro cadence; for example
     * a raw gyro Z of -100 gives (-100 * 0.07 * -1) / 6 ≈ 1.17.
     */
    private static final int CAD_TO_DEG_SEC = 6;
    private TextView serialNumber;
    private TextView connection;
    private FirmwareDebug.Listener listener;
    private Widget torque;
    private Widget force;
    private TextView label;
    private TextView debugDataLabel;
    private TextView x_accel_label;
    private TextView y_accel_label;
    private TextView x_gyro_label;
    private TextView y_gyro_label;
    private TextView z_gyro_label;
    private TextView z_gyro_cadence_label;
    private TextView adc_label;
    private TextView temp_label;
    private TextView cadence_label;
    private TextView min_label;
    private TextView max_label;
    private TextView lr_reception_label;
    /**
     * Ring buffer of the last 100 gyro cadence values, used with gyroZCadenceSum to keep a running
     * mean without re-summing.
     */
    private double[] gyroZCadenceValues;
    private BroadcastReceiver mBroadcastReceiver;
    private StagesHighSpeed.Listener scsHighSpeedListener;
    private StagesHighSpeed stagesHighSpeed;
    /**
     * True selects the StagesHighSpeed listener path, false selects the FirmwareDebug path in the
     * base class.
     */
    private boolean scsHighSpeedAvailable;

    /**
     * slope, crankLength and devCaps use -1 to mean "not received yet"; ready() and the
     * FirmwareDebug update both check for it.
     */
    private double slope=-1;
    private double crankLength =-1;
    private int devCaps=-1;
    /**
     * Zero-load ADC reading subtracted before applying the slope; ready() substitutes 890 when no
     * calibration result has arrived.
     */
    private int strainTicks=-1;
    private boolean running=false;
    private ImageButton start;
    private HighSpeedWriter writer;
    private double maxTorque=0;
    private double minTorque=0;
    private double maxForce=0;
    private double minForce=0;
    /**
     * Running sum of 8-bit timestamp deltas written as the time column on the FirmwareDebug path;
     * reset on start and on lap.
     */
    private int totalTime=0;
    /**
     * Last raw timestamp seen, shared by both update paths so each sample's delta can be computed;
     * reset to 0 on start and lap.
     */
    private double prevTimestamp=0;
    private double gyroZCadenceSum=0;
    private int gyroZCadencePosition =0;
    private int gyroZCadenceCount =0;
    private ImageButton delete;
    private ImageButton lap;
    private double gyro_angle=0;
    private ImageButton email;
    private final float Enabled = 1.0f;
    private final float Disabled = 0.3f;
    private StagesCTRLPT.Listener stagesCTRLPTListener;
    private StagesCTRLPT mStagesCTRLPT;
    /**
     * Adds accelerometer and ADC columns to FirmwareDebug CSV lines; set by the swipe gesture and
     * always by the FirmwareDebug start path.
     */
    private boolean writeDebugData=false;

    /**
     * Touch-down and touch-up Y positions for the hidden swipe gesture that reveals debug output.
     */
    float y1,y2;
    final float MIN_SWIPE_DISTANCE = 400;
    /**
     * Counts progress through the up-then-down swipe sequence; reaching 2 turns on debug output.
     */
    int swipeCount=0;
    /**
     * Last ADC values (at most 240) for getAverage; rollingAverageCount mirrors its size.
     */
    ArrayList<Integer> rollingAverage = new ArrayList<>();
    /**
     * Parallel lists holding the last four reception timestamps and right counts for
     * getReceptionAverage.
     */
    ArrayList<Integer> timestamps = new ArrayList<>();
    ArrayList<Integer> rightCounts = new ArrayList<>();
    int rollingAverageCount=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Java already zero-fills a new double array, so the loop only makes the empty ring buffer
        // explicit.
        gyroZCadenceValues = new double[100];
        for(int i = 0; i < 100; ++i) gyroZCadenceValues[i] = 0.0;

        scsHighSpeedAvailable = getActivity().getIntent().getBooleanExtra("STAGES_HIGH_SPEED", false);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("INTENT_ON_GET_DEVICE_INFO_RESPONSE");
        intentFilter.addAction("INTENT_ON_GET_CALIBRATION_INFO_RESPONSE");
        intentFilter.addAction("INTENT_ON_GET_CRANK_LENGTH_RESPONSE");
        intentFilter.addAction("INTENT_ON_GET_DEVICE_CAPABILITIES_RESPONSE");
        intentFilter.addAction("INTENT_ON_MANUAL_ZERO_CALIBRATION_RESULT");

        // Stores each calibration value from its response broadcast and calls ready() after each
        // one, so the buttons update as soon as the last value arrives.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("INTENT_ON_GET_CALIBRATION_INFO_RESPONSE")) {
                    slope = intent.getDoubleExtra("Slope",-1.0);
                    // If the capability value already matches the IC type, the gyro sensitivity is
                    // added to a newly received slope here; otherwise the capabilities branch adds
                    // it later.
                    if(devCaps==BikePowerTypes.BikeType.STAGES_BIKE_TYPE_IC.val && slope!=-1) {
                        slope += GYRO_ANGULAR_RATE_SENSITIVITY;
                    }
                    ready();
                } else if (action.equals("INTENT_ON_GET_CRANK_LENGTH_RESPONSE")) {
                    crankLength = intent.getDoubleExtra("CrankLength",-1);
                    ready();
                } else if (action.equals("INTENT_ON_GET_DEVICE_CAPABILITIES_RESPONSE")) {
                    int prevCaps = devCaps;
                    devCaps = intent.getIntExtra("Capabilities", -1);
                    BikePowerTypes.BikeType.getBikeTypeFromCapability(devCaps);
                    // Adds the sensitivity only when the value changes to the IC type and a slope
                    // is already known, so whichever response arrives second applies it once; for
                    // example capabilities first leaves slope at -1, then the slope branch adds
                    // 0.07.
                    if(devCaps==BikePowerTypes.BikeType.STAGES_BIKE_TYPE_IC.val && prevCaps!=devCaps && slope!=-1) {
                        slope+=GYRO_ANGULAR_RATE_SENSITIVITY;
                    }
                    ready();
                } else if(action.equals("INTENT_ON_MANUAL_ZERO_CALIBRATION_RESULT")) {
                    strainTicks = intent.getIntExtra("StrainTicks", -1);
                    ready();
                }
            }
        };
        //Need to get the slope, strain ticks, and crank length
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
        // Keeps the display on while this window is shown so a recording session isn't interrupted
        // by the screen timing out.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both data listeners forward to the matching update overload, which decodes, displays and
        // writes the sample.
        listener = new FirmwareDebug.Listener() {
            @Override
            public void onFirmwareDebugData(FirmwareDebug.Data data) {
                update(data);
            }
        };
        scsHighSpeedListener = new StagesHighSpeed.Listener(){
            @Override
            public void onHighSpeedData(StagesHighSpeed.Data data){
                update(data);
            }
        };
        stagesCTRLPTListener = new StagesCTRLPT.Listener(){
            @Override
            public void onLRReception(int curTimestamp, int rightCount, int totalCount) {
                super.onLRReception(curTimestamp, rightCount, totalCount);
                // The average is computed on the callback thread, and only the label update is
                // posted to the UI thread, since views may only be touched there.
                final double average = getReceptionAverage(curTimestamp, rightCount, totalCount);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lr_reception_label.setText(String.format("LR Reception: %.02f%%", (average*100)));
                    }
                });
            }
        };
        // Creating the writer clears any earlier recordings each time the fragment is created; if
        // it throws, writer stays null.
        try {
            writer = new HighSpeedWriter(getActivity());
            writer.deleteFiles();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_high_speed, container, false);

        torque = (Widget) rootView.findViewById(R.id.torque_widget);
        force = (Widget) rootView.findViewById(R.id.force_widget);
        serialNumber = (TextView) rootView.findViewById(R.id.serial_number);
        connection = (TextView) rootView.findViewById(R.id.connection_status);
        label = (TextView) rootView.findViewById(R.id.high_speed_label);
        debugDataLabel = (TextView) rootView.findViewById(R.id.high_speed_debug_label);
        x_accel_label = (TextView) rootView.findViewById(R.id.hs_accel_x_label);
        y_accel_label = (TextView) rootView.findViewById(R.id.hs_accel_y_label);
        x_gyro_label = (TextView) rootView.findViewById(R.id.hs_gyro_x_label);
        y_gyro_label = (TextView) rootView.findViewById(R.id.hs_gyro_y_label);
        z_gyro_label = (TextView) rootView.findViewById(R.id.hs_gyro_z_label);
        z_gyro_cadence_label = (TextView) rootView.findViewById(R.id.hs_gyro_cadence_label);
        adc_label = (TextView) rootView.findViewById(R.id.hs_adc_label);
        cadence_label = (TextView) rootView.findViewById(R.id.hs_cadence_label);
        temp_label = (TextView) rootView.findViewById(R.id.hs_temp_label);
        min_label = (TextView) rootView.findViewById(R.id.hs_min_label);
        max_label = (TextView) rootView.findViewById(R.id.hs_max_label);
        lr_reception_label = (TextView) rootView.findViewById(R.id.hs_reception_label);
        // All detail labels start hidden; nothing in this fragment makes them visible again apart
        // from debugDataLabel.
        x_accel_label.setVisibility(View.INVISIBLE);
        y_accel_label.setVisibility(View.INVISIBLE);
        x_gyro_label.setVisibility(View.INVISIBLE);
        y_gyro_label.setVisibility(View.INVISIBLE);
        z_gyro_label.setVisibility(View.INVISIBLE);
        z_gyro_cadence_label.setVisibility(View.INVISIBLE);
        adc_label.setVisibility(View.INVISIBLE);
        cadence_label.setVisibility(View.INVISIBLE);
        temp_label.setVisibility(View.INVISIBLE);
        min_label.setVisibility(View.INVISIBLE);
        max_label.setVisibility(View.INVISIBLE);
        lr_reception_label.setVisibility(View.INVISIBLE);

        torque.setUnits("");
        force.setUnits("");

        start = (ImageButton) rootView.findViewById(R.id.hs_start);
        // The buttons start disabled, and the ready() call at the end of this method enables start
        // straight away.
        start.setAlpha(Disabled);
        start.setEnabled(false);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping also closes the writer and calls lap(), so the next start opens a fresh
                // file through startHighSpeed.
                if(running) {
                    stopHighSpeed();
                    writer.close();
                    writer.lap();
                } else {
                    startHighSpeed();
                }
            }
        });
        delete = (ImageButton) rootView.findViewById(R.id.hs_delete);
        delete.setAlpha(Disabled);
        delete.setEnabled(false);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopHighSpeed();
                writer.deleteFiles();
                label.setText("");
            }
        });

        lap = (ImageButton) rootView.findViewById(R.id.hs_lap);
        lap.setAlpha(Disabled);
        lap.setEnabled(false);
        lap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Laps only while a file is open; the elapsed-time counters restart so the new
                // file's times begin near zero.
                if(writer.isOpen()) {
                    writer.lap();
                    label.setText(writer.getCurrentFileName());
                    totalTime=0;
                    prevTimestamp=0;
                }
            }
        });
        email = (ImageButton) rootView.findViewById(R.id.hs_email);
        email.setAlpha(Disabled);
        email.setEnabled(false);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopHighSpeed();
                writer.close();
                sendEmail();
            }
        });

        // Detects a long upward swipe followed by a long downward swipe (each over 400 px); any
        // other long swipe resets the sequence, and short moves are ignored.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        y1 = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        y2 = event.getY();
                        float difference = y2 - y1;
                        L.i(y1,y2,difference);
                        if (Math.abs(difference) > MIN_SWIPE_DISTANCE)
                        {
                            if (swipeCount == 0 && y2 < y1)
                                swipeCount++;
                            else if (swipeCount == 1 && y1 < y2)
                                swipeCount++;
                            else
                                swipeCount = 0;
                        }
                        // Trigger show logic
                        if (swipeCount == 2)
                        {
                            writeDebugData = true;
                            debugDataLabel.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Returning true consumes the touch so ACTION_UP is delivered after ACTION_DOWN.
                return true;
            }
        });
        ready();
        return rootView;
    }

    /**
     * Opens the writer only if needed, so a resumed session keeps appending to the current file;
     * writeTime() runs once per opened file.
     */
    protected void startHighSpeed() {

        SensorConnection sensorConnection = getSensorConnection();
        if(!writer.isOpen()) {
            writer.open();
            writer.writeTime();
        }
        label.setText(writer.getCurrentFileName());
        if(!scsHighSpeedAvailable) {
            // The FirmwareDebug path always writes the extended debug columns.
            writeDebugData=true;
            super.startHighSpeed(sensorConnection, listener);
        } else {
            stagesHighSpeed = (StagesHighSpeed) sensorConnection.getCurrentCapability(Capability.CapabilityType.StagesHighSpeed);
            stagesHighSpeed.addListener(scsHighSpeedListener);
            // Lazily obtains the control point and registers the reception listener before high
            // speed mode is switched on.
            getControlPointCapability();
            mStagesCTRLPT.setHighSpeedMode(true);
            start.setEnabled(true);
            start.setAlpha(Enabled);
            delete.setEnabled(true);
            delete.setAlpha(Enabled);
            lap.setEnabled(true);
            lap.setAlpha(Enabled);
            email.setEnabled(true);
            email.setAlpha(Enabled);
        }
        start.setImageResource(R.drawable.button_hs_stop);
        running=true;
        // Resetting the timestamp baseline makes the first sample's delta measured from zero.
        totalTime=0;
        prevTimestamp=0;
    }

    /**
     * Mirrors startHighSpeed: the listener that was added is removed and high speed mode is
     * switched off on the same path.
     */
    protected void stopHighSpeed() {

        SensorConnection sensorConnection = getSensorConnection();
        if(!scsHighSpeedAvailable) {
            super.stopHighSpeed(sensorConnection, listener);
        } else {
            stagesHighSpeed = (StagesHighSpeed) sensorConnection.getCurrentCapability(Capability.CapabilityType.StagesHighSpeed);
            stagesHighSpeed.removeListener(scsHighSpeedListener);
            getControlPointCapability();
            mStagesCTRLPT.setHighSpeedMode(false);
        }
        start.setImageResource(R.drawable.button_hs_start);
        running=false;
    }

    private void sendEmail() {
        try {
            // A default-built VmPolicy has no checks enabled, so this replaces any stricter
            // process-wide VM policy before file URIs are shared.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            String filename = "stages_data_";
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Stages High Speed Data");
            int count=1;
            // Create a list of files
            ArrayList<Uri> files = new ArrayList<>();
            // Collects stages_data_1.csv, stages_data_2.csv and so on from the app's external
            // files directory, stopping at the first missing number, so files after a gap are not
            // attached.
            File lastFile = new File(getActivity().getExternalFilesDir(null), filename +count + ".csv");
            while(lastFile.exists() ) {
                ++count;
                // FileProvider.getUriForFile throws if the authority or path is not configured;
                // the outer catch then logs and nothing is sent.
                Uri u = FileProvider.getUriForFile(getContext(), "com.drabetec.utility.provider", lastFile);
                if(u!=null) {
                    files.add(u);
                }
                lastFile = new File(getActivity().getExternalFilesDir(null), filename +count + ".csv");
            }
            if(files.size()<1) {
                Toast.makeText(getActivity(),"No files have been recorded", Toast.LENGTH_SHORT).show();
            } else {
                // Grants the receiving app read access to the content URIs in EXTRA_STREAM.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                startActivity(Intent.createChooser(emailIntent, "Sending email..."));
            }
        }catch (Exception e) {
            L.e(e);
        }
    }

    /**
     * The start button is enabled unconditionally; the other buttons wait until slope, crank
     * length and capabilities have all arrived.
     */
    private void ready() {
        start.setEnabled(true);
        start.setAlpha(Enabled);
        if(strainTicks==-1) strainTicks=890;
        if(slope!=-1 && crankLength !=-1 && devCaps!=-1) {
            start.setEnabled(true);
            start.setAlpha(Enabled);
            delete.setEnabled(true);
            delete.setAlpha(Enabled);
            lap.setEnabled(true);
            lap.setAlpha(Enabled);
            email.setEnabled(true);
            email.setAlpha(Enabled);
        }
    }

    /**
     * Handles one already-converted sample: integrates the gyro angle, writes the raw fields, and
     * refreshes the labels and running averages; any exception is printed and the sample is
     * dropped.
     */
    private void update(StagesHighSpeed.Data data) {
        try {
            double gyro_cadence;

            // Elapsed time since the previous sample; right after a start or lap prevTimestamp is
            // 0, so the first delta is the full timestamp.
            double timestamp = data.getTimestamp() - prevTimestamp;
            prevTimestamp = data.getTimestamp();
            // Integrates rate times elapsed time into an angle, with the sign flipped to match the
            // gyro cadence direction.
            gyro_angle += ((timestamp*data.getGyroZAngle())*GYRO_ANGULAR_RATE_SENSITIVITY)*-1.0;
            writer.writeScsLine(data.getTimestamp(),data.getForce(),data.getTorque(),(int)data.getAccelXAngle(),
                                (int)data.getAccelYAngle(),data.getAdc(),data.getCadence(),(int)data.getGyroXAngle(),
                                        (int)data.getGyroYAngle(),(int)data.getGyroZAngle());

            torque.setValue(String.format("%.1f",data.getTorque()));
            force.setValue(String.format("%.1f",data.getForce()));
            adc_label.setText(String.format("ADC: %.02f",getAverage(data.getAdc())));
            cadence_label.setText("Cadence: "+data.getCadence());
            x_accel_label.setText("Accel X: "+data.getAccelXAngle());
            y_accel_label.setText("Accel Y: "+data.getAccelYAngle());
            x_gyro_label.setText("Accel angle: "+data.getGyroXAngle());
            y_gyro_label.setText("Gyro angle: "+(int)gyro_angle);
            z_gyro_label.setText("Gyro Z: "+((data.getGyroZAngle() * GYRO_ANGULAR_RATE_SENSITIVITY)*-1.0)/CAD_TO_DEG_SEC);
            // Running-sum update: adds the new value and subtracts the one it overwrites in the
            // ring slot, so the sum always covers at most the last 100 values.
            gyroZCadenceSum+=(((data.getGyroZAngle() * GYRO_ANGULAR_RATE_SENSITIVITY)*-1.0)/CAD_TO_DEG_SEC)-gyroZCadenceValues[gyroZCadencePosition];
            // The count grows to 100 and then stays there, so early averages divide by the number
            // of samples actually held.
            if(gyroZCadenceCount <100)
                ++ gyroZCadenceCount;
            gyro_cadence = gyroZCadenceSum / gyroZCadenceCount;
            z_gyro_cadence_label.setText("Gyro Cadence: "+gyro_cadence);
            gyroZCadenceValues[gyroZCadencePosition] = ((data.getGyroZAngle() * GYRO_ANGULAR_RATE_SENSITIVITY)*-1.0)/CAD_TO_DEG_SEC;
            gyroZCadencePosition = (gyroZCadencePosition + 1) % 100;

            // minValue and maxValue track the ADC extremes across both data paths and are never
            // reset while the fragment exists.
            if(data.getAdc()<minValue) {
                minValue = data.getAdc();
                min_label.setText("Min: "+minValue);
            }
            if(data.getAdc()>maxValue) {
                maxValue = data.getAdc();
                max_label.setText("Max: "+maxValue);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    int minValue = Integer.MAX_VALUE;
    int maxValue = 0;
    /**
     * Decodes a packet of 6-byte records: an 8-bit timestamp, three bytes holding two 12-bit
     * accelerometer values, and a signed 16-bit ADC reading; raw[0] gives the end index for the
     * loop.
     */
    private void update(FirmwareDebug.Data data) {

        // Raw packets are dropped until every calibration value has arrived, since force needs
        // slope and strain ticks and torque needs crank length.
        if(slope==-1 || crankLength ==-1 || devCaps==-1 || strainTicks==-1) {
            L.e("Slope", slope, "Crank Length", crankLength, "Dev Caps", devCaps, "Strain Ticks", strainTicks);
            return;
        }
        byte[] raw = data.getData();
        int size = raw[0];
        int index = 1;
        while (index < size) {
            double torque;
            double force;
            int rawTimestamp = Decode.uint8(raw[index++]);
            // Masking to 8 bits handles timestamp wraparound: previous 250 and current 3 gives (3
            // - 250) & 0xFF = 9.
            int timestamp = (rawTimestamp - (int)prevTimestamp)&0xFF;
            totalTime+=timestamp;
            prevTimestamp=rawTimestamp;
            int accelX = Decode.uint8(raw[index++]);
            // the middle byte holds the upper nibbles of both accelerometer axes
            int accelHigh = Decode.uint8(raw[index++]);
            // For a middle byte of 0xAB, accelX takes 0xB00 from its low nibble and accelY takes
            // 0xA00 from its high nibble.
            accelX |= (accelHigh << 8) & 0xF00;
            int accelY = ((accelHigh << 4) & 0xF00) | Decode.uint8(raw[index++]);
            // Sign-extends the 12-bit values: 0x800 to 0xFFF map to -2048 to -1, for example 0xFFF
            // becomes -1.
            if (accelX >= 0x800) {
                accelX -= 0x1000;
            }
            if (accelY >= 0x800) {
                accelY -= 0x1000;
            }
            double accelAngle = Math.toDegrees(Math.atan2((double) accelY, (double) accelX));

            int adc = Decode.sint16(raw[index++], raw[index++]);
            double delta = adc - strainTicks;

            // Example: slope 0.5, ADC 1000 and strain ticks 890 give delta 110 and force 55; with
            // a crank length of 172.5 the torque is 0.1725 * 9.8 * 55 ≈ 93.0.
            force=slope*delta;
            this.force.setValue(String.format("%.1f",force));
            torque = ((crankLength /1000.0)*(9.8*force));
            this.torque.setValue(String.format("%.1f",torque));
            if(torque>maxTorque) {
                maxTorque = torque;
            } else if(torque<minTorque) {
                minTorque = torque;
            }
            if(force>maxForce) {
                maxForce = force;
            } else if(force<minForce) {
                minForce = force;
            }
            this.torque.setValue(String.format("%.1f",torque));
            this.force.setValue(String.format("%.1f",force));
            adc_label.setText("ADC: "+adc);
            x_accel_label.setText("Accel X: "+accelX);
            y_accel_label.setText("Accel Y: "+accelY);
            cadence_label.setText(String.format("Average ADC: %.02f",getAverage(adc)));
            if(adc<minValue) {
                minValue = adc;
                min_label.setText("Min: "+minValue);
            }
            if(adc>maxValue) {
                maxValue = adc;
                max_label.setText("Max: "+maxValue);
            }

            try {
                if(writeDebugData) {
                    // Uses the cumulative time, not the raw 8-bit timestamp, so the time column
                    // keeps increasing past 255.
                    writer.writeLine(totalTime,force,torque,accelX,accelY,adc);
                } else {
                    writer.writeLine(totalTime,force,torque);
                }
            } catch (IOException  e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopHighSpeed();
        writer.close();
        // Clearing the reference makes getControlPointCapability fetch the control point and
        // register the listener again on the next start.
        if(mStagesCTRLPT!=null) {
            mStagesCTRLPT.removeListener(stagesCTRLPTListener);
            mStagesCTRLPT = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onMainServiceDisconnected() {
        L.i("Main service disconnected");
    }

    @Override
    protected void onMainServiceConnected() {
        L.i("Main service connected");
        // Requests calibration, crank length and capabilities, the values that ready() and the
        // FirmwareDebug path check for before use.
        SensorConnection sensorConnection = getSensorConnection();
        if (sensorConnection != null) {
            getCalibrationInfo(sensorConnection);
            getCrankLength(sensorConnection);
            getDeviceCapabilities(sensorConnection);
            L.i("onMainServiceConnected: high speed start");
        } else {
            L.e("Could not send start high speed command. Sensor connection is null");
        }
    }

    @Override
    protected void onGetDeviceInfoResponse(long deviceSerial) {
        serialNumber.setText("" +deviceSerial);
    }

    /**
     * Enables every button on connect, even before calibration data has arrived.
     */
    @Override
    protected void setConnectedState(int resid) {
        connection.setText(resid);
        start.setEnabled(true);
        start.setAlpha(Enabled);
        delete.setEnabled(true);
        delete.setAlpha(Enabled);
        lap.setEnabled(true);
        lap.setAlpha(Enabled);
        email.setEnabled(true);
        email.setAlpha(Enabled);
    }

    @Override
    protected void setDisconnectedState(int resid) {
        connection.setText(resid);
        serialNumber.setText("");
        start.setEnabled(false);
        start.setAlpha(Disabled);
        delete.setEnabled(false);
        delete.setAlpha(Disabled);
        lap.setEnabled(false);
        lap.setAlpha(Disabled);
        email.setEnabled(false);
        email.setAlpha(Disabled);
    }

    /**
     * Appends the value, drops the oldest once the window passes 240, and divides the sum by the
     * window size; for example 10, 20 and 30 average to 20.0.
     */
    private Double getAverage(Integer val) {
        rollingAverage.add(val);
        ++rollingAverageCount;
        if(rollingAverageCount>240) {
            rollingAverage.remove(0);
            rollingAverageCount=240;
        }
        Integer sum = 0;
        for(Integer i : rollingAverage) {
            sum = sum + i;
        }
        return (sum.doubleValue()/rollingAverageCount);
    }
    /**
     * Averages over the last four reports but multiplies by the current totalCount only;
     * timestamps of 10 each (sum 40), right counts summing to 8 and totalCount 5 give 8 * 5 / 40 =
     * 1.0, shown as 100.00%.
     */
    private Double getReceptionAverage(Integer curTimestamp, Integer rightCount,Integer totalCount) {
        timestamps.add(curTimestamp);
        rightCounts.add(rightCount);
        if(timestamps.size()>4) {
            timestamps.remove(0);
            rightCounts.remove(0);
        }
        Integer tSum = 0;
        Integer rSum = 0;
        for(int i=0;i<timestamps.size();++i) {
            tSum += timestamps.get(i);
            rSum += rightCounts.get(i);
        }
        return ((double)rSum*(double)totalCount)/tSum;
    }

    /**
     * Fetches the control point capability only once and adds the reception listener at that time,
     * so the listener isn't added twice.
     */
    private void getControlPointCapability() {
        if (mStagesCTRLPT == null) {
            mStagesCTRLPT = (StagesCTRLPT) getSensorConnection().getCurrentCapability(Capability.CapabilityType.StagesControlPoint);
            mStagesCTRLPT.addListener(stagesCTRLPTListener);
        }
    }
}

/*
 * Runs a zero-offset calibration on the connected sensor and shows the result, the temperature and
 * the serial number. When the main service connects, it caches the control-point capability and
 * attaches a listener for temperature and last-offset replies. It also reads whether enhanced
 * calibration was requested through the launching intent, then starts a calibration at once.
 * Results arrive through base-class callbacks: success fills the strain-tick display, and failure
 * opens a retry dialog. While the fragment is resumed, a poller refreshes the connection status
 * and trainer temperature every two seconds.
 */
package com.drabetec.utility.ui.zeroreset;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.BikeTrainer;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.StagesCTRLPT;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.util.threading.Poller;
import com.drabetec.utility.R;
import com.drabetec.utility.ui.ServiceFragment;

public class ZeroResetFragment extends ServiceFragment
{
    private static final int REFRESH_VIEW_PERIOD_MS = 2000;
    private static final Logger L = new Logger("ZeroReset");

    private ZeroResetFragmentView mView;
    private BikeTrainer mBikeTrainer;
    private StagesCTRLPT.Listener mScsListener;
    private StagesCTRLPT mStagesCTRLPT;
    private Button doOffsetButton;
    private Button readOffsetButton;
    /**
     * Chooses between the enhanced and plain zero-reset requests in requestCalibration.
     */
    private boolean enhancedCalibrationSupported = false;
    /**
     * Polls every REFRESH_VIEW_PERIOD_MS between onResume and onPause, and each tick calls
     * refreshView.
     */
    private final Poller mPoller = new Poller(REFRESH_VIEW_PERIOD_MS)
    {
        @Override protected void onPoll()
        {
            refreshView();
        }
    };

    @Override
    protected void onMainServiceConnected()
    {
        getControlPointCapability();
        if (mStagesCTRLPT != null)
        {
            mStagesCTRLPT.addListener(mScsListener);
        }
        Bundle extras = getActivity().getIntent().getExtras();
        // The extra defaults to false, so a launch without it uses the plain zero reset.
        enhancedCalibrationSupported = extras.getBoolean("enhanced_calibration_supported",false);
        // Calibration starts automatically here on each service connection, without waiting for a
        // button press.
        requestCalibration();
    }

    @Override
    protected void onMainServiceDisconnected()
    {
    }

    @Override
    protected void onSensorConnectionStateChanged(SensorConnection connection)
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = new ZeroResetFragmentView(inflater) {};
        doOffsetButton = (Button) mView.getView().findViewById(R.id.zr_do_calibration);
        doOffsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCalibration();
            }
        });
        readOffsetButton = (Button) mView.getView().findViewById(R.id.zr_read_calibration);
        readOffsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getControlPointCapability();
                mStagesCTRLPT.getLastZeroOffset();
            }
        });

        // Both buttons start hidden, and nothing in this class makes them visible again.
        doOffsetButton.setVisibility(View.INVISIBLE);
        readOffsetButton.setVisibility(View.INVISIBLE);

        // Listener replies may come off the main thread, so each handler posts its view update
        // through runOnUiThread.
        mScsListener = new StagesCTRLPT.Listener() {

            @Override
            public void onCalibrateForce(int forceData)
            {
            }

            @Override
            public void onTemperature(final double temperature)
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The temperature is truncated toward zero, so 23.9 shows as 23.
                        mView.updateTemperature((int) temperature);
                    }
                });
            }

            @Override
            public void onLastZeroOffset(final int offsetValue)
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        mView.updateLastStrainTicks(offsetValue);
                    }
                });
            }
        };

        return mView.getView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mPoller.start();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        mPoller.stop();

        if (mStagesCTRLPT != null)
        {
            // The listener is attached again only when onMainServiceConnected runs.
            mStagesCTRLPT.removeListener(mScsListener);
        }
    }

    /**
     * Caches the bike-trainer capability and asks it for the temperature. It then sends the
     * enhanced or plain zero-reset request and asks for device info, whose reply sets the serial
     * number. With no sensor connection it only logs an error.
     */
    private void requestCalibration()
    {
        SensorConnection conn = getSensorConnection();
        if (conn != null)
        {
            mBikeTrainer = (BikeTrainer) conn.getCurrentCapability(Capability.CapabilityType.BikeTrainer);
            if (mBikeTrainer != null)
            {
                mBikeTrainer.sendGetTemperature();
            }
            if (enhancedCalibrationSupported){
                enhancedZeroReset(conn);
            } else {
                zeroReset(conn);
            }
            getDeviceInfo(conn);
        }
        else
        {
            L.e("Sensor connection in fragment was null");
        }
    }

    private void refreshView()
    {
        SensorConnection conn = getSensorConnection();

        // Skips the tick with a warning while unbound, before onCreateView has built the view, or
        // without a connection; the poller keeps running and tries again two seconds later.
        if (!isBound() || mView == null || conn == null)
        {
            L.w("ZeroResetFragment cannot refreshView at this time");
            return;
        }

        mView.refreshView(conn, getActivity().getResources());

        if (mBikeTrainer != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Reads the trainer's temperature on the UI thread; the control-point listener
                    // writes to the same widget, so whichever update comes last is shown.
                    mView.updateTemperature(mBikeTrainer.getTemperature());
                }
            });
        }
    }

    private void getControlPointCapability()
    {
        SensorConnection conn = getSensorConnection();
        if( mStagesCTRLPT == null && conn != null )
        {
            // Cached once found. Skipped while there is no sensor connection.
            mStagesCTRLPT = (StagesCTRLPT) conn.getCurrentCapability( Capability.CapabilityType.StagesControlPoint );
        }
    }

    @Override
    protected void onManualZeroCalibrationResult(boolean success, int temperature, final int strainTicks, final int leftStrainTicks, final int rightStrainTicks)
    {
        // On failure, only the left and right tick values are used, to pick the dialog message.
        if (success == false)
        {
            showFailureDialog(leftStrainTicks,rightStrainTicks);
        }
        else
        {
            getControlPointCapability();
            // A successful calibration also requests a fresh temperature from the control point,
            // which is answered through onTemperature.
            if (mStagesCTRLPT != null)
                mStagesCTRLPT.getTemperature();

            getActivity().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    // A right value of -1 marks a single-value result: left 12 and right 15 show
                    // "12/15", while right -1 shows strainTicks alone.
                    if (rightStrainTicks != -1){
                        mView.updateStrainTicks(leftStrainTicks, rightStrainTicks);
                    } else {
                        mView.updateStrainTicks(strainTicks);
                    }
                }
            });
            Toast.makeText(getActivity(), "Calibration successful", Toast.LENGTH_LONG)
                    .show();
        }
    }

    public void showFailureDialog(int leftStrainTicks, int rightStrainTicks)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

        int messageId = R.string.dialog_failure_message;
        // A value of 33 on either side selects the ADC failure message instead of the generic one.
        if( leftStrainTicks == 33 || rightStrainTicks == 33 )
        {
            messageId = R.string.dialog_adc_failure_message;
        }

        builder.setTitle( R.string.dialog_failure_title )
            .setMessage( messageId )
            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                   // Retry sends the same request again, enhanced or plain as chosen at
                   // connection.
                   requestCalibration();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Cancel closes the whole activity, not just the dialog.
                    getActivity().finish();
                }
            });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onGetDeviceInfoResponse(long serialNumber, long antId)
    {
        // Only the serial number is kept and the ID is ignored; the view shows the number on its
        // next CONNECTED refresh.
        mView.setSerialNumber(serialNumber);
    }

    @Override
    protected void onFirmwareUpdateRequired(SensorConnection conn)
    {
        //Don't do anything
    }
}

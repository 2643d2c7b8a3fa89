/*
 * Owns the zero-reset screen's widgets and formats what the fragment feeds it: strain ticks,
 * temperature, serial number and connection state. Temperature is stored in Celsius and converted
 * only for display. Tapping anywhere on the root view toggles the unit once a reading exists. The
 * serial number is held until a refresh finds the connection CONNECTED, and any strain-tick update
 * hides the progress bar.
 */
package com.drabetec.utility.ui.zeroreset;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.drabetec.utility.R;
import com.drabetec.utility.ui.widgets.Widget;

public abstract class ZeroResetFragmentView
{
    private final View mView;

    private final TextView mConnectionView;
    private final TextView mSerialNumberView;

    private final Widget mStrainTicksWidget;
    private final Widget mTemperatureWidget;
    private final ProgressBar mProgressBar;

    private boolean tempIsCelsius = true;
    /**
     * -1 means no reading yet, and while it holds, tapping does not switch units.
     */
    private int temperatureC = -1;

    /**
     * These strings are shown verbatim as the unit caption.
     */
    public final String FAHRENHEIT = "FAHRENHEIT";
    public final String CELSIUS = "CELSIUS";

    /**
     * Stays -1 until the fragment stores a value from the device-info reply.
     */
    private long serialNumber = -1;

    public ZeroResetFragmentView( LayoutInflater inflater )
    {
        mView = inflater.inflate(R.layout.zero_reset_fragment, null);
        // The root view takes the click, so a tap anywhere that no clickable child consumes
        // toggles the units.
        mView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                onTempUnitsChanged();
            }
        });

        mConnectionView = (TextView) mView.findViewById( R.id.connection_status );
        mSerialNumberView = (TextView) mView.findViewById( R.id.serial_number );

        mStrainTicksWidget = (Widget) mView.findViewById( R.id.zr_strain_ticks );
        mTemperatureWidget = (Widget) mView.findViewById( R.id.zr_temperature );
        mProgressBar = (ProgressBar) mView.findViewById( R.id.zr_progress );
    }

    protected void onTempUnitsChanged()
    {
        if( temperatureC == -1 )
        {
            return;
        }

        // Flips the unit first, then redraws the stored Celsius value in the new unit.
        tempIsCelsius = !tempIsCelsius;

        if( tempIsCelsius )
        {
            mTemperatureWidget.setUnits( CELSIUS );
            mTemperatureWidget.setValue( (short) temperatureC );
        }
        else
        {
            mTemperatureWidget.setUnits( FAHRENHEIT );
            mTemperatureWidget.setValue( (short) convertToF(temperatureC) );
        }
    }

    public View getView()
    {
        return mView;
    }

    private int convertToF( int temperature )
    {
        double temp = (double)temperature;
        // Rounds to the nearest degree: 25 C gives 25 * 9 / 5 + 32 = 77, and 21 C gives 69.8,
        // shown as 70.
        return (int)Math.round(((temp * 9 / 5) + 32));
    }

    public void updateTemperature( int temperature )
    {
        temperatureC = temperature;

        int valueToDisplay = temperatureC; // default is C

        if( !tempIsCelsius )
        {
            valueToDisplay = convertToF( temperature );
        }

        mTemperatureWidget.setValue((short) valueToDisplay);
    }

    public void updateStrainTicks( int ticks )
    {
        mStrainTicksWidget.setValue( (short) ticks );
        mProgressBar.setVisibility( View.INVISIBLE );
    }

    public void updateLastStrainTicks( int ticks )
    {
        // The short cast keeps the low 16 bits, so 70000 becomes 4464. The trailing * sets this
        // read-back value apart from a fresh calibration result in the same widget, as in "-12*".
        String ticksVal = (short) ticks +"*";
        mStrainTicksWidget.setValue(ticksVal);
        mProgressBar.setVisibility( View.INVISIBLE );
    }

    public void updateStrainTicks( int leftTicks, int rightTicks )
    {
        // Puts both sides in one string, so 12 and -8 give "12/-8"; unlike the single-value form,
        // these are not narrowed to short.
        String  ticksVal = String.format("%d/%d", leftTicks, rightTicks);

        mStrainTicksWidget.setValue(ticksVal);
        mProgressBar.setVisibility( View.INVISIBLE );
    }

    public void setSerialNumber( long serialNumber )
    {
        this.serialNumber = serialNumber;
    }

    public void refreshView(SensorConnection conn, Resources res)
    {
        HardwareConnectorEnums.SensorConnectionState state = conn.getConnectionState();

        // CONNECTING and DISCONNECTING also use the disconnected state and differ only in the
        // status text; any other constant throws AssertionError.
        switch (state)
        {
            case CONNECTING:
                setDisconnectedState(R.string.status_connecting);
                break;

            case CONNECTED:
                setConnectedState();
                break;

            case DISCONNECTING:
                setDisconnectedState(R.string.status_disconnecting);
                break;

            case DISCONNECTED:
                setDisconnectedState(R.string.status_disconnected);
                break;

            default:
                throw new AssertionError("Unexpected enum constant " + state);
        }
    }

    private void setConnectedState()
    {
        // Shows the number only when it is positive, so the initial -1 keeps the label blank.
        if (serialNumber > 0)
        {
            mSerialNumberView.setText("" + serialNumber);
        }
        else
        {
            mSerialNumberView.setText("");
        }
        mConnectionView.setText(R.string.status_connected);
    }

    private void setDisconnectedState(int resId)
    {
        mConnectionView.setText(resId);
        // The serial is cleared from the label but kept in the field, so it reappears on the next
        // connected refresh.
        mSerialNumberView.setText("");
    }
}

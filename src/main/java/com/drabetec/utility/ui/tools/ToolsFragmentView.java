/*
 * Holds the inflated tools screen and pushes sensor readings into its labels, one setter per
 * value. The constructor inflates the layout once and looks up every label, the crank-length
 * spinner and two buttons. Callers then feed values in any order. The spinner and buttons are
 * public so the owning screen can attach its own listeners. Numbers are turned into text here, so
 * the label format is decided in this class.
 */
package com.drabetec.utility.ui.tools;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabetec.utility.R;

public abstract class ToolsFragmentView
{
    protected static String CRANK_LENGTH = "CRANK_LENGTH";
    protected static String NETWORK_ID = "NETWORK_ID";
    protected static String SERIAL_NUMBER = "SERIAL_NUMBER";
    protected static String TEMP_SLOPE = "TEMP_SLOPE";
    protected static String SLOPE = "SLOPE";
    protected static String DPOT = "DPOT";
    protected static String DEVICE_TYPE = "DEVICE_TYPE";

    /**
     * THINGS lists the key names in the order serial number, network ID, crank length, slope,
     * temperature slope, dpot, device type.
     */
    protected static String[] THINGS = new String[]{ SERIAL_NUMBER, NETWORK_ID, CRANK_LENGTH, SLOPE, TEMP_SLOPE, DPOT, DEVICE_TYPE};

    private final View mView;
    private final TextView connection;
    private final TextView serialNumber;
    private final TextView networkId;
    private final TextView crankLength;
    private final TextView slope;
    private final TextView tempSlope;
    private final TextView dpot;
    private final TextView deviceType;
    public final Spinner crankLengthSpinner;
    public final Button setCrankLengthButton;
    public final Button unpairButton;

    public ToolsFragmentView(LayoutInflater inflater)
    {
        inflater.getContext().getResources();

        // Inflating with a null parent means the layout root's own layout parameters are not
        // applied until the view is attached elsewhere.
        mView = inflater.inflate(R.layout.tools_fragment, null);

        connection = (TextView) mView.findViewById(R.id.connection_status);
        serialNumber = (TextView) mView.findViewById(R.id.tools_serial_number);
        networkId = (TextView) mView.findViewById(R.id.tools_network_id);
        crankLength = (TextView) mView.findViewById(R.id.tools_crank_length);
        slope = (TextView) mView.findViewById(R.id.tools_slope);
        tempSlope = (TextView) mView.findViewById(R.id.tools_temp_slope);
        dpot = (TextView) mView.findViewById(R.id.tools_dpot);
        deviceType = (TextView) mView.findViewById(R.id.tools_device_type);
        crankLengthSpinner = (Spinner) mView.findViewById(R.id.crank_length_spinner);
        setCrankLengthButton = (Button) mView.findViewById(R.id.set_crank_length);
        unpairButton = (Button) mView.findViewById(R.id.tools_unpair_button);
    }

    public View getView()
    {
        return mView;
    }

    public void updateConnection(int resource)
    {
        connection.setText(resource);
    }

    public void updateAntId(int antId)
    {
        networkId.setText("" + antId);
    }

    public void updateSerialNumber(long serial)
    {
        serialNumber.setText("" + serial);
    }

    public void updateTemperatureSlope(double slopeValue)
    {
        // Uses four decimal places in the default locale, so 1.5 shows as "1.5000" and some
        // locales use a comma as the separator.
        tempSlope.setText("" + String.format("%.4f", slopeValue));
    }

    public void updateSlope(double slopeValue)
    {
        slope.setText("" + String.format("%.4f", slopeValue));
    }

    public void updateDpot(int dpotValue)
    {
        dpot.setText("" + dpotValue);
    }

    public void updateCrankLength(double crankLengthValue)
    {
        // Plain double concatenation, so 175 shows as "175.0" and 172.5 as "172.5".
        crankLength.setText("" + crankLengthValue);
    }

    public void updateCapabilities(String value)
    {
        deviceType.setText(value);
    }

    public void showUnpairButton()
    {
        unpairButton.setVisibility(View.VISIBLE);
    }

    public void hideUnpairButton()
    {
        // INVISIBLE keeps the button's space in the layout, so surrounding views do not shift when
        // it is toggled.
        unpairButton.setVisibility(View.INVISIBLE);
    }
}

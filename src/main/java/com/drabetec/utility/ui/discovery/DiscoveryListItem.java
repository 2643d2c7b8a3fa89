/*
 * Wraps one discovered device's ConnectionParams for a list row and remembers the SensorDetailView
 * it last filled. toggleSelected uses that view to swap the background between the empty and blue
 * boxes. populateView fills in the name, signal strength, state text and mode, and
 * showSignalStrength and isSelected are separate flags.
 */
package com.drabetec.utility.ui.discovery;

import android.content.res.Resources;
import android.view.LayoutInflater;

import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.drabetec.utility.R;
import com.drabetec.widget.SensorDetailView;

public class DiscoveryListItem
{
    private final ConnectionParams mConnectionParams;
    private boolean showSignalStrength = false;
    private boolean isSelected = false;
    private SensorDetailView mDetailView;

    public DiscoveryListItem(ConnectionParams connectionParams)
    {
        mConnectionParams = connectionParams;
    }

    public SensorDetailView createView(LayoutInflater inflater)
    {
        SensorDetailView ret = new SensorDetailView(inflater.getContext());
        ret.setBackgroundResource(R.drawable.empty_box);
        populateView(ret);
        return ret;
    }

    public void toggleShowSignalStrength()
    {
        showSignalStrength = !showSignalStrength;
    }

    /**
     * createView or populateView must have run first, since this writes to the stored view.
     */
    public void toggleSelected(){
        if(isSelected) mDetailView.setBackgroundResource(R.drawable.empty_box);
        else mDetailView.setBackgroundResource(R.drawable.blue_box);
        isSelected = !isSelected;
    }

    public Boolean isSelected(){
        return isSelected;
    }

    public Boolean getShowSignalStrength()
    {
        return showSignalStrength;
    }

    public void populateView(SensorDetailView view)
    {
        mDetailView = view;
        final Resources res = view.getContext().getResources();

        view.setProduct(mConnectionParams.getName());

        // RSSI 0 is treated as unknown and gets -999. Otherwise the value is scaled; for example,
        // -55 gives (−55+75)/40 = 0.5, and -75 gives 0.
        if (mConnectionParams.getRssi() != 0) {
            view.setSignalStrength((mConnectionParams.getRssi() + 75) / 40.0f);
        } else {
            view.setSignalStrength(-999);
        }

        view.setConnectionStatus(res.getString(R.string.str_state_discovered));

        view.setMode(SensorDetailView.Mode.SHOW_CAPABILITIES);
    }

    public ConnectionParams getConnectionParams(){
        return mConnectionParams;
    }

}

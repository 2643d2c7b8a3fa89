/*
 * Adapts DiscoveryListItem rows for the discovery list. add(ConnectionParams) keeps only devices
 * whose name equals one fixed name or starts with a fixed prefix, and it skips ids already
 * present. remove and updateRssi find rows by getId() and change only the first match. Rows are
 * SensorDetailView instances that the item creates, or refills when a view is reused. selectedMap
 * records each added params with a flag, and clear empties it together with the rows.
 */
package com.drabetec.utility.ui.discovery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.drabetec.widget.SensorDetailView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DiscoveryListAdapter extends ArrayAdapter<DiscoveryListItem>
{
    private static final Logger L = new Logger("DiscoveryListAdapter");
    private final LayoutInflater mInflater;
    private HashMap<ConnectionParams, Boolean> selectedMap = new HashMap<>();
    private String[] meters = {};

    public DiscoveryListAdapter(LayoutInflater inflater)
    {
        // Resource 0 is passed because getView builds every row itself.
        super(inflater.getContext(), 0);
        mInflater = inflater;
    }

    /**
     * A new view is created only when none is offered for reuse. A reused view is refilled by
     * populateView, which also rebinds the item's view so that toggleSelected changes the
     * background of the row on screen.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DiscoveryListItem listItem = getItem(position);
        View view = convertView;
        SensorDetailView sensorDetailView = (SensorDetailView) view;
        if (sensorDetailView == null)
        {
            sensorDetailView = listItem.createView(mInflater);
        }
        else
        {
            listItem.populateView(sensorDetailView);
        }

        sensorDetailView.setTag(listItem);

        return sensorDetailView;
    }

    // List of devices to accept to be shown on discovery
    public void refresh(Collection<ConnectionParams> lst){

        // Replaces every row using the same name filter as add, without the duplicate check.
        clear();

        for (ConnectionParams param : lst){
            if (param.getName().equals("stages_power_meter")) {
                add(new DiscoveryListItem(param));
            } else {
                if (param.getName().startsWith("Stages")){
                    add(new DiscoveryListItem(param));
                }
            }
        }
        super.notifyDataSetChanged();
    }

    // Remove a lost device
    public void remove(ConnectionParams connectionParams){

        // Stops after the first row with a matching id and clears its highlight before removing
        // it.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getConnectionParams().getId().equals(connectionParams.getId())) {
                if (getItem(i).isSelected()) getItem(i).toggleSelected();
                remove(getItem(i));
                super.notifyDataSetChanged();
                break;
            }
        }
    }

    // Add a newly discovered devices
    public void add(ConnectionParams connectionParams) {

        // Duplicates are found by getId(), so the same device reported with new params objects is
        // shown once.
        boolean duplicate = false;

        // Has this object been added to the list already?
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getConnectionParams().getId().equals(connectionParams.getId())) {
                duplicate = true;
                break;
            }
        }

        DiscoveryListItem item = null;

        if (!duplicate){

            L.i("Discovered name is " + connectionParams.getName());

            // Only Stages devices are added
            if (connectionParams.getName().equals("stages_power_meter")) {
                item = new DiscoveryListItem(connectionParams);
            } else {
                if (connectionParams.getName().startsWith("Stages")){
                    item = new DiscoveryListItem(connectionParams);
                }
            }

            if (item != null) {
                add(item);

                // New params start with false. A true flag switches on the item's signal-strength
                // display.
                if(!selectedMap.containsKey(connectionParams)) {
                    selectedMap.put(connectionParams, false);
                }

                if (selectedMap.get(connectionParams) == true)
                {
                    item.toggleShowSignalStrength();
                }
            }

            // Notifies even when the filter rejected the device.
            super.notifyDataSetChanged();
        }

    }

    public void updateRssi(ConnectionParams connectionParams, int i) {
        for (int j = 0; j < getCount(); j++) {
            if (getItem(j).getConnectionParams().getId().equals(connectionParams.getId())) {
                // The RSSI is written into the row's own params, which populateView reads on the
                // next redraw.
                getItem(j).getConnectionParams().setRssi(i);
                super.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void clear(){
        // Overridden so that selectedMap is emptied together with the rows.
        super.clear();
        selectedMap.clear();
    }

    /**
     * Picks rows by their signal-strength flag, not by isSelected.
     */
    public ArrayList<ConnectionParams> getSelectedParams()
    {
        ArrayList<ConnectionParams> ret = new ArrayList<>();
        for (int i=0;i<this.getCount();i++)
        {
            if (getItem(i).getShowSignalStrength())
            {
                ret.add(getItem(i).getConnectionParams());
            }
        }
        return ret;
    }

    public int getSelectedCount() {
        int n =0;
        for (int i = 0; i < getCount(); i++) if (getItem(i).getShowSignalStrength()) n++;
        return n;
    }

    /**
     * Returns each name in meters that matches no name in selectedMap, each followed by a space.
     * For example, with A and B both missing, it returns "A B ".
     */
    public String getMissingDevices() {
        String s ="";
        for (String meter: meters) {
            boolean exists = false;
            for (ConnectionParams otherMeter:selectedMap.keySet()) {
                if (meter.equals(otherMeter.getName())) exists = true;
            }
            if (!exists) s += meter + " ";
        }
        return s;
    }

}

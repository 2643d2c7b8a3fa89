/*
 * Lists nearby BTLE devices found by the hardware connector and lets the user pick up to two of
 * them to connect to. A DiscoveryListener built in onCreate feeds discovered, lost and
 * RSSI-changed devices into DiscoveryListAdapter. Selection is kept in selectedItems, keyed by
 * ConnectionParams, next to each item's own highlight state. Discovery starts when the main
 * service connects and again on each onResume, and it stops on onPause, which also empties the
 * list. onStart disconnects everything and asks for Bluetooth to be enabled if needed, and
 * onActivityResult handles the outcome. The connect button requests sensor connections for the
 * selected devices and opens the details screen with their serialized params.
 */
package com.drabetec.utility.ui.discovery;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnector;
import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.listeners.discovery.DiscoveryListener;
import com.prinonor.connector.util.btle.BTLEChecker;
import com.drabetec.dfu.StagesDfuActivity;
import com.drabetec.utility.R;
import com.drabetec.utility.ui.ServiceFragment;
import com.drabetec.utility.ui.devicedetails.DeviceDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscoveryFragment extends ServiceFragment {
    private static final Logger L = new Logger("Discovery");

    /**
     * Set back to true on every onResume, so a false value given through setStopDiscoveryOnStop
     * only holds until the next resume.
     */
    private boolean stopDiscoveryOnStop = true;
    /**
     * Set when the user cancels the recovery dialog, so later sightings of that device skip the
     * dialog and go to the adapter instead; cleared on each onResume.
     */
    private boolean mIgnoreDfu = false;
    /**
     * Request code for the Bluetooth enable intent, checked in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 0;

    private View mView;
    private DiscoveryListAdapter mAdapter;
    private TextView discoveryInstructions;
    private Button connectButton;
    private ListView lv;
    /**
     * Looked up by ConnectionParams equality, while the adapter matches rows by getId().
     */
    private HashMap<ConnectionParams, DiscoveryListItem> selectedItems;
    private HardwareConnector hardwareConnector;
    private DiscoveryListener discoveryListener;
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter created below is used by the discovery listener, so this view must be built
        // before discovery callbacks arrive.
        mView = inflater.inflate(R.layout.discovery_fragment, null);

        // set initial visibility
        mView.findViewById(R.id.df_discovering).setVisibility(View.VISIBLE);

        // create list adaptor
        mAdapter = new DiscoveryListAdapter(inflater);
        discoveryInstructions = ((TextView) mView.findViewById(R.id.discovery_instructions));
        selectedItems = new HashMap<>();
        connectButton = ((Button) mView.findViewById(R.id.discovery_connect_btn));
        lv = (ListView) mView.findViewById(R.id.df_discovered);

        // These run after the lookups above because they use connectButton and lv.
        setButtonProps();
        setListViewProps();

        // Starts with the error panel hidden and the list shown.
        hideError();

        return mView;
    }

    private void setButtonProps() {
        // Kept hidden until at least one device is selected; toggleListItem switches it.
        connectButton.setVisibility(View.INVISIBLE);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestConnections();
            }
        });
    }

    private void setListViewProps(){
        lv.setAdapter(mAdapter);
        // The highlight is drawn by each item through toggleSelected, not by the list's checked
        // state.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); // if you want multiple choices
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DiscoveryListItem selectedListItem = (DiscoveryListItem) mAdapter.getItem(position);
                ConnectionParams selectedConnParams = selectedListItem.getConnectionParams();
                toggleListItem(selectedConnParams, selectedListItem );
            }
        });
    }

    /**
     * Deselects an item that is already in the map. Otherwise it selects the item only while fewer
     * than two are chosen. For example, with two devices selected, tapping a third does nothing,
     * and tapping a selected one frees a slot. The connect button is visible exactly while one or
     * more items are selected.
     */
    private void toggleListItem(ConnectionParams selectedConnParams, DiscoveryListItem selectedListItem){
        if (selectedItems.containsKey(selectedConnParams)){
            selectedListItem.toggleSelected();
            selectedItems.remove(selectedConnParams);
        } else {
            if(selectedItems.size()<2){
                selectedListItem.toggleSelected();
                selectedItems.put(selectedConnParams, selectedListItem);
            }
        }
        if (selectedItems.size()>0)connectButton.setVisibility(View.VISIBLE);
        else connectButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the DFU screen for this device, passing its name and id as the address, with a fixed
     * firmware file and version.
     */
    private void startDfuRecovery(ConnectionParams params) {
        Intent intent = new Intent(getActivity(), StagesDfuActivity.class);
        intent.putExtra("device_name", params.getName());
        intent.putExtra("device_address", params.getId());
        intent.putExtra("file_name", "powermeter_v1.5.1.zip");
        intent.putExtra("firmware_version", "1.5.1");
        startActivity(intent);
    }

    /**
     * Also called from onActivityResult once Bluetooth is on. The connector is stored here for
     * onResume and onPause, and if it is null no discovery starts.
     */
    @Override
    protected void onMainServiceConnected() {
        hardwareConnector = getHardwareConnector();
        if(hardwareConnector != null)
            hardwareConnector.startDiscovery(discoveryListener, HardwareConnectorTypes.NetworkType.BTLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        discoveryListener = new DiscoveryListener(){
            @Override
            public void onDeviceDiscovered(final ConnectionParams params) {
                // Each sighting of a device with the recovery name opens a dialog until the user
                // cancels once. Confirming starts recovery, and on that path the device is never
                // added to the list.
                if (params.getName().equals("DfuTarg") && !mIgnoreDfu) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.dfu_recovery_title)
                        .setMessage(R.string.dfu_recovery_message)
                        .setPositiveButton(R.string.dialog_confirm_firmware_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startDfuRecovery(params);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               mIgnoreDfu = true;
                            }
                        });
                    builder.create().show();
                } else {
                    mAdapter.add(params);
                }
            }

            @Override
            public void onDiscoveredDeviceLost(ConnectionParams params) {
                // The device is dropped from the selection before the adapter removes its row, so
                // requestConnections cannot include a device that has been lost.
                if (selectedItems.containsKey(params)){
                    DiscoveryListItem selectedListItem = selectedItems.get(params);
                    selectedListItem.toggleSelected();
                    selectedItems.remove(params);
                }
                mAdapter.remove(params);
            }

            @Override
            public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int i) {
                L.i("Discovery device RSSI changed", connectionParams, i);
                // RSSI updates are routed to the adapter, which finds the row by id.
                mAdapter.updateRssi(connectionParams, i);
            }
        };

    }

    public void setStopDiscoveryOnStop(boolean stop) {
        stopDiscoveryOnStop = stop;
    }

    /**
     * Requests a sensor connection for each selected device first, then opens the details screen
     * with the same set in serialized form. Both loops follow the HashMap key order.
     */
    private void requestConnections(){

        for (ConnectionParams conn : selectedItems.keySet()){
            requestSensorConnection(conn);
        }

        Intent intent = new Intent(getActivity(), DeviceDetailsActivity.class);
        intent.putExtra("CONNECTION_PARAMS", getSerializedConnectionParams());
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_ENABLE_BT)
        {
            // once the BT/BTLE are reenabled via the intent start up the
            // service normally.
            BTLEChecker.BTLEStatus status = BTLEChecker.checkStatus(getActivity());

            switch (status)
            {
                // Bluetooth is now on, so the error panel is cleared and discovery is started.
                case BTLE_ENABLED:
                    hideError();
                    onMainServiceConnected();
                    break;
                case BTLE_NOT_ENABLED:
                    showBtleNotEnabledError();
                    break;
                case BTLE_NOT_SUPPORTED:
                    showBtleNotSupportedError();
                    break;
                case BT_NOT_SUPPORTED:
                    showBtNotSupportedError();
                    break;
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Runs on every start, so coming back from the details screen drops connections opened
        // earlier.
        disconnectAll();

        BTLEChecker.BTLEStatus status = BTLEChecker.checkStatus(getActivity());

        // Only the not-enabled state triggers the enable request here; the unsupported states are
        // shown only after onActivityResult.
        if (status == BTLEChecker.BTLEStatus.BTLE_NOT_ENABLED)
        {
            // if the BT adapter is not running then request that it be enabled.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaves discovery running past onStop when the flag has been set to false.
        if (stopDiscoveryOnStop) {
            stopDiscovery();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming starts with no selection and lets the recovery dialog appear again.
        selectedItems.clear();
        mIgnoreDfu = false;
        if(hardwareConnector != null)
            hardwareConnector.startDiscovery(discoveryListener, HardwareConnectorTypes.NetworkType.BTLE);
        stopDiscoveryOnStop = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(hardwareConnector != null)
            hardwareConnector.stopDiscovery();
        // Empties the rows and the adapter's selectedMap; the next discovery fills the list again.
        mAdapter.clear();
    }

    @Override
    protected void onSensorConnectionStateChanged(SensorConnection connection) {
        L.i("onSensorConnectionStateChanged", connection, connection.getConnectionState());
    }

    @Override
    protected void onFirmwareUpdateRequired(SensorConnection connection) {
        L.i("onFirmwareUpdateRequired", connection);
    }

    @Override
    protected void onGetDeviceInfoResponse(long serialNumber, long antId) {

    }

    /**
     * Hides every child of the error panel, then shows the requested one, so at most one message
     * is visible at a time.
     */
    private void showError(final int errorViewId)
    {
        LinearLayout errors = (LinearLayout) mView.findViewById(R.id.df_errors);
        errors.setVisibility(View.VISIBLE);
        for (int i = 0; i < errors.getChildCount(); i++)
        {
            errors.getChildAt(i).setVisibility(View.GONE);
        }
        mView.findViewById(errorViewId).setVisibility(View.VISIBLE);
    }

    public void showBtNotSupportedError()
    {
        showError(R.id.df_err_btnotsupported);
        // Every error view below also hides the device list, and hideError shows it again.
        mView.findViewById(R.id.df_discovered).setVisibility(View.GONE);
    }

    public void showBtleNotSupportedError()
    {
        showError(R.id.df_err_btlenotsupported);
        mView.findViewById(R.id.df_discovered).setVisibility(View.GONE);
    }

    public void showDiscoveringNoneFound(){
        showError(R.id.df_err_discoveringnonefound);
        mView.findViewById(R.id.df_discovered).setVisibility(View.GONE);
    }

    public void showBtleNotEnabledError()
    {
        showError(R.id.df_err_btlenotenabled);
        mView.findViewById(R.id.df_discovered).setVisibility(View.GONE);
    }

    @Override
    protected void onMainServiceDisconnected() {
    }

    public void hideError()
    {
        mView.findViewById(R.id.df_errors).setVisibility(View.GONE);
        mView.findViewById(R.id.df_discovered).setVisibility(View.VISIBLE);
    }

    /**
     * Builds one string per selected device in key-set order; with nothing selected it returns an
     * empty array.
     */
    public String[] getSerializedConnectionParams(){
        //fill array with selected connectionParams
        ArrayList<String> params = new ArrayList<>(selectedItems.size());
        for (ConnectionParams conn : selectedItems.keySet()) {
            params.add(conn.serialize());
        }
        return params.toArray(new String[0]);
    }

}

/*
 * Handles the firmware debug capability without a characteristic of its own: enable and disable
 * commands are written to the firmware control point characteristic, and debug notifications on a
 * second characteristic are switched on or off to match. Each incoming FD_Packet replaces the
 * stored debug data under mMustLock and is posted to the registered listeners.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.FirmwareDebug;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.fd.FD_Packet;
import com.prinonor.connector.packets.firmware.response.FCPR_DisableDebugPacket;
import com.prinonor.connector.packets.firmware.response.FCPR_EnableDebugPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * FIRMWARE_DEBUG control point.
 */
public class FD_Helper extends ControlPointHelper implements FirmwareDebug {

    private static final Logger L = new Logger("FD_Helper");

    private static class MustLock {
        FirmwareDebug.Data data;
    }

    /**
     * Both types come from the caller: mFirmwareCpCh receives the commands and mFirmwareDebugCh
     * carries the debug notifications.
     */
    private final BTLECharacteristic.Type mFirmwareCpCh;
    private final BTLECharacteristic.Type mFirmwareDebugCh;

    private final CopyOnWriteArraySet<FirmwareDebug.Listener> mListeners = new CopyOnWriteArraySet<>();

    private final FD_Helper.MustLock mMustLock = new FD_Helper.MustLock();


    public FD_Helper(ControlPointHelper.Observer cpObserver, BTLECharacteristic.Type firmwareCpCh, BTLECharacteristic.Type firmwareDebugCh) {

        super(cpObserver, null); // no characteristic of its own

        mFirmwareCpCh = firmwareCpCh;
        mFirmwareDebugCh = firmwareDebugCh;
    }

    @Override
    public void addListener(FirmwareDebug.Listener listener) {
        mListeners.add(listener);
    }


    @Override
    public boolean sendDisableDebug() {

        L.i("sendDisableDebug");

        final byte command = FCPR_DisableDebugPacket.encodeRequest();

        // Notifications are turned off after the write whether or not it succeeded, so a failed
        // disable still stops debug data arriving.
        final boolean success = executeWriteCommand(mFirmwareCpCh, command,
                Packet.Type.FCPR_DisableDebugPacket).success();

        //
        // Stop notifications
        //
        getCpObserver().getBtleDevice().queueSetNotif(mFirmwareDebugCh, false);

        return success;
    }


    @Override
    public boolean sendEnableDebug() {

        L.i("sendEnableDebug");

        final byte command = FCPR_EnableDebugPacket.encodeRequest();

        final boolean success = executeWriteCommand(mFirmwareCpCh, command,
                Packet.Type.FCPR_EnableDebugPacket).success();

        // Notifications are only enabled once the enable command succeeded; a failed enable leaves
        // them as they were.
        if (success) {

            //
            // Start notifications
            //
            getCpObserver().getBtleDevice().queueSetNotif(mFirmwareDebugCh, true);
        }

        return success;
    }


    @Override
    public FirmwareDebug.Data getFirmwareDebugData() {

        FirmwareDebug.Data result;

        synchronized (mMustLock) {

            // Null until the first FD_Packet arrives; this class never clears the stored value,
            // including on disconnect.
            result = mMustLock.data;
        }

        return result;
    }


    @Override protected void onDeviceConnected() {

        super.onDeviceConnected();

        registerCapability(Capability.CapabilityType.FirmwareDebug);
    }


    @Override
    public void processPacket(Packet packet) {

        // Every other packet type is ignored.
        if (packet.isType(Packet.Type.FD_Packet)) {

            FD_Packet fdp = (FD_Packet) packet;

            synchronized (mMustLock) {

                TimeInstant ti = TimeInstant.fromMillisecondsSinceRef(fdp.getTimeMs());

                // The value is stored and posted inside the lock, so the stored data and the
                // posted data are the same object.
                mMustLock.data = new FirmwareDebug.Data(ti, fdp.getData());

                notifyFirmwareDebugData(mMustLock.data);
            }
        }
    }


    @Override
    public void removeListener(FirmwareDebug.Listener listener) {
        mListeners.remove(listener);
    }


    private void notifyFirmwareDebugData(final FirmwareDebug.Data debug) {

        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {

            @Override public void run() {
                for (FirmwareDebug.Listener fh : mListeners) {
                    fh.onFirmwareDebugData(debug);
                }
            }
        });
    }


    @Override protected void clearListeners() {
        mListeners.clear();
    }
}

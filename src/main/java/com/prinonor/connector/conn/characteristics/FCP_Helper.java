/*
 * Base class for firmware upgrades driven over the firmware control point characteristic, with the
 * upgrade steps left to subclasses. The constructor accepts only that characteristic. The
 * protected notify methods fetch the firmware upgrade listeners from the observer at call time and
 * post one callback per event to a main-thread handler, so listeners are never called on the
 * caller's thread. Subclasses report failures, download progress and flash progress through these
 * methods.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.FirmwareUpgrade;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.firmware.FirmwareVersion;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.util.threading.Handler;

import java.util.Collection;

public abstract class FCP_Helper extends ControlPointHelper {
    private static final Logger L = new Logger("FCP_Helper");
    private final BTLECharacteristic.Type mFcpCharacteristic;
    private final Observer mFcpObserver;
    /**
     * This class declares its own handler, so every notification sent from here runs on the main
     * thread.
     */
    private final Handler mCallbackHandler = Handler.main("FCP_Helper");

    /**
     * @param o   observer providing the firmware upgrade listeners
     * @param fcp must be the firmware control point characteristic
     */
    public FCP_Helper(Observer o, BTLECharacteristic.Type fcp) {
        // The parent constructor runs before the type check, so a wrong characteristic still
        // throws, but only after that constructor has finished.
        super(o, fcp);

        mFcpObserver = o;
        mFcpCharacteristic = fcp;

        if (!fcp.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
        }
    }

    protected BTLECharacteristic.Type getFcpCharacteristic() {
        return mFcpCharacteristic;
    }

    public abstract boolean isFirmwareUpgradeInProgress();

    public abstract void cancelFirmwareUpgrade();

    public abstract int getFirmwareDownloadProgess();

    public abstract int getFirmwareFlashProgess();

    public abstract FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion);

    public abstract FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult();

    protected void notifyFirmwareUpgradeFailed(final FirmwareUpgrade.FirmwareUpgradeResult error) {
        L.d("notifyFirmwareUpgradeFailed", error);

        // The collection is fetched now and iterated later on the handler, so the callback sees
        // whatever it contains when it runs.
        final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();
        if (listeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareUpgrade.Listener l : listeners) {
                    l.onFirmwareUpgradeFailed(error);
                }
            }
        });
    }

    /**
     * Returns the observer typed as this class's Observer, which also supplies the upgrade
     * listeners.
     */
    @Override
    protected Observer getObserver() {
        return mFcpObserver;
    }

    @Override
    protected abstract void onDeviceConnected();

    @Override
    protected abstract void onDeviceNotConnected();

    @Override
    public abstract void processPacket(Packet packet);

    protected void notifyFirmwareDownloadProgressChanged(final int progRecieved, final boolean isFirmwareUpgradePending) {
        // The percent value only limits logging: 45 is logged and 47 is not, while listeners are
        // told of every call.
        if (progRecieved % 5 == 0) {
            // don't be noisy, just log once every 5 percent
            L.d("notifyFirmwareDownloadProgressChanged", progRecieved, isFirmwareUpgradePending);
        }

        final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();
        if (listeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareUpgrade.Listener l : listeners) {
                    l.onFirmwareDownloadProgressChanged(progRecieved, isFirmwareUpgradePending);
                }
            }
        });
    }

    protected void notifyFirmwareFlashProgressChanged(final int progRecieved, final boolean isFirmwareUpgradeSuccessful) {
        // Same logging rule as for download progress, for example 100 is logged.
        if (progRecieved % 5 == 0) {
            // don't be noisy, just log once every 5 percent
            L.d("notifyFirmwareFlashProgressChanged", progRecieved, isFirmwareUpgradeSuccessful);
        }

        final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();
        if (listeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareUpgrade.Listener l : listeners) {
                    l.onFirmwareFlashProgressChanged(progRecieved, isFirmwareUpgradeSuccessful);
                }
            }
        });
    }

    /**
     * Adds to the control point observer an interrupt call and the source of firmware upgrade
     * listeners that the notify methods read.
     */
    public interface Observer extends ControlPointHelper.Observer {
        void interupt(boolean interrupt, String reason);

        Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners();
    }
}

/*
 * Caches device information strings such as name, revisions, serial number and system ID, and
 * tells listeners of each new value. processPacket maps each supported packet type to a Type,
 * stores the string under that type's name in a per-device SharedPreferences file and posts a
 * callback to the listeners. getDeviceInfo reads back from that file, so values outlast this
 * object, and sendReadDeviceInfo asks the device for a fresh value through getCharType.
 */
package com.prinonor.connector.conn.characteristics;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.DeviceInfo;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.conn.devices.btle.BTLEDevice;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.device.FirmwareRevisionPacket;
import com.prinonor.connector.packets.device.HardwareRevisionPacket;
import com.prinonor.connector.packets.device.ManufacturerNamePacket;
import com.prinonor.connector.packets.device.ModelNumberPacket;
import com.prinonor.connector.packets.device.SerialNumberPacket;
import com.prinonor.connector.packets.device.SoftwareRevisionPacket;
import com.prinonor.connector.packets.device.SystemIdPacket;
import com.prinonor.connector.packets.general.DeviceNamePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceInfo_Helper extends CharacteristicHelper implements DeviceInfo {
    private static final Logger L = new Logger("DeviceInfo_Helper");
    private final BTLEDevice mBTLEDevice;
    /**
     * A copy-on-write set, so listeners may be added or removed while a posted callback is
     * iterating.
     */
    final CopyOnWriteArraySet<DeviceInfo.Listener> mDeviceInfoListeners = new CopyOnWriteArraySet<>();
    private final SharedPreferences mPrefs;

    public DeviceInfo_Helper(Context context, String mac, Observer observer, BTLEDevice btleDevice) {
        super(observer);
        // The file name includes the MAC, so each device keeps its own values; for example a
        // device with MAC "X" uses "DeviceInfo_Helper-X".
        this.mPrefs = context.getSharedPreferences("DeviceInfo_Helper-" + mac, Context.MODE_PRIVATE);
        this.mBTLEDevice = btleDevice;
    }

    /**
     * Without a device, sendReadDeviceInfo always returns false, but cached values can still be
     * read.
     */
    public DeviceInfo_Helper(Context context, String mac, Observer observer) {
        this(context, mac, observer, null);
    }

    @Override
    protected void clearListeners() {
        mDeviceInfoListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        registerCapability(Capability.CapabilityType.DeviceInfo);
    }

    @Override
    public String getDeviceInfo(Type type) {
        // Returns the last stored value for this type, or null if none was ever received.
        return mPrefs.getString(type.name(), null);
    }

    @Override
    public void processPacket(Packet packet) {
        // Packet types not listed in the switch leave type null, so they are neither stored nor
        // reported.
        Type type = null;
        String data = null;
        switch (packet.getType()) {
            case DeviceNamePacket:
                DeviceNamePacket p1 = (DeviceNamePacket) packet;
                type = Type.DEVICE_NAME;
                data = p1.getDeviceName();
                break;
            case FirmwareRevisionPacket:
                FirmwareRevisionPacket p2 = (FirmwareRevisionPacket) packet;
                type = Type.FIRMWARE_REVISION;
                data = p2.getFirmwareRevisionNumber();
                break;
            case HardwareRevisionPacket:
                HardwareRevisionPacket p3 = (HardwareRevisionPacket) packet;
                type = Type.HARDWARE_REVISION;
                data = p3.getHardwareRevision();
                break;
            case ManufacturerNamePacket:
                ManufacturerNamePacket p4 = (ManufacturerNamePacket) packet;
                type = Type.MANUFACTURER_NAME;
                data = p4.getManufacturerName();
                break;
            case ModelNumberPacket:
                ModelNumberPacket p5 = (ModelNumberPacket) packet;
                type = Type.MODEL_NUMBER;
                data = p5.getModelNumber();
                break;
            case SerialNumberPacket:
                SerialNumberPacket p6 = (SerialNumberPacket) packet;
                type = Type.SERIAL_NUMBER;
                data = p6.getSerialNumber();
                break;
            case SoftwareRevisionPacket:
                SoftwareRevisionPacket p7 = (SoftwareRevisionPacket) packet;
                type = Type.SOFTWARE_REVISION;
                data = p7.getSoftwareRevision();
                break;
            case SystemIdPacket:
                SystemIdPacket p8 = (SystemIdPacket) packet;
                type = Type.SYSTEM_ID;
                // The system ID bytes are turned into text with the platform default charset.
                data = new String(p8.getSystemId());
                break;
        }

        // A packet whose getter returns null changes nothing, so the cached value is kept.
        if (type != null && data != null) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so getDeviceInfo sees the value before listeners are called.
            mPrefs.edit().putString(type.name(), data).apply();

            notifyDeviceInfoData(type, data);
        }
    }

    @Override
    public void addListener(Listener l) {
        mDeviceInfoListeners.add(l);
    }

    @Override
    public void removeListener(Listener l) {
        mDeviceInfoListeners.remove(l);
    }

    @Override
    public boolean sendReadDeviceInfo(final Type type) {
        if (mBTLEDevice != null) {
            BTLECharacteristic.Type t = getCharType(type);
            if (t != null) {
                // Reports only whether the read could be queued; the value itself arrives later as
                // a packet.
                return mBTLEDevice.queueRead(t).success();
            }
        }
        return false;
    }

    /**
     * Maps a device info type to the characteristic to read, or null if it has none.
     */
    private static BTLECharacteristic.Type getCharType(Type type) {
        switch (type) {
            case DEVICE_NAME:
                return BTLECharacteristic.Type.GENERAL_DEVICE_NAME;
            case FIRMWARE_REVISION:
                return BTLECharacteristic.Type.DEVICE_FIRMWARE_REV;
            case HARDWARE_REVISION:
                return BTLECharacteristic.Type.DEVICE_HARDWARE_REV;
            case MANUFACTURER_NAME:
                return BTLECharacteristic.Type.DEVICE_MANUFACTURER_NAME;
            case MODEL_NUMBER:
                return BTLECharacteristic.Type.DEVICE_MODEL_NUMBER;
            case SOFTWARE_REVISION:
                return BTLECharacteristic.Type.DEVICE_SOFTWARE_REV;
            case SERIAL_NUMBER:
                return BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER;
            // A null result makes sendReadDeviceInfo return false for SYSTEM_ID.
            case SYSTEM_ID:
                // system id cannot be read
                return null;
            default:
                // Reached only by a Type constant that has no case here.
                throw new AssertionError(type.name());
        }
    }

    private void notifyDeviceInfoData(final Type type, final String value) {
        L.v("notifyDeviceInfoData", type, value);

        // With no listeners nothing is posted, though the value is already stored.
        if (mDeviceInfoListeners.isEmpty()) {
            return;
        }

        // Callbacks run on the inherited callback handler, not on the thread that delivered the
        // packet.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : mDeviceInfoListeners) {
                    l.onDeviceInfo(type, value);
                }
            }
        });
    }
}

package com.prinonor.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.util.Convert;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Wraps a raw GATT characteristic whose UUID is one of the known {@link Type}s.
 */
public class BTLECharacteristic {

    private final BluetoothGattCharacteristic mCharacteristic;
    private final Type mType;

    /**
     * Returns null when the characteristic's UUID is not a known Type.
     */
    public static BTLECharacteristic create(BluetoothGattCharacteristic characteristic) {
        final Type type = Type.fromUuid(characteristic.getUuid());
        if (type == null) {
            return null;
        }
        return new BTLECharacteristic(characteristic, type);
    }

    private BTLECharacteristic(BluetoothGattCharacteristic characteristic, Type type) {
        mCharacteristic = characteristic;
        mType = type;
    }

    public Type getType() {
        return mType;
    }

    public UUID getUuid() {
        return mCharacteristic.getUuid();
    }

    public BluetoothGattCharacteristic getRawCharacteristic() {
        return mCharacteristic;
    }

    public boolean supportsRead() {
        return (mCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    public boolean supportsNotification() {
        return (mCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    /**
     * Returns null when the characteristic has no descriptor of that type.
     */
    public BTLEDescriptor getDescriptor(BTLEDescriptor.Type type) {
        final BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(type.getUuid());
        if (descriptor == null) {
            return null;
        }
        return new BTLEDescriptor(descriptor, type);
    }

    /**
     * The last value read or notified, as hex bytes, e.g. "0A,FF,".
     */
    public String getValueHumanReadable() {
        return Convert.bytesToHexString(mCharacteristic.getValue());
    }

    @Override
    public String toString() {
        return mType.toString();
    }

    /**
     * Every characteristic the library knows. Standard ones carry their Bluetooth SIG 16-bit
     * number, vendor ones the vendor 128-bit pattern of {@link BTLEService.Type#getWahooUuid()},
     * and the Nordic DFU ones the UUIDs of the legacy Nordic DFU protocol that the packets.dfu
     * classes speak.
     */
    public enum Type {
        GENERAL_DEVICE_NAME(0x2A00),
        GENERAL_APPEARANCE(0x2A01),
        GENERAL_PERIPHERAL_PRIVACY_FLAG(0x2A02),
        GENERAL_RECONNECTION_ADDRESS(0x2A03),
        GENERAL_PERIPHERAL_PREF_CONN_PARAMS(0x2A04),
        GENERIC_SERVICE_CHANGED(0x2A05),
        LINKLOSS_ALERT_LEVEL(0x2A06),
        TX_POWER_LEVEL(0x2A07),
        LOCAL_TIME_INFORMATION(0x2A0F),
        BATTERY_LEVEL(0x2A19),
        BATTERY_POWER_STATE(0x2A1A),
        BATTERY_LEVEL_STATE(0x2A1B),
        DEVICE_SYSTEM_ID(0x2A23),
        DEVICE_MODEL_NUMBER(0x2A24),
        DEVICE_SERIAL_NUMBER(0x2A25),
        DEVICE_FIRMWARE_REV(0x2A26),
        DEVICE_HARDWARE_REV(0x2A27),
        DEVICE_SOFTWARE_REV(0x2A28),
        DEVICE_MANUFACTURER_NAME(0x2A29),
        DEVICE_REGULATORY_CERT_DATA_LIST(0x2A2A),
        CURRENT_TIME(0x2A2B),
        HEARTRATE_MEASUREMENT(0x2A37),
        HEARTRATE_BODY_SENSOR_LOCATION(0x2A38),
        ALERT_NOTIFICATION_CONTROL_POINT(0x2A44),
        NEW_ALERT(0x2A46),
        SUPPORTED_NEW_ALERT_CATEGORY(0x2A47),
        SUPPORTED_UNREAD_ALERT_CATEGORY(0x2A48),
        DEVICE_PNP_ID(0x2A50),
        CYC_SPEED_CADENCE_CONTROL_POINT(0x2A55),
        CYC_SPEED_CADENCE_MEASUREMENT(0x2A5B),
        CYC_SPEED_CADENCE_FEATURE(0x2A5C),
        SENSOR_LOCATION(0x2A5D),
        CYC_POWER_METER_MEASUREMENT(0x2A63),
        CYC_POWER_METER_FEATURE(0x2A65),
        CYC_POWER_METER_CONTROL_POINT(0x2A66),

        FIRMWARE_CONTROL_POINT(vendor(0xE001)),
        FIRMWARE_DEBUG(vendor(0xE002)),
        CYC_POWER_METER_WAHOO_CONTROL_POINT(vendor(0xE003)),
        CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT(vendor(0xE004)),
        WAHOO_CONNECTION_CONTROL_POINT(vendor(0xE005)),
        CYC_POWER_METER_MEASUREMENT_DEPRECATED(vendor(0xE006)),
        STAGES_CONTROL_POINT(vendor(0xE007)),
        STAGES_HIGH_SPEED(vendor(0xE008)),

        NORDIC_DFU_CONTROL_POINT("00001531-1212-EFDE-1523-785FEABCD123"),
        NORDIC_DFU_PACKET("00001532-1212-EFDE-1523-785FEABCD123");

        private static final Map<UUID, Type> UUID_LOOKUP = new HashMap<>();
        static {
            for (Type type : values()) {
                UUID_LOOKUP.put(type.uuid, type);
            }
        }

        private final UUID uuid;

        Type(int sigCode) {
            this(String.format(Locale.US, "%08x-0000-1000-8000-00805f9b34fb", sigCode));
        }

        Type(String uuid) {
            this.uuid = UUID.fromString(uuid);
        }

        private static String vendor(int code) {
            return String.format(Locale.US, "A026%04X-0A7D-4AB3-97FA-F1500F9FEB8B", code);
        }

        /**
         * Returns null for a UUID that is not in the table.
         */
        public static Type fromUuid(UUID uuid) {
            return UUID_LOOKUP.get(uuid);
        }

        public UUID getUuid() {
            return uuid;
        }

        /**
         * Control points whose replies the standard says come as indications.
         */
        public boolean requiresIndicate() {
            switch (this) {
                case CYC_POWER_METER_CONTROL_POINT:
                case CYC_SPEED_CADENCE_CONTROL_POINT:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * The measurements and the reply channels of the control points the helpers write, which
         * are switched on at connection. The set is the same for every product type.
         * FIRMWARE_DEBUG stays off until FD_Helper enables debug.
         */
        public boolean requiresNotification(ProductType productType) {
            switch (this) {
                case BATTERY_LEVEL:
                case HEARTRATE_MEASUREMENT:
                case CYC_SPEED_CADENCE_MEASUREMENT:
                case CYC_POWER_METER_MEASUREMENT:
                case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                case FIRMWARE_CONTROL_POINT:
                case WAHOO_CONNECTION_CONTROL_POINT:
                case STAGES_CONTROL_POINT:
                case STAGES_HIGH_SPEED:
                case NORDIC_DFU_CONTROL_POINT:
                    return true;
                default:
                    return false;
            }
        }
    }
}

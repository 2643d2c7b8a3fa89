/*
 * Part of the stand-in power meter (see PowerMeter): the meter's firmware as a device shows it,
 * and how it takes a new one. Not a rebuild of real firmware: it checks what it receives and,
 * once an image is flashed, reports that image's version (an image starts with its version in
 * ASCII and a zero byte, see FirmwareServer). Byte layouts follow the library's packet classes.
 *
 * Application (the meter's normal mode) of a meter with the Stages service: the DFU control point
 * of Nordic's legacy buttonless update, where START_DFU restarts in the bootloader.
 * An earlier meter (earlierGeneration) has the firmware control point instead (FCP_Packet,
 * FCPR_Packet): READ_DEVICE_INFO (with the passcode) answers the meter's identity and platform;
 * INIT_DATA_TRANSFER (code length, device identity), DATA_BLOCK_START, DATA_PACKET (each answered
 * by a PACKET_RESPONSE with its sequence byte), DATA_BLOCK_END (block length) and END_TRANSFER
 * take a code image, checking the identity, each block's length and the total; REBOOT flashes it
 * and restarts. GOTO_NORDIC_DFU_MODE restarts in the DFU bootloader (platform 3).
 *
 * DFU bootloader (DFUCP_Packet, DFUCPR_Packet): advertises as "DfuTarg" and offers only the legacy
 * DFU service: control point, packet and DFU version characteristics. START_DFU (application)
 * erases the application and takes the image sizes on the packet characteristic;
 * INIT_DFU_PARAMS start / complete takes the init packet (ending in the CRC-16 of the image);
 * RECEIPT_NOTIFICATION_REQUEST sets how many packets make a receipt; RECEIVE_FIRMWARE_IMAGE takes
 * the image, answered once the announced size is in; REPORT_RECEIVED_SIZE; VALIDATE_FIRMWARE
 * checks size and CRC; ACTIVATE_AND_RESET flashes it and restarts the application; RESET_SYSTEM
 * restarts, in the bootloader again while the application is erased.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.prinonor.connector.conn.devices.btle.BTLEService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public final class MeterFirmware {

    private static final Logger L = new Logger("MeterFirmware");

    /** Name and service of Nordic's legacy DFU bootloader; the version characteristic has no Type. */
    public static final String BOOTLOADER_NAME = "DfuTarg";
    static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    static final UUID DFU_VERSION = UUID.fromString("00001534-1212-EFDE-1523-785FEABCD123");
    /** DFU versions: 0.1 an application with buttonless update, 0.8 the bootloader. */
    private static final int APPLICATION_DFU_VERSION = 0x0001, BOOTLOADER_DFU_VERSION = 0x0008;

    // firmware control point op codes and response codes
    private static final int FCP_RESPONSE = 0x01, FCP_PACKET_RESPONSE = 0x02, INIT_DATA_TRANSFER = 0x03,
            DATA_BLOCK_START = 0x04, DATA_PACKET = 0x05, DATA_BLOCK_END = 0x06, END_TRANSFER = 0x07, REBOOT = 0x08,
            ABORT_PROCEDURE = 0x09, READ_DEVICE_INFO = 0x20, GOTO_NORDIC_DFU_MODE = 0x80;
    private static final int FCP_SUCCESS = 0x01, FCP_ERROR = 0x02, FCP_INIT_FAILED = 0x03, FCP_WRONG_STATE = 0x04,
            FCP_NOT_SUPPORTED = 0x05, FCP_NOT_READY = 0x06, FCP_AUTHENTICATION_FAILED = 0x08, FCP_DEVICE_INFO_MISMATCH = 0x09;
    private static final int PASSCODE = 0xFCEE;

    // DFU control point op codes and status codes
    private static final int START_DFU = 0x01, INIT_DFU_PARAMS = 0x02, RECEIVE_FIRMWARE_IMAGE = 0x03, VALIDATE = 0x04,
            ACTIVATE_AND_RESET = 0x05, RESET_SYSTEM = 0x06, REPORT_RECEIVED_SIZE = 0x07, RECEIPT_REQUEST = 0x08,
            DFU_RESPONSE = 0x10, RECEIPT = 0x11;
    private static final int DFU_SUCCESS = 0x01, DFU_INVALID_STATE = 0x02, DFU_NOT_SUPPORTED = 0x03,
            DFU_SIZE_EXCEEDS_LIMIT = 0x04, DFU_CRC_ERROR = 0x05, DFU_OPERATION_FAILED = 0x06;
    private static final int APPLICATION_MODE = 0x04, MAX_APPLICATION_SIZE = 256 * 1024;

    /** The meter restarts this long after the request that restarts it, once it has answered. */
    private static final int RESTART_DELAY_MS = 50;

    // identity in the device info
    private static final int PRODUCT_ID = 0x0D01, VENDOR_ID = 0x01, CAPABILITIES = 0x0000;
    private static final long BOOTLOADER_VERSION = 0x00010002L;

    /** Platform in the device info (see earlierGeneration). */
    public int platform = 3;
    /** Set to make the meter refuse to start an update. */
    public boolean refusesUpdates;

    private enum Dfu {IDLE, SIZES, READY, INIT, RECEIVE, RECEIVED, VALID}

    private final PowerMeter mMeter;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Map<Type, UUID> mApplicationServices = new EnumMap<>(Type.class);
    private final Map<Type, Integer> mApplicationProperties = new EnumMap<>(Type.class);
    private final Map<Type, PowerMeter.WriteHandler> mApplicationHandlers = new EnumMap<>(Type.class);
    private volatile boolean mBootloader;
    private boolean mApplicationErased;

    // firmware control point transfer; mCode is null while none runs
    private ByteArrayOutputStream mCode;
    private long mAnnouncedLength;
    private int mBlockBytes = -1;
    private int mNextSequence;
    private boolean mTransferFault;
    private byte[] mStaged;

    // DFU transfer
    private Dfu mDfu = Dfu.IDLE;
    private long mApplicationSize;
    private final ByteArrayOutputStream mInit = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mImage = new ByteArrayOutputStream();
    private int mReceiptPackets;
    private int mPacketsSinceReceipt;

    /**
     * A meter with the Stages service: its application offers the DFU control point (and the DFU
     * version characteristic) of Nordic's legacy buttonless update, and no firmware control point.
     */
    MeterFirmware(PowerMeter meter) {
        mMeter = meter;
        meter.offer(DFU_SERVICE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                Type.NORDIC_DFU_CONTROL_POINT);
        meter.handle(Type.NORDIC_DFU_CONTROL_POINT, (m, request) -> {
            if (request.length == 2 && request[0] == START_DFU && request[1] == APPLICATION_MODE) {
                L.i("buttonless START_DFU: restarting in the bootloader");
                restart(true);
            } else {
                dfuResponse(request[0], DFU_NOT_SUPPORTED);
            }
        });
    }

    /**
     * Plays an earlier, second-generation meter ("stages_cycling", no Stages service, the vendor
     * power control point) updated over its firmware control point: platform 2 flashes code sent
     * over it, platform 3 (a Nordic chip) restarts in its DFU bootloader when asked.
     */
    public MeterFirmware earlierGeneration(int platform) {
        this.platform = platform;
        mMeter.manufacturer = "stages_cycling";
        mMeter.modelNumber = "SPM1";
        for (Type type : new Type[]{Type.STAGES_CONTROL_POINT, Type.STAGES_HIGH_SPEED, Type.NORDIC_DFU_CONTROL_POINT}) {
            mMeter.mServices.remove(type);
            mMeter.mProperties.remove(type);
            mMeter.mHandlers.remove(type);
        }
        mMeter.offer(PowerMeter.sigUuid(BTLEService.Type.CYC_POWER_METER),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
        mMeter.handle(Type.CYC_POWER_METER_WAHOO_CONTROL_POINT, new ControlPoints.VendorPower());
        mMeter.offer(BTLEService.Type.FIRMWARE.getWahooUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, Type.FIRMWARE_CONTROL_POINT);
        mMeter.handle(Type.FIRMWARE_CONTROL_POINT, (m, request) -> onControlPoint(request));
        return this;
    }

    /** An update broke off: the application is erased, the meter waits in its DFU bootloader. */
    public void eraseApplication() {
        synchronized (mMeter) {
            mApplicationErased = true;
            enterBootloader();
        }
        mMeter.disconnect();
    }

    public boolean isInBootloader() {
        return mBootloader;
    }

    /** The name the meter advertises: its own, or the bootloader's. */
    String advertisedName() {
        return mBootloader ? BOOTLOADER_NAME : mMeter.name;
    }

    /** Adds the DFU version characteristic to the DFU service of a new connection. */
    void addVersionCharacteristic(Map<UUID, BluetoothGattService> services) {
        final BluetoothGattService dfu = services.get(DFU_SERVICE);
        if (dfu != null) {
            final byte[] value = new PowerMeter.Out().u16(mBootloader ? BOOTLOADER_DFU_VERSION : APPLICATION_DFU_VERSION).bytes();
            final BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(DFU_VERSION,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ) {
                @Override
                public boolean setValue(byte[] phoneValue) {
                    // The phone clears the value before reading it: the read gets the meter's.
                    return super.setValue(phoneValue != null ? phoneValue : value);
                }
            };
            version.setValue(value);
            dfu.addCharacteristic(version);
        }
    }

    // firmware control point

    private void onControlPoint(byte[] request) {
        final int opCode = request[0] & 0xFF;
        switch (opCode) {
            case READ_DEVICE_INFO:
                if (request.length < 3 || ((request[1] & 0xFF) | (request[2] & 0xFF) << 8) != PASSCODE) {
                    fcpResponse(opCode, FCP_AUTHENTICATION_FAILED);
                } else {
                    final PowerMeter.Out info = new PowerMeter.Out().u8(FCP_RESPONSE).u8(opCode).u8(FCP_SUCCESS);
                    info.writeBytes(identity());
                    reply(info.u32(BOOTLOADER_VERSION).u8(platform).bytes());
                }
                break;
            case INIT_DATA_TRANSFER:
                initTransfer(request);
                break;
            case DATA_BLOCK_START:
                if (mCode != null && mBlockBytes < 0) {
                    mBlockBytes = 0;
                } else {
                    mTransferFault = true;
                }
                break;
            case DATA_PACKET:
                dataPacket(request);
                break;
            case DATA_BLOCK_END:
                final int length = (request[1] & 0xFF) | (request[2] & 0xFF) << 8;
                mTransferFault |= mCode == null || length != mBlockBytes;
                mBlockBytes = -1;
                break;
            case END_TRANSFER:
                final boolean complete = mCode != null && !mTransferFault && mBlockBytes < 0
                        && mCode.size() == mAnnouncedLength;
                L.i("END_TRANSFER", mCode == null ? 0 : mCode.size(), "of", mAnnouncedLength, complete ? "ok" : "failed");
                mStaged = complete ? mCode.toByteArray() : null;
                mCode = null;
                fcpResponse(opCode, complete ? FCP_SUCCESS : FCP_ERROR);
                break;
            case REBOOT:
                if (mStaged != null) {
                    flash(mStaged);
                    mStaged = null;
                }
                restart(false);
                break;
            case ABORT_PROCEDURE:
                mCode = null;
                mStaged = null;
                break;
            case GOTO_NORDIC_DFU_MODE:
                final int status = platform != 3 ? FCP_NOT_SUPPORTED : refusesUpdates ? FCP_NOT_READY : FCP_SUCCESS;
                fcpResponse(opCode, status);
                if (status == FCP_SUCCESS) {
                    restart(true);
                }
                break;
            default:
                fcpResponse(opCode, FCP_NOT_SUPPORTED);
                break;
        }
    }

    /** Code length (4), encryption (1), then optionally the device identity (8). */
    private void initTransfer(byte[] request) {
        final byte[] identity = identity();
        int status = FCP_SUCCESS;
        if (platform == 3) {
            status = FCP_NOT_SUPPORTED;
        } else if (refusesUpdates || request.length < 6 || request[5] != 0) {
            status = FCP_INIT_FAILED;
        } else if (request.length >= 6 + identity.length) {
            for (int i = 0; i < identity.length; i++) {
                if (request[6 + i] != identity[i]) {
                    status = FCP_DEVICE_INFO_MISMATCH;
                }
            }
        }
        if (status == FCP_SUCCESS) {
            mAnnouncedLength = (request[1] & 0xFFL) | (request[2] & 0xFFL) << 8 | (request[3] & 0xFFL) << 16
                    | (request[4] & 0xFFL) << 24;
            mCode = new ByteArrayOutputStream();
            mBlockBytes = -1;
            mNextSequence = 0;
            mTransferFault = false;
            mStaged = null;
        }
        L.i("INIT_DATA_TRANSFER", mAnnouncedLength, "status", status);
        // Response code, then: encryption not supported, bootloader command version 1.
        reply(new PowerMeter.Out().u8(FCP_RESPONSE).u8(INIT_DATA_TRANSFER).u8(status).u8(0).u8(1).bytes());
    }

    /** Sequence byte, then code bytes; a packet sent again (its answer lost) is answered again. */
    private void dataPacket(byte[] request) {
        final int sequence = request[1] & 0xFF;
        if (mCode == null) {
            fcpResponse(DATA_PACKET, FCP_WRONG_STATE);
            return;
        }
        if (sequence == mNextSequence) {
            if (mBlockBytes < 0) {
                mTransferFault = true;
            } else {
                mCode.write(request, 2, request.length - 2);
                mBlockBytes += request.length - 2;
            }
            mNextSequence = (mNextSequence + 1) & 0xFF;
        } else if (sequence != ((mNextSequence - 1) & 0xFF)) {
            return;
        }
        reply(new byte[]{FCP_PACKET_RESPONSE, (byte) sequence});
    }

    /** Product id (2), vendor, hardware version, model number (2), capabilities (2). */
    private byte[] identity() {
        final String model = mMeter.modelNumber.replaceAll("\\D", "");
        final String hardware = mMeter.hardwareRevision.replaceAll("\\D", "");
        return new PowerMeter.Out().u16(PRODUCT_ID).u8(VENDOR_ID).u8(hardware.isEmpty() ? 0 : Integer.parseInt(hardware))
                .u16(model.isEmpty() ? 0 : Integer.parseInt(model)).u16(CAPABILITIES).bytes();
    }

    private void fcpResponse(int opCode, int status) {
        reply(new byte[]{FCP_RESPONSE, (byte) opCode, (byte) status});
    }

    private void reply(byte[] response) {
        mMeter.notifyValue(Type.FIRMWARE_CONTROL_POINT, response);
    }

    // DFU bootloader

    private void onDfuControlPoint(byte[] request) {
        final int opCode = request[0] & 0xFF;
        switch (opCode) {
            case START_DFU:
                if (request.length > 1 && request[1] != APPLICATION_MODE) {
                    dfuResponse(opCode, DFU_NOT_SUPPORTED);
                } else {
                    // Only the application is kept in this bank: it is erased for the new one.
                    mApplicationErased = true;
                    mInit.reset();
                    mImage.reset();
                    mDfu = Dfu.SIZES;
                }
                break;
            case INIT_DFU_PARAMS:
                if (mDfu != Dfu.READY && mDfu != Dfu.INIT) {
                    dfuResponse(opCode, DFU_INVALID_STATE);
                } else if (request.length > 1 && request[1] == 0) {
                    mInit.reset();
                    mDfu = Dfu.INIT;
                } else {
                    // The init packet ends in the CRC-16 of the image.
                    mDfu = Dfu.READY;
                    dfuResponse(opCode, mInit.size() >= 2 ? DFU_SUCCESS : DFU_OPERATION_FAILED);
                }
                break;
            case RECEIPT_REQUEST:
                mReceiptPackets = (request[1] & 0xFF) | (request[2] & 0xFF) << 8;
                break;
            case RECEIVE_FIRMWARE_IMAGE:
                if (mDfu != Dfu.READY) {
                    dfuResponse(opCode, DFU_INVALID_STATE);
                } else {
                    mImage.reset();
                    mPacketsSinceReceipt = 0;
                    mDfu = Dfu.RECEIVE;
                }
                break;
            case REPORT_RECEIVED_SIZE:
                mMeter.notifyValue(Type.NORDIC_DFU_CONTROL_POINT, new PowerMeter.Out().u8(DFU_RESPONSE).u8(opCode)
                        .u8(DFU_SUCCESS).u32(mImage.size()).bytes());
                break;
            case VALIDATE:
                final int status = mDfu != Dfu.RECEIVED ? DFU_INVALID_STATE
                        : crc16(mImage.toByteArray()) != initCrc() ? DFU_CRC_ERROR : DFU_SUCCESS;
                L.i("VALIDATE", mImage.size(), "bytes, status", status);
                if (status == DFU_SUCCESS) {
                    mDfu = Dfu.VALID;
                }
                dfuResponse(opCode, status);
                break;
            case ACTIVATE_AND_RESET:
                if (mDfu != Dfu.VALID) {
                    dfuResponse(opCode, DFU_INVALID_STATE);
                    break;
                }
                flash(mImage.toByteArray());
                restart(false);
                break;
            case RESET_SYSTEM:
                restart(false);
                break;
            default:
                dfuResponse(opCode, DFU_NOT_SUPPORTED);
                break;
        }
    }

    private void onDfuPacket(byte[] data) {
        switch (mDfu) {
            case SIZES:
                // Soft device, bootloader and application sizes; an application only.
                final long softDevice = data.length == 12 ? uint32(data, 0) : 0;
                final long bootloader = data.length == 12 ? uint32(data, 4) : 0;
                mApplicationSize = uint32(data, data.length - 4);
                final int status = softDevice != 0 || bootloader != 0 ? DFU_NOT_SUPPORTED
                        : mApplicationSize == 0 || mApplicationSize > MAX_APPLICATION_SIZE ? DFU_SIZE_EXCEEDS_LIMIT : DFU_SUCCESS;
                L.i("START_DFU application", mApplicationSize, "bytes, status", status);
                mDfu = status == DFU_SUCCESS ? Dfu.READY : Dfu.IDLE;
                dfuResponse(START_DFU, status);
                break;
            case INIT:
                mInit.write(data, 0, data.length);
                break;
            case RECEIVE:
                mImage.write(data, 0, data.length);
                if (mImage.size() >= mApplicationSize) {
                    mDfu = Dfu.RECEIVED;
                    dfuResponse(RECEIVE_FIRMWARE_IMAGE, mImage.size() == mApplicationSize ? DFU_SUCCESS : DFU_SIZE_EXCEEDS_LIMIT);
                } else if (mReceiptPackets > 0 && ++mPacketsSinceReceipt == mReceiptPackets) {
                    mPacketsSinceReceipt = 0;
                    mMeter.notifyValue(Type.NORDIC_DFU_CONTROL_POINT, new PowerMeter.Out().u8(RECEIPT).u32(mImage.size()).bytes());
                }
                break;
            default:
                break;
        }
    }

    private int initCrc() {
        final byte[] init = mInit.toByteArray();
        return init.length < 2 ? -1 : (init[init.length - 2] & 0xFF) | (init[init.length - 1] & 0xFF) << 8;
    }

    private void dfuResponse(int opCode, int status) {
        mMeter.notifyValue(Type.NORDIC_DFU_CONTROL_POINT, new byte[]{DFU_RESPONSE, (byte) opCode, (byte) status});
    }

    // modes

    /** The new image is the application: the meter reports the version it starts with. */
    private void flash(byte[] image) {
        int end = 0;
        while (end < image.length && image[end] != 0) {
            end++;
        }
        mMeter.firmwareRevision = new String(image, 0, end, StandardCharsets.US_ASCII);
        mApplicationErased = false;
        L.i("flash", image.length, "bytes, version", mMeter.firmwareRevision);
    }

    /** Restarts once the request has been answered: the connection drops, the meter comes back. */
    private void restart(boolean intoBootloader) {
        mMain.postDelayed(() -> {
            synchronized (mMeter) {
                if (intoBootloader || mApplicationErased) {
                    enterBootloader();
                } else {
                    enterApplication();
                }
            }
            mMeter.disconnect();
        }, RESTART_DELAY_MS);
    }

    private void enterBootloader() {
        mDfu = Dfu.IDLE;
        mCode = null;
        if (mBootloader) {
            return;
        }
        L.i("enterBootloader", mMeter.name);
        swap(mMeter.mServices, mApplicationServices);
        swap(mMeter.mProperties, mApplicationProperties);
        swap(mMeter.mHandlers, mApplicationHandlers);
        mMeter.offer(DFU_SERVICE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                Type.NORDIC_DFU_CONTROL_POINT);
        mMeter.offer(DFU_SERVICE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, Type.NORDIC_DFU_PACKET);
        mMeter.handle(Type.NORDIC_DFU_CONTROL_POINT, (m, request) -> onDfuControlPoint(request));
        mMeter.handle(Type.NORDIC_DFU_PACKET, (m, data) -> onDfuPacket(data));
        mBootloader = true;
        shadowOf(mMeter.getDevice()).setName(BOOTLOADER_NAME);
    }

    private void enterApplication() {
        if (!mBootloader) {
            return;
        }
        L.i("enterApplication", mMeter.name, mMeter.firmwareRevision);
        swap(mApplicationServices, mMeter.mServices);
        swap(mApplicationProperties, mMeter.mProperties);
        swap(mApplicationHandlers, mMeter.mHandlers);
        mBootloader = false;
        shadowOf(mMeter.getDevice()).setName(mMeter.name);
    }

    /** Moves the entries of one table into the other, which held the other mode's. */
    private static <V> void swap(Map<Type, V> from, Map<Type, V> to) {
        to.clear();
        to.putAll(from);
        from.clear();
    }

    private static long uint32(byte[] b, int i) {
        return (b[i] & 0xFFL) | (b[i + 1] & 0xFFL) << 8 | (b[i + 2] & 0xFFL) << 16 | (b[i + 3] & 0xFFL) << 24;
    }

    /** CRC-16/CCITT: polynomial 0x1021, start 0xFFFF, as the legacy init packet carries it. */
    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}

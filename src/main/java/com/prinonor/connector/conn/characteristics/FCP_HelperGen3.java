package com.prinonor.connector.conn.characteristics;

import android.content.Context;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.firmware.FirmwareVersion;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.dfu.DFUCP_Packet.DFUCP_OpCode;
import com.prinonor.connector.packets.dfu.DFUCP_ReceiptNotificationPacket;
import com.prinonor.connector.packets.dfu.response.DFUCPR_InitDfuParamsPacket;
import com.prinonor.connector.packets.dfu.response.DFUCPR_Packet;
import com.prinonor.connector.packets.dfu.response.DFUCPR_RecieveFirmwareImagePacket;
import com.prinonor.connector.packets.dfu.response.DFUCPR_ReportReceivedSizePacket;
import com.prinonor.connector.packets.dfu.response.DFUCPR_StartDfuPacket;
import com.prinonor.connector.packets.dfu.response.DFUCPR_ValidateFirmwarePacket;
import com.prinonor.connector.packets.firmware.FCP_Packet;
import com.prinonor.connector.packets.firmware.response.FCPR_GoToNordicDfuModePacket;

import java.util.Arrays;

/**
 * Firmware upgrade of a Nordic based device. The device is sent to its DFU bootloader over the
 * firmware control point; once it is back with the Nordic DFU characteristics, the .bin
 * application image goes over the legacy Nordic DFU protocol: START_DFU (application) with the
 * image sizes on the packet characteristic, INIT_DFU_PARAMS with the init packet, a receipt
 * notification every RECEIPT_PACKETS packets, RECEIVE_FIRMWARE_IMAGE and the image in 20 byte
 * packets, VALIDATE_FIRMWARE and ACTIVATE_AND_RESET.
 */
public class FCP_HelperGen3 extends FCP_HelperWorker {

    private static final Logger L = new Logger("FCP_HelperGen3");
    private static final long REPLY_TIMEOUT_MS = 10000;
    private static final long DFU_MODE_TIMEOUT_MS = 60000;
    private static final int RECEIPT_PACKETS = 10;
    private static final int PACKET_SIZE = 20;
    private static final int MAX_SIZE_REPORTS = 3;
    private static final byte IMAGE_TYPE_APPLICATION = 0x04;

    private enum Step {IDLE, GOTO_DFU_MODE, WAIT_DFU_MODE, START, INIT, RECEIVE, VALIDATE}

    // Guarded by this.
    private BTLECharacteristic.Type mDfuControlPoint;
    private BTLECharacteristic.Type mDfuPacket;
    private Step mStep = Step.IDLE;
    private byte[] mImage;
    private int mOffset;
    private int mSizeReports;

    public FCP_HelperGen3(Observer o, BTLECharacteristic.Type fcp, Context context) {
        super(o, fcp, context, FirmwareVersion.FirmwareFileType.BIN, "FCP_HelperGen3");
    }

    /**
     * Called when a connection offers the Nordic DFU characteristics, i.e. the device runs its
     * DFU bootloader.
     */
    public synchronized void setNordicDfuCharacteristic(BTLECharacteristic.Type controlType, BTLECharacteristic.Type packetType) {
        L.i("setNordicDfuCharacteristic", controlType, packetType);
        mDfuControlPoint = controlType;
        mDfuPacket = packetType;
    }

    @Override
    protected synchronized FirmwareUpgradeResult startTransfer(byte[] firmware) {
        mImage = firmware;
        if (mDfuControlPoint != null && startDfu()) {
            // Still in the bootloader from an earlier attempt.
            return FirmwareUpgradeResult.SUCCESS;
        }
        mDfuControlPoint = null;
        mDfuPacket = null;
        if (!write(getFcpCharacteristic(), new byte[]{FCP_Packet.FCP_OpCode.GOTO_NORDIC_DFU_MODE.getCode()},
                Packet.Type.FCP_GoToNordicModePacket)) {
            return FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
        }
        mStep = Step.GOTO_DFU_MODE;
        expectReply(REPLY_TIMEOUT_MS);
        return FirmwareUpgradeResult.SUCCESS;
    }

    private boolean startDfu() {
        L.i("startDfu image", mImage.length, "bytes");
        final byte[] sizes = new byte[12];
        putUint32(sizes, 8, mImage.length); // soft device 0, bootloader 0, application
        if (!controlPoint(Packet.Type.DFUCPR_StartDfuPacket, DFUCPR_StartDfuPacket.encodeRequest(), IMAGE_TYPE_APPLICATION)
                || !write(mDfuPacket, sizes, Packet.Type.DFU_SizePacket)) {
            return false;
        }
        mStep = Step.START;
        expectReply(REPLY_TIMEOUT_MS);
        return true;
    }

    @Override
    public synchronized void processPacket(Packet packet) {
        if (packet instanceof FCPR_GoToNordicDfuModePacket) {
            if (mStep == Step.GOTO_DFU_MODE) {
                if (((FCPR_GoToNordicDfuModePacket) packet).successfull()) {
                    // The device now restarts in its bootloader and comes back over a new connection.
                    mStep = Step.WAIT_DFU_MODE;
                    expectReply(DFU_MODE_TIMEOUT_MS);
                } else {
                    stop(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE);
                }
            }
        } else if (packet instanceof DFUCP_ReceiptNotificationPacket) {
            if (mStep == Step.RECEIVE) {
                final long received = ((DFUCP_ReceiptNotificationPacket) packet).getReportedBytesReceived();
                if (received != mOffset) {
                    L.w("processPacket receipt", received, "sent", mOffset, "resending from there");
                    mOffset = (int) received;
                }
                mSizeReports = 0;
                flashProgress((int) (received * 99L / mImage.length));
                sendImagePackets();
            }
        } else if (packet instanceof DFUCPR_Packet) {
            onResponse((DFUCPR_Packet) packet);
        }
    }

    private void onResponse(DFUCPR_Packet rsp) {
        final boolean ok = rsp.successfull();
        if (rsp instanceof DFUCPR_StartDfuPacket && mStep == Step.START) {
            if (ok && controlPoint(Packet.Type.DFUCPR_InitDfuParamsPacket, DFUCPR_InitDfuParamsPacket.encodeRequest(), (byte) 0)
                    && write(mDfuPacket, initPacket(mImage), Packet.Type.DFU_DataPacket)
                    && controlPoint(Packet.Type.DFUCPR_InitDfuParamsPacket, DFUCPR_InitDfuParamsPacket.encodeRequest(), (byte) 1)) {
                mStep = Step.INIT;
                expectReply(REPLY_TIMEOUT_MS);
            } else {
                stop(FirmwareUpgradeResult.DEVICE_ERROR);
            }
        } else if (rsp instanceof DFUCPR_InitDfuParamsPacket && mStep == Step.INIT) {
            if (ok && controlPoint(Packet.Type.DFUCP_ReceiptNotificationPacket, DFUCP_OpCode.RECEIPT_NOTIFICATION_REQUEST.getCode(),
                    (byte) RECEIPT_PACKETS, (byte) (RECEIPT_PACKETS >> 8))
                    && controlPoint(Packet.Type.DFUCPR_RecieveFirmwareImagePacket, DFUCPR_RecieveFirmwareImagePacket.encodeRequest())) {
                mStep = Step.RECEIVE;
                mOffset = 0;
                mSizeReports = 0;
                sendImagePackets();
            } else {
                stop(FirmwareUpgradeResult.DEVICE_ERROR);
            }
        } else if (rsp instanceof DFUCPR_ReportReceivedSizePacket && mStep == Step.RECEIVE) {
            if (ok) {
                mOffset = (int) ((DFUCPR_ReportReceivedSizePacket) rsp).getReportedImageSize();
                sendImagePackets();
            } else {
                stop(FirmwareUpgradeResult.DEVICE_ERROR);
            }
        } else if (rsp instanceof DFUCPR_RecieveFirmwareImagePacket && mStep == Step.RECEIVE) {
            if (ok && controlPoint(Packet.Type.DFUCPR_ValidateFirmwarePacket, DFUCPR_ValidateFirmwarePacket.encodeRequest())) {
                mStep = Step.VALIDATE;
                expectReply(REPLY_TIMEOUT_MS);
            } else {
                stop(FirmwareUpgradeResult.DEVICE_ERROR);
            }
        } else if (rsp instanceof DFUCPR_ValidateFirmwarePacket && mStep == Step.VALIDATE) {
            if (ok) {
                // The device restarts with the new firmware.
                controlPoint(Packet.Type.DFUCP_ActivateAndResetPacket, DFUCP_OpCode.ACTIVATE_AND_RESET.getCode());
                mStep = Step.IDLE;
                mDfuControlPoint = null;
                mDfuPacket = null;
                succeed();
            } else {
                stop(rsp.getRspCode() == DFUCPR_Packet.DFUCPR_RspCode.CRC_ERROR
                        ? FirmwareUpgradeResult.DEVICE_CRC_ERROR : FirmwareUpgradeResult.DEVICE_ERROR);
            }
        } else {
            L.w("onResponse unexpected", rsp, "in", mStep);
        }
    }

    /**
     * Writes the next RECEIPT_PACKETS packets of the image, after which the device reports what
     * it received. Nothing is written once the whole image is out; the device then answers
     * RECEIVE_FIRMWARE_IMAGE.
     */
    private void sendImagePackets() {
        for (int i = 0; i < RECEIPT_PACKETS && mOffset < mImage.length; i++) {
            final int end = Math.min(mOffset + PACKET_SIZE, mImage.length);
            if (!write(mDfuPacket, Arrays.copyOfRange(mImage, mOffset, end), Packet.Type.DFU_DataPacket)) {
                stop(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                return;
            }
            mOffset = end;
        }
        expectReply(REPLY_TIMEOUT_MS);
    }

    /**
     * A missing receipt is followed up by asking the device how much it received, up to
     * MAX_SIZE_REPORTS times; any other step that times out fails.
     */
    @Override
    protected synchronized void onStepTimeout() {
        if (mStep == Step.RECEIVE && mSizeReports < MAX_SIZE_REPORTS) {
            ++mSizeReports;
            controlPoint(Packet.Type.DFUCPR_ReportReceivedSizePacket, DFUCPR_ReportReceivedSizePacket.encodeRequest());
            expectReply(REPLY_TIMEOUT_MS);
        } else {
            stop(mStep == Step.WAIT_DFU_MODE ? FirmwareUpgradeResult.DEVICE_NO_DFU_MODE : FirmwareUpgradeResult.DEVICE_TIMEOUT);
        }
    }

    @Override
    protected synchronized void abortTransfer() {
        if (mDfuControlPoint != null && mStep.compareTo(Step.START) >= 0) {
            controlPoint(Packet.Type.DFUCP_ExitDfuPacket, DFUCP_OpCode.RESET_SYSTEM.getCode());
        }
        mStep = Step.IDLE;
    }

    /**
     * Back in the bootloader after GOTO_NORDIC_DFU_MODE: the transfer starts.
     */
    @Override
    protected synchronized void onDeviceConnected() {
        L.i("onDeviceConnected", mStep, "dfu characteristics", mDfuControlPoint != null);
        if (mStep == Step.WAIT_DFU_MODE && mDfuControlPoint != null && !startDfu()) {
            stop(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
        }
    }

    /**
     * The device leaves on purpose while it changes into the bootloader; in any later step the
     * transfer is lost. A report that arrives while the device is connected again is stale.
     */
    @Override
    protected synchronized void onDeviceNotConnected() {
        if (isConnected()) {
            return;
        }
        if (mStep != Step.IDLE && mStep != Step.GOTO_DFU_MODE && mStep != Step.WAIT_DFU_MODE) {
            stop(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
        }
    }

    private boolean controlPoint(Packet.Type packetType, byte... request) {
        return write(mDfuControlPoint, request, packetType);
    }

    private void stop(FirmwareUpgradeResult result) {
        mStep = Step.IDLE;
        fail(result);
    }

    /**
     * The legacy DFU init packet: device type, device revision, application version (all
     * "any"), one allowed soft device ("any") and the CRC-16 of the image.
     */
    static byte[] initPacket(byte[] image) {
        final byte[] init = new byte[14];
        Arrays.fill(init, 0, 8, (byte) 0xFF);
        init[8] = 1;
        init[10] = (byte) 0xFE;
        init[11] = (byte) 0xFF;
        final int crc = crc16(image);
        init[12] = (byte) crc;
        init[13] = (byte) (crc >> 8);
        return init;
    }

    /**
     * CRC-16/CCITT: polynomial 0x1021, start 0xFFFF.
     */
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

    private static void putUint32(byte[] buffer, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }
}

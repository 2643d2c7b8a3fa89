/*
 * startTransfer parses the image and sends the init request, and from then on processPacket moves
 * mStep forward on each matching reply. sendNext streams packets until a data packet goes out,
 * then waits for its acknowledgement; onStepTimeout resends or gives up. Every reply is checked
 * against mStep, so late or stray replies change nothing. All transfer state is touched only
 * inside synchronized methods, and each path ends in succeed or in fail through stop.
 */
package com.prinonor.connector.conn.characteristics;

import android.content.Context;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.firmware.FirmwareVersion;
import com.prinonor.connector.firmware.WBCodeImage;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.device.FirmwareRevisionPacket;
import com.prinonor.connector.packets.firmware.FCP_Packet;
import com.prinonor.connector.packets.firmware.FCP_PacketResponsePacket;
import com.prinonor.connector.packets.firmware.response.FCPR_EndTransferPacket;
import com.prinonor.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.prinonor.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Firmware upgrade over the firmware control point. The .WFFirmware file (a TI-TXT image) is
 * sent as: INIT_DATA_TRANSFER with the code length and the device identity, answered by a
 * response; the code blocks (block start, data packets, block end), where the device answers each
 * data packet with a PACKET_RESPONSE carrying its sequence byte; END_TRANSFER, answered by a
 * response; and REBOOT, which starts the new firmware.
 */
public class FCP_HelperGen2 extends FCP_HelperWorker {

    private static final Logger L = new Logger("FCP_HelperGen2");
    /**
     * One timeout serves every awaited reply: init, each data packet and end transfer.
     */
    private static final long REPLY_TIMEOUT_MS = 5000;
    /**
     * After three resends of the same packet, the next timeout fails the transfer with
     * DEVICE_TIMEOUT.
     */
    private static final int MAX_RESENDS = 3;

    /**
     * The reply the helper is waiting for; IDLE means no transfer, and replies are then ignored.
     */
    private enum Step {IDLE, INIT, DATA, END}

    // Guarded by this.
    private FCPR_ReadDeviceInfoPacket mDeviceInfo;
    /**
     * These two can be replaced by later packets in processPacket, and the next startTransfer uses
     * the newest ones.
     */
    private FirmwareRevisionPacket mFirmwareRevision;
    private Step mStep = Step.IDLE;
    private WBCodeImage mImage;
    /**
     * Sequence byte of the data packet in flight; it is reset to 0 when init succeeds and wraps as
     * a byte once past its range.
     */
    private byte mSequence;
    /**
     * Kept so that a timeout can resend exactly the same bytes.
     */
    private byte[] mLastDataPacket;
    /**
     * Resends of the current packet; reset to 0 on each acknowledgement.
     */
    private int mResends;

    public FCP_HelperGen2(Observer o, BTLECharacteristic.Type fcp, Context context,
                          FCPR_ReadDeviceInfoPacket deviceInfo, FirmwareRevisionPacket firmwareRevision) {
        super(o, fcp, context, FirmwareVersion.FirmwareFileType.WFFIRMWARE, "FCP_HelperGen2");
        mDeviceInfo = deviceInfo;
        mFirmwareRevision = firmwareRevision;
    }

    @Override
    protected synchronized FirmwareUpgradeResult startTransfer(byte[] firmware) {
        // The image is text, read as ASCII; a parse failure returns before anything is written and
        // leaves mStep at IDLE.
        mImage = WBCodeImage.parse(new String(firmware, StandardCharsets.US_ASCII));
        if (mImage == null) {
            return FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
        }
        L.i("startTransfer", mImage.length(), "bytes, running", mFirmwareRevision.getFirmwareRevisionNumber());
        final byte[] init = FCPR_InitDataTansferPacket.encodeRequest(mImage.length(), (byte) 0, mDeviceInfo);
        if (!write(getFcpCharacteristic(), init, Packet.Type.FCPR_InitDataTansferPacket)) {
            return FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
        }
        // The step is set only after the write succeeded, so a failed write leaves the helper
        // idle.
        mStep = Step.INIT;
        expectReply(REPLY_TIMEOUT_MS);
        return FirmwareUpgradeResult.SUCCESS;
    }

    @Override
    public synchronized void processPacket(Packet packet) {
        switch (packet.getType()) {
            case FCPR_ReadDeviceInfoPacket:
                mDeviceInfo = (FCPR_ReadDeviceInfoPacket) packet;
                break;
            case FirmwareRevisionPacket:
                mFirmwareRevision = (FirmwareRevisionPacket) packet;
                break;
            case FCPR_InitDataTansferPacket:
                // An init reply outside INIT is dropped.
                if (mStep == Step.INIT) {
                    if (((FCPR_InitDataTansferPacket) packet).successfull()) {
                        mSequence = 0;
                        mStep = Step.DATA;
                        sendNext();
                    } else {
                        stop(FirmwareUpgradeResult.DEVICE_ERROR);
                    }
                }
                break;
            case FCP_PacketResponsePacket:
                // A reply with another sequence is only logged; the pending timeout then resends
                // the last data packet.
                if (mStep == Step.DATA && ((FCP_PacketResponsePacket) packet).getSequence() == mSequence) {
                    ++mSequence;
                    mResends = 0;
                    // Progress stays below 100 until the end: 5000 of 10000 bytes sent gives
                    // 5000*99/10000 = 49. The 99L keeps the product in long range.
                    flashProgress((int) (mImage.getBytesSent() * 99L / mImage.length()));
                    sendNext();
                } else {
                    L.w("processPacket unexpected", packet, "expecting", mSequence);
                }
                break;
            case FCPR_EndTransferPacket:
                if (mStep == Step.END) {
                    if (((FCPR_EndTransferPacket) packet).successfull()) {
                        mStep = Step.IDLE;
                        // The reboot is written without waiting for a reply, and its write result
                        // is not checked before success is reported.
                        write(getFcpCharacteristic(), new byte[]{FCP_Packet.FCP_OpCode.REBOOT.getCode()}, Packet.Type.FCP_RebootPacket);
                        succeed();
                    } else {
                        stop(FirmwareUpgradeResult.DEVICE_ERROR);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes packets up to and including the next data packet, or END_TRANSFER after the last
     * block.
     */
    private void sendNext() {
        final byte[] buffer = new byte[FCP_Packet.WF_WFCP_MAX_PACKET_PAYLOAD + 2];
        int length;
        // Block start and block end packets are written back to back; only a data packet stops the
        // loop to wait for its acknowledgement.
        while ((length = mImage.encodeNextPacket(buffer, mSequence)) > 0) {
            final byte[] data = Arrays.copyOf(buffer, length);
            if (!write(getFcpCharacteristic(), data, Packet.Type.FCP_DataPacket)) {
                stop(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                return;
            }
            if (data[0] == FCP_Packet.FCP_OpCode.DATA_PACKET.getCode()) {
                mLastDataPacket = data;
                expectReply(REPLY_TIMEOUT_MS);
                return;
            }
        }
        // No packets remain, so end transfer follows the last block.
        mStep = Step.END;
        write(getFcpCharacteristic(), new byte[]{FCP_Packet.FCP_OpCode.END_TRANSFER.getCode()}, Packet.Type.FCPR_EndTransferPacket);
        expectReply(REPLY_TIMEOUT_MS);
    }

    /**
     * An unanswered data packet is sent again, up to MAX_RESENDS times.
     */
    @Override
    protected synchronized void onStepTimeout() {
        // With MAX_RESENDS 3, timeouts one to three each resend, and the fourth stops the
        // transfer.
        if (mStep == Step.DATA && mResends < MAX_RESENDS) {
            ++mResends;
            L.w("onStepTimeout resend", mSequence, mResends);
            write(getFcpCharacteristic(), mLastDataPacket, Packet.Type.FCP_DataPacket);
            expectReply(REPLY_TIMEOUT_MS);
        } else {
            stop(FirmwareUpgradeResult.DEVICE_TIMEOUT);
        }
    }

    @Override
    protected synchronized void abortTransfer() {
        // Abort is only sent while a transfer runs, and IDLE is set first so that any reply still
        // in flight is ignored.
        if (mStep != Step.IDLE) {
            mStep = Step.IDLE;
            write(getFcpCharacteristic(), new byte[]{FCP_Packet.FCP_OpCode.ABORT_PROCEDURE.getCode()}, Packet.Type.FirmwareControlPointPacket);
        }
    }

    @Override
    protected void onDeviceConnected() {
        L.i("onDeviceConnected upgrade in progress", isFirmwareUpgradeInProgress());
    }

    /**
     * A transfer cannot go on over a new connection, so losing the link ends it.
     */
    @Override
    protected synchronized void onDeviceNotConnected() {
        // A report that comes while a link is up again does not end the transfer.
        if (mStep != Step.IDLE && !isConnected()) {
            stop(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
        }
    }

    /**
     * IDLE is set before fail so that replies arriving after the failure are dropped.
     */
    private void stop(FirmwareUpgradeResult result) {
        mStep = Step.IDLE;
        fail(result);
    }
}

/*
 * Decodes the reply to the init-data-transfer command and builds that command's request. The reply
 * may be short, so each optional byte (encryption support at offset 2, bootloader command version
 * at offset 3) is read only when the array reaches that offset, and a Known flag records whether
 * it was present. encodeRequest packs the opcode, a four-byte file length and the encryption flag.
 * It appends eight identity bytes only when a successful FCPR_ReadDeviceInfoPacket reply is passed
 * in.
 */
package com.prinonor.connector.packets.firmware.response;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.packets.Packet;

import java.util.Arrays;

public class FCPR_InitDataTansferPacket extends FCPR_Packet {

	private static final String TAG = "FCPR_InitDataTansferPacket";
	private static final Logger L = new Logger(TAG);
	
	private final boolean supportsEncryption;
	private final boolean supportsEncryptionKnown;
	private final byte bootloaderCommandVersion;
	private final boolean bootloaderCommandVersionKnown;

	public FCPR_InitDataTansferPacket(byte[] data) {
		super(Packet.Type.FCPR_InitDataTansferPacket, data);
		// This needs at least 3 bytes. Any positive byte counts as support, but Java bytes are
		// signed, so 0x80 to 0xFF read as negative and give false.
		if(data.length > WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET) {
			supportsEncryption = data[WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET] > 0 ? true : false;
			supportsEncryptionKnown = true;
		} else {
			L.e("construct failed to decode supportsEncryption");
			// A missing byte defaults to "supported"; callers tell this default from a real value
			// through isSupportsEncryptionKnown.
			supportsEncryption = true;
			supportsEncryptionKnown = false;
		}
		
		if(data.length > WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET) {
			bootloaderCommandVersion = data[WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET];
			bootloaderCommandVersionKnown = true;
		} else {
			L.e("construct failed to decode bootloaderCommandVersion");
			// Without the byte the version is 0 and the Known flag is false, so a real 0 and a
			// missing byte differ only by that flag.
			bootloaderCommandVersion = 0;
			bootloaderCommandVersionKnown = false;
		}
	}

	public boolean isSupportsEncryption() {
		return supportsEncryption;
	}

	public byte getBootloaderCommandVersion() {
		return bootloaderCommandVersion;
	}

	public boolean isSupportsEncryptionKnown() {
		return supportsEncryptionKnown;
	}

	public boolean isBootloaderCommandVersionKnown() {
		return bootloaderCommandVersionKnown;
	}

	@Override
	public String toString() {
		return "FCPR_InitDataTansferPacket [supportsEncryption="
				+ supportsEncryption + ", supportsEncryptionKnown="
				+ supportsEncryptionKnown + ", bootloaderCommandVersionKnown="
				+ bootloaderCommandVersionKnown + ", bootloaderCommandVersion="
				+ bootloaderCommandVersion + ", getRspCode()=" + getRspCode()
				+ "]";
	}

	public static byte[] encodeRequest(long fileLength,
			byte encryptionEnabled,
			FCPR_ReadDeviceInfoPacket deviceIdentification) {
		// The buffer starts at the control-point maximum from the parent class, which must be at
		// least 14 for the device-info bytes to fit, and it is trimmed at the end.
		int len = WF_CONTROL_POINT_MAX_PACKET_SIZE;
		byte[] ret = new byte[len];
		
		ret[0] = FCP_OpCode.INIT_DATA_TRANSFER.getCode();
		// The length goes out little-endian in four bytes, and bits above 32 are dropped; 70000
		// (0x011170) becomes 0x70, 0x11, 0x01, 0x00.
		ret[1] = (byte) (fileLength & 0xFF);
		ret[2] = (byte) ((fileLength >> 8) & 0xFF);
		ret[3] = (byte) ((fileLength >> 16) & 0xFF);
		ret[4] = (byte) ((fileLength >> 24) & 0xFF);
		ret[5] = encryptionEnabled;
		// From here len is the write cursor, and 6 bytes are fixed.
		len = 6;
		// A null or failed device-info reply leaves the request at 6 bytes; otherwise 8 more
		// follow, for 14 in all.
		if(deviceIdentification != null && deviceIdentification.successfull()) {
			L.i("sendInitTransferRequest add device info",deviceIdentification);
			//add device ID
			ret[len++] = deviceIdentification.getProductId(0);
			ret[len++] = deviceIdentification.getProductId(1);
			ret[len++] = deviceIdentification.getVendorId();
			ret[len++] = deviceIdentification.getHardwareVersion();
			ret[len++] = deviceIdentification.getModelNumber(0);
			ret[len++] = deviceIdentification.getModelNumber(1);
			ret[len++] = deviceIdentification.getDeviceCapabilities(0);
			ret[len++] = deviceIdentification.getDeviceCapabilities(1);
		}
		
		// Only the written bytes are returned, so the request length is 6 or 14, never the full
		// buffer.
		byte[] result = Arrays.copyOfRange(ret, 0, len);
		return result;
	}

}

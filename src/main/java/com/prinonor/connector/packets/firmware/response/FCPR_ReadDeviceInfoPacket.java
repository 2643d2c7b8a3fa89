/*
 * Decodes the device-identification reply and builds its request. On success the constructor
 * copies fixed fields from offsets 2 through 13 (product ID, vendor, hardware version, model
 * number, capabilities and four bootloader version bytes) plus an optional platform byte at offset
 * 14; on failure every field is zero. The indexed getters expose the multi-byte fields.
 * FCPR_InitDataTansferPacket.encodeRequest reads eight of these bytes to identify the device in a
 * transfer request.
 */
package com.prinonor.connector.packets.firmware.response;

import com.prinonor.connector.packets.Packet;

import java.util.Arrays;

public class FCPR_ReadDeviceInfoPacket extends FCPR_Packet {

	/**
	 * This is sent after the opcode in every device-info request.
	 */
	private static final int WF_WFCP_PASSCODE = 0xFCEE;
	private static final byte WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM = 2;
	private final byte[] productId = new byte[2];
	private final byte vendorId;
	private final byte hardwareVersion;
	private final byte[] modelNumber = new byte[2];
	private final byte[] deviceCapabilities = new byte[2];
	private final byte[] bootloaderVersion = new byte[4];
	private final byte wahooBluePlatform;

	public FCPR_ReadDeviceInfoPacket(byte[] data) {
		super(Packet.Type.FCPR_ReadDeviceInfoPacket, data);
		// A successful reply must be at least 14 bytes long; shorter data makes these reads throw
		// ArrayIndexOutOfBoundsException.
		if (successfull()) {
			productId[0] = data[2];
			productId[1] = data[3];
			vendorId = data[4];
			hardwareVersion = data[5];
			
			modelNumber[0] = data[6];
			modelNumber[1] = data[7];
			deviceCapabilities[0] = data[8];
			deviceCapabilities[1] = data[9];
			
			bootloaderVersion[0] = data[10];
			bootloaderVersion[1] = data[11];
			bootloaderVersion[2] = data[12];
			bootloaderVersion[3] = data[13];
			
			// Byte 14 is optional, so a reply of exactly 14 bytes gets the default platform value
			// 2.
			if(data.length > 14) {
				wahooBluePlatform = data[14];
			} else {
				wahooBluePlatform = WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM;
			}
		} else {
			// A failed reply sets the platform to 0, not to the default 2 that a short successful
			// reply gets.
			productId[0] = 0;
			productId[1] = 0;
			vendorId = 0;
			hardwareVersion = 0;
			
			modelNumber[0] = 0;
			modelNumber[1] = 0;
			deviceCapabilities[0] = 0;
			deviceCapabilities[1] = 0;

			bootloaderVersion[0] = 0;
			bootloaderVersion[1] = 0;
			bootloaderVersion[2] = 0;
			bootloaderVersion[3] = 0;
			
			wahooBluePlatform = 0;
		}
	}

	@Override
	public String toString() {
		return "FCPR_ReadDeviceInfoPacket [productId="
				+ Arrays.toString(productId) + ", vendorId=" + vendorId
				+ ", hardwareVersion=" + hardwareVersion + ", modelNumber="
				+ Arrays.toString(modelNumber) + ", deviceCapabilities="
				+ Arrays.toString(deviceCapabilities) + ", bootloaderVersion="
				+ Arrays.toString(bootloaderVersion) + ", wahooBluePlatform="
				+ wahooBluePlatform + ", successfull()=" + successfull() + "]";
	}

	public static byte[] encodeRequest() {
		byte[] ret = new byte[3];
		ret[0] = FCP_OpCode.READ_DEVICE_INFO.getCode();
		// The passcode goes low byte first, so 0xFCEE is sent as 0xEE then 0xFC after the opcode,
		// making a 3-byte request.
		ret[1] = (byte) (WF_WFCP_PASSCODE & 0xFF);
		ret[2] = (byte) ((WF_WFCP_PASSCODE >> 8) & 0xFF);
		return ret;
	}

	/**
	 * Only indexes 0 and 1 are valid for the two-byte fields; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public byte getProductId(int index) {
		return productId[index];
	}

	public byte getVendorId() {
		return vendorId;
	}

	public byte getHardwareVersion() {
		return hardwareVersion;
	}

	public byte getModelNumber(int index) {
		return modelNumber[index];
	}

	public byte getDeviceCapabilities(int index) {
		return deviceCapabilities[index];
	}

	/**
	 * Valid indexes are 0 to 3, matching reply offsets 10 to 13.
	 */
	public byte getBootloaderVersion(int index) {
		return bootloaderVersion[index];
	}

	public byte getWahooBluePlatform() {
		return wahooBluePlatform;
	}	
}

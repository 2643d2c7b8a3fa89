/*
 * Decodes the reply to the bootloader-version request: the base constructor reads the response
 * code, then four version bytes are copied from offsets 2 to 5 only on success, or left at zero
 * otherwise; encodeRequest gives the matching one-byte request.
 */
package com.prinonor.connector.packets.firmware.response;

import com.prinonor.connector.packets.Packet;

public class FCPR_BootloadVersionPacket extends FCPR_Packet  {

	
	private byte ti_bsl_api;
	private byte memory_map;
	private byte command;
	private byte boot_loader;

	public FCPR_BootloadVersionPacket(byte[] data) {
		super(Packet.Type.FCPR_BootloadVersionPacket, data);
		if (successfull()) {
			ti_bsl_api = data[2];
			memory_map = data[3];
			command = data[4];
			boot_loader = data[5];
		} else {
			ti_bsl_api = 0;
			memory_map = 0;
			command = 0;
			boot_loader = 0;
		}
	}

	@Override
	public String toString() {
		return "FCPR_BootloadVersionPacket [ti_bsl_api=" + ti_bsl_api
				+ ", memory_map=" + memory_map + ", command=" + command
				+ ", boot_loader=" + boot_loader + ", getRspCode()=" + getRspCode()
				+ "]";
	}

	public static byte encodeRequest() {
		return FCP_OpCode.GET_BOOTLOAD_VERSION.getCode();
	}

}

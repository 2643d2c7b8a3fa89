/*
 * Holds the reply to the enable-JTAG command; it carries only the response code that the base
 * constructor reads from byte 1.
 */
package com.prinonor.connector.packets.firmware.response;

import com.prinonor.connector.packets.Packet;

public class FCPR_EnableJTAGPacket extends FCPR_Packet {

	public FCPR_EnableJTAGPacket(byte[] data) {
		super(Packet.Type.FCPR_EnableJTAGPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_EnableJTAGPacket [successfull()=" + successfull()
				+ "]";
	}
	
}

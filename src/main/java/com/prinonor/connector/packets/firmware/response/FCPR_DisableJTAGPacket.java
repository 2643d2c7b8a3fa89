/*
 * Holds the reply to the disable-JTAG command; it carries only the response code that the base
 * constructor reads from byte 1.
 */
package com.prinonor.connector.packets.firmware.response;

import com.prinonor.connector.packets.Packet;

public class FCPR_DisableJTAGPacket extends FCPR_Packet {

	public FCPR_DisableJTAGPacket(byte[] data) {
		super(Packet.Type.FCPR_DisableJTAGPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_DisableJTAGPacket [successfull()=" + successfull()
				+ "]";
	}

	
}

/*
 * Holds the reply to the DFU-mode command; it carries only the response code that the base
 * constructor reads from byte 1.
 */
package com.prinonor.connector.packets.firmware.response;

import com.prinonor.connector.packets.Packet;

public class FCPR_GoToNordicDfuModePacket extends FCPR_Packet {

	public FCPR_GoToNordicDfuModePacket(byte[] data) {
		super(Packet.Type.FCPR_GoToNordicDfuModePacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_GoToNordicDfuModePacket [successfull()=" + successfull() + "]";
	}
}

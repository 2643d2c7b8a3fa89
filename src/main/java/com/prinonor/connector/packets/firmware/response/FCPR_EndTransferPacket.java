/*
 * Holds the reply to the end-transfer command; only the response code is decoded, and toString
 * reports it.
 */
package com.prinonor.connector.packets.firmware.response;

import com.prinonor.connector.packets.Packet;

public class FCPR_EndTransferPacket extends FCPR_Packet {

	public FCPR_EndTransferPacket(byte[] data) {
		super(Packet.Type.FCPR_EndTransferPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_EndTransferPacket [getRspCode()=" + getRspCode() + "]";
	}

	
}

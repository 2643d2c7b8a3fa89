/*
 * Holds the reply to the enable-debug command, which carries only the response code; encodeRequest
 * gives the one-byte request opcode.
 */
package com.prinonor.connector.packets.firmware.response;

import com.prinonor.connector.packets.Packet;

public class FCPR_EnableDebugPacket extends FCPR_Packet {

	public FCPR_EnableDebugPacket(byte[] data) {
		super(Packet.Type.FCPR_EnableDebugPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_EnableDebugPacket [successfull()=" + successfull()
				+ "]";
	}
	
	public static byte encodeRequest() {
		return FCP_OpCode.ENABLE_DEBUG.getCode();
	}
}

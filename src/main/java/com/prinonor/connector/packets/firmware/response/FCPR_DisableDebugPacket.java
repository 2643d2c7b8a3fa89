/*
 * Holds the reply to the disable-debug command, which carries only the response code;
 * encodeRequest gives the one-byte request opcode.
 */
package com.prinonor.connector.packets.firmware.response;

import com.prinonor.connector.packets.Packet;

public class FCPR_DisableDebugPacket extends FCPR_Packet {

	public FCPR_DisableDebugPacket(byte[] data) {
		super(Packet.Type.FCPR_DisableDebugPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_DisableDebugPacket [successfull()=" + successfull()
				+ "]";
	}
	public static byte encodeRequest() {
		return FCP_OpCode.DISABLE_DEBUG.getCode();
	}
	
}

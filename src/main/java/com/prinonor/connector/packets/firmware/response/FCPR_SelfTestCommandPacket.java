/*
 * Holds the reply to the self-test command; it carries only the response code that the base
 * constructor reads from byte 1.
 */
package com.prinonor.connector.packets.firmware.response;

import com.prinonor.connector.packets.Packet;

public class FCPR_SelfTestCommandPacket extends FCPR_Packet {

	public FCPR_SelfTestCommandPacket(byte[] data) {
		super(Packet.Type.FCPR_SelfTestCommandPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_SelfTestCommandPacket [successfull()=" + successfull()
				+ "]";
	}

	
}

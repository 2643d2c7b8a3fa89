/*
 * Response packet for the set-chain-weight command, with a static builder for a request carrying a
 * fixed 16-bit weight.
 */
package com.prinonor.connector.packets.cpmcps.response;

import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_Packet;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPS_Packet;
import com.prinonor.connector.util.WFUtility;

public class CPMCPSR_SetChainWeightPacket extends CPMCPSR_Packet {

	public CPMCPSR_SetChainWeightPacket(CPMCPSR_RspCode code) {
		super(Type.CPMCPSR_SetChainWeightPacket, code);
	}
	
	public static byte[] encodeRequest() {
		// The weight is a constant 300 and is not taken from the caller.
		final short weight = 300;
		final int usWeight = WFUtility.USHORT(weight);
		
		// The value is sent low byte first, so 300 (0x012C) becomes the bytes 0x2C, 0x01 following
		// the opcode.
		return new byte[] {CPMCPS_Packet.CPMCPS_OpCode.SET_CHAIN_WEIGHT.getCode(), (byte) usWeight, (byte) (usWeight >> 8) };
	}

}

/*
 * Response packet for the update-sensor-location command, with a static builder that puts the
 * opcode and a one-byte location into a request.
 */
package com.prinonor.connector.packets.cpmcps.response;

import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_Packet;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPS_Packet;

public class CPMCPSR_SetSensorLocationPacket extends CPMCPSR_Packet {

	public CPMCPSR_SetSensorLocationPacket(CPMCPSR_RspCode code) {
		super(Type.CPMCPSR_SetSensorLocationPacket, code);
	}
	
	public static byte[] encodeRequest(int sensorLocation) {
		// The cast keeps only the low 8 bits of sensorLocation, so 257 would be sent as 1.
		return new byte[] { CPMCPS_Packet.CPMCPS_OpCode.UPDATE_SENSOR_LOCATION.getCode(), (byte) sensorLocation };
	}

}

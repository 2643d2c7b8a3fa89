/*
 * Response packet that carries the response code for the supported-sensor-locations query. It also
 * has a static builder for the matching request, which holds only the opcode.
 */
package com.prinonor.connector.packets.cpmcps.response;

import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_Packet;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPS_Packet;

public class CPMCPSR_GetSupportedSensorLocationsPacket extends CPMCPSR_Packet {

	public CPMCPSR_GetSupportedSensorLocationsPacket(final CPMCPSR_RspCode code) {
		super(Type.CPMCPSR_GetSupportedSensorLocationsPacket, code);
	}
	
	/**
	 * The request takes no parameters, so the array is always one byte long.
	 */
	public static byte[] encodeRequest() {
		return new byte[] { CPMCPS_Packet.CPMCPS_OpCode.REQUEST_SUPPORTED_SENSOR_LOCATIONS.getCode() };
	}

}

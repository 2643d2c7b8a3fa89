/*
 * Holds a system identifier taken as raw bytes from the rest of the decoder's input.
 */
package com.prinonor.connector.packets.device;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.packets.Packet;

import java.util.Arrays;

public class SystemIdPacket extends Packet {

	private final byte[] systemId;
	
	public SystemIdPacket(final Decoder bin) {
		super(Type.SystemIdPacket);
		
		// All bytes left in the decoder are taken, with no length check, so the array can be
		// empty.
		systemId = bin.copyRemaining();
	}

	public byte [] getSystemId() {
		// Each call returns a new array, so changes made by a caller don't reach the stored bytes.
		return Arrays.copyOf(systemId, systemId.length);
	}

	@Override
	public String toString() {
		return "SystemIdPacket [systemId=" + Arrays.toString(systemId) + "]";
	}
	
	
}

/*
 * Holds a hardware revision as a string. It is built from a string, from an int, or from decoded
 * UTF-8 text.
 */
package com.prinonor.connector.packets.device;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.packets.Packet;

public class HardwareRevisionPacket extends Packet {
	private final String mHardwareRevision;

	public HardwareRevisionPacket(String hardwareRevision) {
		super(Type.HardwareRevisionPacket);
		mHardwareRevision = hardwareRevision;
	}
	
	/**
	 * The int is stored as its decimal string, so 12 becomes "12".
	 */
	public HardwareRevisionPacket(int hardwareRevision) {
		this(String.valueOf(hardwareRevision));
	}
	
	public HardwareRevisionPacket(final Decoder bin)
	{
		// Leading and trailing whitespace in the decoded text is removed before storing.
		this(bin.utf8().trim());
	}

	public String getHardwareRevision() {
		return mHardwareRevision;
	}

	@Override
	public String toString() {
		return "HardwareRevisionPacket [hardwareRevision=" + mHardwareRevision + "]";
	}
	
	
}

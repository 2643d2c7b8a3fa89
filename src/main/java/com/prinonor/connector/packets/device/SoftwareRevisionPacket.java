/*
 * Holds a software revision decoded from UTF-8 text. This class has no other constructor.
 */
package com.prinonor.connector.packets.device;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.packets.Packet;

public class SoftwareRevisionPacket extends Packet {

	private final String softwareRevision;
	
	public SoftwareRevisionPacket(final Decoder bin) {
		super(Type.SoftwareRevisionPacket);
		// Leading and trailing whitespace is stripped from the decoded text.
		softwareRevision = bin.utf8().trim();
	}

	public String getSoftwareRevision() {
		return softwareRevision;
	}

	@Override
	public String toString() {
		return "SoftwareRevisionPacket [softwareRevision=" + softwareRevision + "]";
	}
	
	
}

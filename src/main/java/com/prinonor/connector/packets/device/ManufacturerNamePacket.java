/*
 * Holds a manufacturer name, given directly or decoded from UTF-8 text.
 */
package com.prinonor.connector.packets.device;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.packets.Packet;

public class ManufacturerNamePacket extends Packet {
	private final String mManufacturerName;

	public ManufacturerNamePacket(String manufacturerName) {
		super(Type.ManufacturerNamePacket);
		mManufacturerName = manufacturerName;
	}
	
	public ManufacturerNamePacket(final Decoder bin)
	{
		// Surrounding whitespace is trimmed from the decoded text, while a name passed directly is
		// stored as given.
		this(bin.utf8().trim());
	}

	public String getManufacturerName() {
		return mManufacturerName;
	}

	@Override
	public String toString() {
		return "ManufacturerNamePacket [manufacturerName=" + mManufacturerName + "]";
	}
	
	
}

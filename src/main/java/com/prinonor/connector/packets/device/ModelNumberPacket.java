/*
 * Holds a model number as a string. It is built from a string, from an int, or from decoded UTF-8
 * text.
 */
package com.prinonor.connector.packets.device;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.packets.Packet;

public class ModelNumberPacket extends Packet {
	private final String mModelNumber;
	
	public ModelNumberPacket(String modelNumber) {
		super(Type.ModelNumberPacket);
		mModelNumber = modelNumber;
	}
	
	/**
	 * Stored as the decimal form of the int, so 42 becomes "42".
	 */
	public ModelNumberPacket(int modelNumber) {
		this(String.valueOf(modelNumber));
	}
	
	public ModelNumberPacket(final Decoder bin)
	{
		// The decoded text is trimmed of surrounding whitespace.
		this(bin.utf8().trim());
	}

	public String getModelNumber() {
		return mModelNumber;
	}

	@Override
	public String toString() {
		return "ModelNumberPacket [modelNumber=" + mModelNumber + "]";
	}
}

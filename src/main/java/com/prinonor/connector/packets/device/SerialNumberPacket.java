/*
 * Holds a serial number as a string. It is built from a string, from a long, or from decoded UTF-8
 * text.
 */
package com.prinonor.connector.packets.device;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.packets.Packet;

public class SerialNumberPacket extends Packet {
	private final String mSerialNumber;

	public SerialNumberPacket(String serialNumber) {
		super(Type.SerialNumberPacket);
		mSerialNumber = serialNumber;
	}
	
	/**
	 * A long is accepted so that numbers beyond int range keep their full decimal form.
	 */
	public SerialNumberPacket(long serialNumber) {
		this(String.valueOf(serialNumber));
	}
	
	public SerialNumberPacket(final Decoder bin)
	{
		// The decoded text is trimmed of surrounding whitespace.
		this(bin.utf8().trim());
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}

	@Override
	public String toString() {
		return "SerialNumberPacket [serialNumber=" + mSerialNumber + "]";
	}
	
	
}

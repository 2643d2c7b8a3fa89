package com.prinonor.connector.firmware;

import com.prinonor.connector.packets.firmware.FCP_Packet;

import java.util.ArrayList;

/**
 * Buffers up to 1024 code bytes for one flash block at ulStartAddress. It also encodes the block
 * start, data and end payloads.
 */
class WBCodeBlock
{
	private static final int MAX_CODE_BLOCK_SIZE = 1024;

	WBCodeBlock( long ulStartAddress )
	{
		this.ulStartAddress = ulStartAddress;
	}

	boolean hasRemainingBytes()
	{
		return( remainingBytes() > 0 );
	}

	private int remainingBytes()
	{
		int remaining = 0;

		if( code.size() > 0 )
			remaining = code.size() - codeIndex;

		return remaining;
	}

	private int remainingCapacity()
	{
		return MAX_CODE_BLOCK_SIZE - length();
	}

	boolean hasRemainingCapacity()
	{
		return( remainingCapacity() > 0 );
	}

	int length()
	{
		return code.size();
	}

	/**
	 * codeIndex advances with each byte added, so remainingBytes stays 0 until resetCodePointer
	 * rewinds it. Call resetCodePointer before copyBytes.
	 */
	boolean addByte( byte upcomingByte )
	{
		boolean bOK = hasRemainingCapacity();

		if( bOK )
		{
			code.add( upcomingByte );
			++codeIndex;
		}

		return bOK;
	}

	/**
	 * Copies at most maxPacketSize bytes from codeIndex into payLoad at offsetIndex. It returns
	 * the count copied, which is 0 once the block is exhausted. payLoad must have room for the
	 * copy.
	 */
	int copyBytes( int maxPacketSize, byte[] payLoad, int offsetIndex )
	{
		int remaining = remainingBytes();

		if( remaining <= maxPacketSize )
			maxPacketSize = remaining;

		if( maxPacketSize > 0 )
		{
			for (int index = 0; index < maxPacketSize; ++index)
			{
				payLoad[ offsetIndex + index ] = code.get(codeIndex++);
			}
		}

		return maxPacketSize;
	}

	/**
	 * Encode the FCP_DataBlockStartPacket
	 */
	int encodeStartPacket(byte[] packetBuffer)
	{
		int amount = 0;

		packetBuffer[ amount++ ] = FCP_Packet.FCP_OpCode.DATA_BLOCK_START.getCode();
		// The low 32 bits of the address go out little-endian. For example, 0x00012345 is sent as
		// 45 23 01 00.
		packetBuffer[ amount++ ] = (byte)(ulStartAddress)		 ;	// LSB first
		packetBuffer[ amount++ ] = (byte)(ulStartAddress >> 8)	 ;	// LSB first
		packetBuffer[ amount++ ] = (byte)(ulStartAddress >> 16)  ;	// LSB first
		packetBuffer[ amount++ ] = (byte)(ulStartAddress >> 24)  ;	// LSB first

		// treat this as if it was sent
		bStartSent = true;

		return amount;
	}

	/**
	 * Encode the FCP_DataBlockEndPacket
	 */
	int encodeEndPacket(byte[] packetBuffer)
	{
		int amount = 0;

		int length = length();

		packetBuffer[ amount++ ] = FCP_Packet.FCP_OpCode.DATA_BLOCK_END.getCode();
		// The length is at most 1024, so two bytes always hold it.
		packetBuffer[ amount++ ] = (byte)(length)		 ;	// LSB first
		packetBuffer[ amount++ ] = (byte)(length >> 8)	 ;	// LSB first

		// treat this as if it was sent
		bEndSent = true;

		return amount;
	}

	/**
	 * Rewinds the block so that its start, data and end can be sent again.
	 */
	void resetCodePointer()
	{
		codeIndex = 0;
		bStartSent = false;
		bEndSent = false;
	}

	boolean isEndSent()
	{
		return bEndSent;
	}

	boolean isStartSent()
	{
		return bStartSent;
	}

	long getStartAddress()
	{
		return ulStartAddress;
	}

	private boolean bStartSent;		// true after sending an FC_DataStartBlockPacket
	private boolean bEndSent;		// true after sending an FC_DataEndBlockPacket

	private int codeIndex = 0;					// index into code buffer
	private final ArrayList<Byte> code = new ArrayList<Byte>( MAX_CODE_BLOCK_SIZE );
	private final long ulStartAddress;		// Starting address in flash as defined by FC_DataBlockStartPacket/FC_DataBlockEndPacket
}

/*
 * Holds the sequence byte returned with a PACKET_RESPONSE, op code 0x02. FCP_Packet.create strips
 * the op code and builds this only when at least one byte follows, and the constructor copies that
 * byte from offset 0.
 */
package com.prinonor.connector.packets.firmware;

public class FCP_PacketResponsePacket extends FCP_Packet
{
  // Constructor Method
  // --------------------------------------------------------------------------------

  /**
   * Constructor Method
   * @param value value
   */
  public FCP_PacketResponsePacket(byte[] value)
  {
    super (Type.FCP_PacketResponsePacket);

    // The byte is kept signed as sent, so a sequence of 0x80 or above reads back negative from
    // getSequence.
    this.sequence = value[FCP_PacketResponsePacket.WF_WFCP_RESPONSE_SEQUENCE_OFFSET];
  }

  // Public Getters
  // --------------------------------------------------------------------------------

  /**
   * Get sequence
   * @return sequence
   */
  public byte getSequence ()
  {
    return this.sequence;
  }

  // Object
  // --------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "FCP_PacketResponsePacket [sequence=" + this.sequence + "]";
  }

  // Private
  // --------------------------------------------------------------------------------

  protected static final byte WF_WFCP_RESPONSE_SEQUENCE_OFFSET = 0;

  private final byte sequence;

} // class FCP_PacketResponsePacket

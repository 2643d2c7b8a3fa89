/*
 * Marks that a SELF_TEST_INFO reply arrived. FCP_Packet.create builds it with no length check,
 * because the constructor ignores the payload and keeps only the packet type.
 */
package com.prinonor.connector.packets.firmware;

public class FCP_SelfTestInfoPacket extends FCP_Packet
{
  // Constructor Methods
  // --------------------------------------------------------------------------------

  /**
   * Constructor Method
   * @param value value
   */
  public FCP_SelfTestInfoPacket(byte[] value)
  {
    super (Type.FCP_SelfTestInfoPacket);
  }

  // Object
  // --------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "FCP_SelfTestInfoPacket []";
  }

} // class FCP_SelfTestInfoPacket

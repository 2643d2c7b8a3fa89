/*
 * Represents the reply to a RECEIVE_FIRMWARE_IMAGE request. encodeRequest supplies the op code
 * byte 0x03 to send, and DFUCPR_Packet.create picks this class when the echoed op code at byte 0
 * of the response matches it.
 */
package com.prinonor.connector.packets.dfu.response;

public class DFUCPR_RecieveFirmwareImagePacket extends DFUCPR_Packet
{
  // Constructor Methods
  // --------------------------------------------------------------------------------

  /**
   * Constructor Method
   * @param value value
   */
  public DFUCPR_RecieveFirmwareImagePacket(byte[] value)
  {
    // Only the status byte decoded by DFUCPR_Packet is kept, and any bytes past it are ignored.
    super (Type.DFUCPR_RecieveFirmwareImagePacket, value);
  }

  // Object
  // --------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "DFUCPR_RecieveFirmwareImagePacket [getRspCode()=" + getRspCode()
        + "]";
  }

  // Public Constants
  // --------------------------------------------------------------------------------

  /**
   * Encode Request
   * @return Op.Code
   */
  public static byte encodeRequest ()
  {
    return DFUCP_OpCode.RECEIVE_FIRMWARE_IMAGE.getCode();
  }

} // class DFUCPR_RecieveFirmwareImagePacket

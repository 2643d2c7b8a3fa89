/*
 * Represents the reply to a VALIDATE_FIRMWARE request. encodeRequest returns the op code byte 0x04
 * to send, and DFUCPR_Packet.create builds this class when a response echoes that code at byte 0.
 */
package com.prinonor.connector.packets.dfu.response;

public class DFUCPR_ValidateFirmwarePacket extends DFUCPR_Packet
{
  // Constructor Methods
  // --------------------------------------------------------------------------------

  /**
   * Constructor Method
   * @param value value
   */
  public DFUCPR_ValidateFirmwarePacket(byte[] value)
  {
    // Only the status at byte 1 is decoded; for example, a status byte of 0x05 maps to CRC_ERROR
    // through DFUCPR_RspCode.fromCode.
    super (Type.DFUCPR_ValidateFirmwarePacket, value);
  }

  // Object
  // --------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "DFUCPR_ValidateFirmwarePacket [getRspCode()=" + getRspCode() + "]";
  }

  // Public Constants
  // --------------------------------------------------------------------------------

  /**
   * Encode Request
   * @return Op.Code
   */
  public static byte encodeRequest ()
  {
    return DFUCP_OpCode.VALIDATE_FIRMWARE.getCode();
  }

} // class DFUCPR_ValidateFirmwarePacket

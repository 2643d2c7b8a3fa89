/*
 * Represents the reply to a START_DFU request. encodeRequest returns the op code byte 0x01 to
 * send, and DFUCPR_Packet.create chooses this class when byte 0 of a response echoes that code.
 */
package com.prinonor.connector.packets.dfu.response;

import com.prinonor.connector.packets.dfu.DFUCP_Packet;

public class DFUCPR_StartDfuPacket extends DFUCPR_Packet
{
  // Constructor Methods
  // --------------------------------------------------------------------------------

  /**
   * Constructor Method
   * @param value value
   */
  public DFUCPR_StartDfuPacket(byte[] value)
  {
    // The base constructor decodes the status at byte 1, which successfull() and toString then
    // report.
    super (Type.DFUCPR_StartDfuPacket, value);
  }

  // Object
  // --------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "DFUCPR_StartDfuPacket [getRspCode()=" + getRspCode() + "]";
  }

  // Public Constants
  // --------------------------------------------------------------------------------

  /**
   * Encode Request
   * @return Op.Code
   */
  public static byte encodeRequest ()
  {
    return DFUCP_Packet.DFUCP_OpCode.START_DFU.getCode();
  }

} // class DFUCPR_StartDfuPacket

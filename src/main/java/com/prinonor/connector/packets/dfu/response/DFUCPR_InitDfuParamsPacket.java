/*
 * Represents the reply to an INIT_DFU_PARAMS request and pairs it with that request. encodeRequest
 * gives the op code byte to send, and DFUCPR_Packet.create builds this packet when byte 0 of a
 * response echoes that op code.
 */
package com.prinonor.connector.packets.dfu.response;

import com.prinonor.connector.packets.dfu.DFUCP_Packet;

public class DFUCPR_InitDfuParamsPacket extends DFUCPR_Packet
{
  // Constructor Methods
  // --------------------------------------------------------------------------------

  /**
   * Constructor Method
   * @param value value
   */
  public DFUCPR_InitDfuParamsPacket(byte[] value)
  {
    // The base constructor reads the status from byte 1; this packet keeps nothing else.
    super (Type.DFUCPR_InitDfuParamsPacket, value);
  }

  // Object
  // --------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "DFUCPR_InitDfuParamsPacket [getRspCode()=" + getRspCode() + "]";
  }

  // Public Constants
  // --------------------------------------------------------------------------------

  /**
   * Encode Request
   * @return Op.Code
   */
  public static byte encodeRequest ()
  {
    return DFUCP_Packet.DFUCP_OpCode.INIT_DFU_PARAMS.getCode();
  }

} // class DFUCPR_InitDfuParamsPacket

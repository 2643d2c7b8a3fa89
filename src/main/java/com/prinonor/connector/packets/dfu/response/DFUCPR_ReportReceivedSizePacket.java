/*
 * Carries the image size a peripheral reports after a REPORT_RECEIVED_SIZE request, whose op code
 * 0x07 comes from encodeRequest. DFUCPR_Packet.create builds it when byte 0 of the response echoes
 * that op code, and it rejects a successful response shorter than six bytes, so the size is only
 * decoded when its bytes are present.
 */
package com.prinonor.connector.packets.dfu.response;

import com.prinonor.common.codecs.Decode;

public class DFUCPR_ReportReceivedSizePacket extends DFUCPR_Packet
{
  // Constructor Methods
  // --------------------------------------------------------------------------------

  /**
   * Constructor Method
   * @param value value
   */
  public DFUCPR_ReportReceivedSizePacket(byte[] value)
  {
    super (Type.DFUCPR_ReportReceivedSizePacket, value);
    // The status set by the base constructor decides the layout: only a SUCCESS reply carries the
    // four size bytes, at offsets 2 to 5.
    if (successfull())
    {
      // Decode.uint32 combines the four bytes at offsets 2 through 5 into the stored size.
      this.mReportedImageSize = Decode.uint32 (value[DFUCP_RESPONSE_PARAMS_OFFSET    ],
                                         value[DFUCP_RESPONSE_PARAMS_OFFSET + 1],
                                         value[DFUCP_RESPONSE_PARAMS_OFFSET + 2],
                                         value[DFUCP_RESPONSE_PARAMS_OFFSET + 3]);
    }
    else
    {
      // A failed reply has no size, so -1 is stored; callers check successfull() or this value
      // before using the size.
      this.mReportedImageSize = -1;
    }
  }

  // Public Getters
  // --------------------------------------------------------------------------------

  /**
   * Get ReportedImageSize
   * @return ReportedImageSize
   */
  public long getReportedImageSize() { return this.mReportedImageSize; }

  // Object
  // --------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "DFUCPR_ReportReceivedSizePacket [mReportedImageSize="
        + this.mReportedImageSize + ", getRspCode()=" + getRspCode() + "]";
  }

  // Public Constants
  // --------------------------------------------------------------------------------

  /**
   * Encode Request
   * @return Op.Code
   */
  public static byte encodeRequest ()
  {
    return DFUCP_OpCode.REPORT_RECEIVED_SIZE.getCode();
  }

  // Private
  // --------------------------------------------------------------------------------

  private final long mReportedImageSize;

} // class DFUCPR_ReportReceivedSizePacket

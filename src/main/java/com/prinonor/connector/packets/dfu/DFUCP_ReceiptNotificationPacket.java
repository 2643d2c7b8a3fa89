/*
 * Holds the byte count a peripheral reports in a receipt notification. DFUCP_Packet.create builds
 * it after reading off the op code byte, and only when at least four parameter bytes remain. The
 * constructor decodes the count once, and the getter and toString only read it back.
 */
package com.prinonor.connector.packets.dfu;

import com.prinonor.connector.util.Convert;

public class DFUCP_ReceiptNotificationPacket extends DFUCP_Packet
{
  // Constructor Method
  // --------------------------------------------------------------------------------

  /**
   * Constructor Method
   * @param value value
   */
  public DFUCP_ReceiptNotificationPacket (byte[] value)
  {
    super (Type.DFUCP_ReceiptNotificationPacket);

    // Reads value[0] to value[3] with no length check of its own, so a caller must pass at least
    // four bytes, as the factory's check ensures.
    this.mReportedBytesReceived = Convert.decode4Bytes(value[0], value[1], value[2], value[3]);

  }

  // Public Getters
  // --------------------------------------------------------------------------------

  /**
   * Get mReportedBytesReceived
   * @return mReportedBytesReceived
   */
  public long getReportedBytesReceived() { return this.mReportedBytesReceived; }

  // Object
  // --------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "DFUCP_ReceiptNotificationPacket [mReportedBytesReceived="
        + this.mReportedBytesReceived + "]";
  }

  // Private
  // --------------------------------------------------------------------------------

  private final long mReportedBytesReceived;

} // class DFUCP_ReceiptNotificationPacket

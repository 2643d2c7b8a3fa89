/*
 * Wraps the product id sent with the REQUEST_PRODUCT_ID op code. DFUCP_Packet.create strips the op
 * code and builds this only when at least two bytes follow, and the constructor decodes them into
 * an int once.
 */
package com.prinonor.connector.packets.dfu;

import com.prinonor.connector.util.Convert;

public class DFUCP_RequestProductIdPacket extends DFUCP_Packet
{
  // Constructor Method
  // --------------------------------------------------------------------------------

  /**
   * Constructor Method
   * @param value value
   */
  public DFUCP_RequestProductIdPacket (byte[] value)
  {
    super (Type.DFUCP_RequestProductIdPacket);

    // Only value[0] and value[1] are read, so any further bytes are ignored and a shorter array
    // would throw.
    this.mProductId = Convert.decode2Bytes(value[0], value[1]);

  }

  // Public Getters
  // --------------------------------------------------------------------------------

  /**
   * Get mProductId
   * @return mProductId
   */
  public int getProductId() { return this.mProductId; }

  // Object
  // --------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "DFUCP_RequestProductIdPacket [mProductId=" + this.mProductId + "]";
  }

  // Private
  // --------------------------------------------------------------------------------

  private final int mProductId;

} // class DFUCP_RequestProductIdPacket

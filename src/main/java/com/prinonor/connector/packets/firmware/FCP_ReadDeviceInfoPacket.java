/*
 * Splits a READ_DEVICE_INFO reply into fixed fields. FCP_Packet.create strips the op code and only
 * builds this packet when at least twelve bytes follow, so bytes 0 to 11 are present; a thirteenth
 * byte is optional and falls back to a default. The fields are filled once in the constructor and,
 * being private with no getters, are only read by toString.
 */
package com.prinonor.connector.packets.firmware;

import java.util.Arrays;

public class FCP_ReadDeviceInfoPacket extends FCP_Packet
{
  // Constructor Methods
  // --------------------------------------------------------------------------------

  /**
   * Constructor Method
   * @param value value
   */
  public FCP_ReadDeviceInfoPacket(byte[] value)
  {
    super (Type.FCP_ReadDeviceInfoPacket);

    // Offsets into the bytes after the op code: 0-1 product id, 2 vendor id, 3 hardware version,
    // 4-5 model number, 6-7 capabilities, 8-11 bootloader version.
    this.productId[0] = value[0];
    this.productId[1] = value[1];
    this.vendorId = value[2];
    this.hardwareVersion = value[3];
    this.modelNumber[0] = value[4];
    this.modelNumber[1] = value[5];
    this.deviceCapabilities[0] = value[6];
    this.deviceCapabilities[1] = value[7];
    this.bootloaderVersion[0] = value[8];
    this.bootloaderVersion[1] = value[9];
    this.bootloaderVersion[2] = value[10];
    this.bootloaderVersion[3] = value[11];

    // A reply of exactly twelve bytes lacks the platform byte, so
    // WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM (0x02) is used instead; any bytes beyond index 12 are
    // ignored.
    if (value.length > 12)
    {
      this.wahooBluePlatform = value[12];
    }
    else
    {
      this.wahooBluePlatform = FCP_ReadDeviceInfoPacket.WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM;
    }
  }

  // Object
  // --------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "FCP_ReadDeviceInfoPacket [productId=" + Arrays.toString(this.productId)
        + ", vendorId=" + this.vendorId
        + ", hardwareVersion=" + this.hardwareVersion + ", modelNumber="
        + Arrays.toString(this.modelNumber) + ", deviceCapabilities="
        + Arrays.toString(this.deviceCapabilities) + ", bootloaderVersion="
        + Arrays.toString(this.bootloaderVersion) + ", wahooBluePlatform="
        + this.wahooBluePlatform + "]";
  }

  // Private
  // --------------------------------------------------------------------------------

  protected static final byte WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM = 0x02;

  /**
   * The multi-byte fields are kept as raw byte arrays in the order received, with no byte-order
   * decoding.
   */
  private final byte[] productId       = new byte[2];
  private final byte vendorId;
  private final byte hardwareVersion;
  private final byte[] modelNumber        = new byte[2];
  private final byte[] deviceCapabilities = new byte[2];
  private final byte[] bootloaderVersion  = new byte[4];
  private final byte wahooBluePlatform;



} // class FCP_ReadDeviceInfoPacket

package com.prinonor.connector.packets.dfu;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.dfu.response.DFUCPR_Packet;

/**
 * This class is the response message that has information from the
 * DFUCP request sent from the central device.
 * 
 */

public abstract class DFUCP_Packet extends Packet
{

  /**
   * Constructor called from factory
   *
   * @param type the packet type used by the base packet object to identify the packet subtype
   */
  public DFUCP_Packet(Type type)
  {
    super(type);
  }

  /**
   * This is the factory to create derivatives of DFUCP_Packet based on
   * identifiers received from the remote peripheral.
   * 
   * @param decoder the decoder object containing the received packet bytes to be decoded into the appropriate type
   * @return the decoded packet object
   */
  public static DFUCP_Packet create(final Decoder decoder)
  {
    // The op code byte is consumed first, so data and every offset below count from the byte after
    // it. An unknown byte maps to NULL and yields null.
    final DFUCP_OpCode opCode = DFUCP_OpCode.fromCode(decoder.uint8());
    final byte[] data = decoder.copyRemaining();

    switch (opCode)
    {
      case RESPONSE_CODE:
        return DFUCPR_Packet.create(data);

      case RECEIPT_NOTIFICATION         :
        // The receipt notification constructor reads data[0..3] directly, so at least four bytes
        // must follow the op code.
        if (data.length < DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET + 4)
        {
          return null;
        }
        return new DFUCP_ReceiptNotificationPacket(data);

      case REQUEST_PRODUCT_ID           :
        // The product id constructor reads two bytes, data[0] and data[1].
        if (data.length < 2)
        {
          return null;
        }
        return new DFUCP_RequestProductIdPacket(data);

      // These op codes are only ever sent, never parsed here. Receiving one, or any unmatched
      // byte, returns null.
      case NULL                         :
      case EXIT_DFU                     :
      case HARD_RESET                   :
      case RESET_SYSTEM                 :
      case START_DFU                    :
      case INIT_DFU_PARAMS              :
      case REPORT_RECEIVED_SIZE         :
      case RECEIVE_FIRMWARE_IMAGE       :
      case VALIDATE_FIRMWARE            :
      case ACTIVATE_AND_RESET           :
      case RECEIPT_NOTIFICATION_REQUEST :
      default                           : return null;
    }
  }

  /**
   * The receipt notification constructor indexes from 0 without this constant. The length check
   * above only matches it while this stays 0.
   */
  protected static final int DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET  = 0;

  /**
   * This enumeration defines the op codes for the device firmware update operations.
   *
   */
  public static enum DFUCP_OpCode
  {
    ACTIVATE_AND_RESET           (0x05),
    EXIT_DFU                     (0x31),
    HARD_RESET                   (0x32),
    INIT_DFU_PARAMS              (0x02),
    NULL                         (0x00),
    RECEIPT_NOTIFICATION         (0x11),
    RECEIPT_NOTIFICATION_REQUEST (0x08),
    RECEIVE_FIRMWARE_IMAGE       (0x03),
    REPORT_RECEIVED_SIZE         (0x07),
    REQUEST_PRODUCT_ID           (0x30),
    RESET_SYSTEM                 (0x06),
    RESPONSE_CODE                (0x10),
    START_DFU                    (0x01),
    VALIDATE_FIRMWARE            (0x04);

    /**
     * This method returns the op code as a byte, ideal for sending to the remote packet.
     *
     * @return the op code
     */
    public byte getCode()
    {
      return code;
    }

    /**
     * This method returns the op code that best represents the byte.
     * Be aware this function doesn't return any errors if there isn't
     * a matching op code. It returns NULL if there
     * isn't an exact match.
     *
     * @param code the byte coded op code
     * @return the derived op code
     */
    public static DFUCP_OpCode fromCode(int code)
    {
      // Codes are compared as signed bytes against the int argument, so only codes below 0x80 can
      // match. Every code here is below that. Codes are unique, so scan order does not matter.
      for (final DFUCP_OpCode value : VALUES)
      {
        if (value.getCode() == code)
        {
          return value;
        }
      }

      return NULL;
    }

    private DFUCP_OpCode(int code)
    {
      this.code = (byte) code;
    }

    /**
     * values() returns a fresh array on each call. Caching it avoids that allocation on every
     * lookup.
     */
    private static final DFUCP_OpCode VALUES[] = DFUCP_OpCode.values();
    private final byte                code;
  }

} // class DFUCP_Packet

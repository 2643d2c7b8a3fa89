package com.prinonor.connector.packets.firmware;

import android.util.SparseArray;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.firmware.response.FCPR_Packet;

/**
 * Base for firmware control point packets. create picks the subtype from the leading op code byte.
 */
public abstract class FCP_Packet extends Packet
{
  // This is the max length the characteristic can handle.
  protected static final int  WF_CONTROL_POINT_MAX_PACKET_SIZE = 20;

  // This is the max length of data the control point will accept. The packet needs 2 bytes
  // for the command.
  protected static final int  WF_WFCP_MAX_PACKET_SIZE = 20;

  /**
   * 20 - 2 = 18 bytes of payload per packet.
   */
  public static final int     WF_WFCP_MAX_PACKET_PAYLOAD = (FCP_Packet.WF_WFCP_MAX_PACKET_SIZE - 2);

  /**
   * Constructor Method
   * @param type type
   */
  protected FCP_Packet(Type type)
  {
    super ( type );
  }

  /**
   * Generate Specific FCP_Packet from Byte Array
   * @param decoder decoder
   * @return FCP_Packet Generated Object
   */
  public static FCP_Packet create(Decoder decoder)
  {
    // The op code byte is consumed first, so data holds only the bytes after it. Unknown codes map
    // to NULL, which is logged and returns null.
    final FCP_OpCode  opCode = FCP_OpCode.fromCode (decoder.uint8 ());
    final byte[]      data = decoder.copyRemaining ();

    switch (opCode)
    {
      case NULL                 : break;

      case RESPONSE             : return FCPR_Packet.create(data);

      case PACKET_RESPONSE      :
        // The sequence byte at offset 0 is the only field the constructor reads.
        if (data.length < 1)
        {
          FCP_Packet.L.e ("create truncated FCP packet", opCode);
          return null;
        }
        return new FCP_PacketResponsePacket (data);

      case READ_DEVICE_INFO     :
        // The constructor reads twelve fixed bytes (0 to 11). A thirteenth byte is optional.
        if (data.length < 12)
        {
          FCP_Packet.L.e ("create truncated FCP packet", opCode);
          return null;
        }
        return new FCP_ReadDeviceInfoPacket (data);
      // No length check is needed because the constructor ignores the payload.
      case SELF_TEST_INFO       : return new FCP_SelfTestInfoPacket (data);

      // Request op codes are only sent. Receiving one falls through to the log below and returns
      // null.
      case INIT_DATA_TRANSFER   : break;
      case DATA_BLOCK_START     : break;
      case DATA_PACKET          : break;
      case DATA_BLOCK_END       : break;
      case END_TRANSFER         : break;
      case REBOOT               : break;
      case ABORT_PROCEDURE      : break;
      case ENABLE_DEBUG         : break;
      case GET_BOOTLOAD_VERSION : break;
      case DISABLE_DEBUG        : break;
      case ENABLE_JTAG          : break;
      case DISABLE_JTAG         : break;
      case SELF_TEST_COMMAND    : break;
      case GOTO_NORDIC_DFU_MODE : break;

      default:
        break;
    }

    // Reached for NULL, request-only and unmatched op codes.
    FCP_Packet.L.e ("create unexpected FCP op code", opCode);

    return null;
  }

  /**
   * This enumeration defines the op codes for the firmware update operations.
   *
   */
  public static enum FCP_OpCode
  {
    NULL                 (0x00),
    RESPONSE             (0x01),
    PACKET_RESPONSE      (0x02),
    INIT_DATA_TRANSFER   (0x03),
    DATA_BLOCK_START     (0x04),
    DATA_PACKET          (0x05),
    DATA_BLOCK_END       (0x06),
    END_TRANSFER         (0x07),
    REBOOT               (0x08),
    ABORT_PROCEDURE      (0x09),
    ENABLE_DEBUG         (0x0A),
    GET_BOOTLOAD_VERSION (0x0B),
    DISABLE_DEBUG        (0x0C),
    ENABLE_JTAG          (0x10),
    DISABLE_JTAG         (0x11),
    READ_DEVICE_INFO     (0x20),
    SELF_TEST_COMMAND    (0x30),
    SELF_TEST_INFO       (0x31),
    GOTO_NORDIC_DFU_MODE (0x80);



    /**
     * This method returns the op code as a byte, ideal for sending to the remote packet.
     *
     * @return the op code
     */
    public byte getCode()
    {
      return this.code;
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
    public static FCP_OpCode fromCode(int code)
    {
      // keys are stored as signed bytes, so unsigned codes are narrowed before lookup
      return FCP_OpCode.CODE_LOOKUP.get((byte) code, NULL);
    }

    /**
     * Enum constants are created before the other static fields, so CODE_LOOKUP does not exist yet
     * when this runs. Do not touch it here.
     */
    private FCP_OpCode(int code)
    {
      this.code = (byte) code;
    }

    private final byte code;

    /**
     * Keys are the signed byte codes widened to int. For example, GOTO_NORDIC_DFU_MODE (0x80) is
     * stored under -128.
     */
    private static final SparseArray<FCP_OpCode> CODE_LOOKUP = new SparseArray<>();

    static
    {
      // If two constants shared a code, the later one would overwrite the earlier in the lookup.
      for (final FCP_OpCode value : FCP_OpCode.values())
      {
        FCP_OpCode.CODE_LOOKUP.put(value.getCode(), value);
      }
    }
  }


  private static final Logger L = new Logger ( "FCP_Packet" );
} // class FCP_Packet

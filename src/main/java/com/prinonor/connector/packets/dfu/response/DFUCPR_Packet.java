package com.prinonor.connector.packets.dfu.response;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.packets.dfu.DFUCP_Packet;

/**
 * Response data layout: [0] op code being answered, [1] response code, [2..] optional parameters.
 * For example, frame 10 07 01 followed by four size bytes arrives here as six bytes starting 07
 * 01.
 */
public abstract class DFUCPR_Packet extends DFUCP_Packet
{
  // Constructor Methods
  // --------------------------------------------------------------------------------

  /**
   * Constructor Method
   * @param type packet identifier
   * @param value value
   */
  public DFUCPR_Packet(Type type, byte[] value)
  {
    super (type);

    // Reads index 1 without a check. create guarantees at least two bytes before any subclass is
    // built.
    this.rspCode = DFUCPR_RspCode.fromCode(value[DFUCP_RESPONSE_CODE_OFFSET]);
  }

  // Public Getters
  // --------------------------------------------------------------------------------

  /**
   * Was the response successful
   *
   * @return True if successful, else false
   */
  public boolean successfull()
  {
    // Any unlisted response byte becomes UNSPECIFIED_ERROR, so it counts as failure here.
    return this.rspCode == DFUCPR_RspCode.SUCCESS;
  }

  /**
   * Get rspCode
   * @return rspCode
   */
  public DFUCPR_RspCode getRspCode()
  {
    return this.rspCode;
  }

  // Public Static
  // --------------------------------------------------------------------------------

  /**
   * Create Response Packet from Data
   * @param value value
   * @return Response Packet
   */
  public static DFUCPR_Packet create (byte[] value)
  {
    // Two bytes, the answered op code and the response code, are the minimum every subclass reads.
    if (value == null || value.length < DFUCPR_Packet.DFUCP_RESPONSE_PARAMS_OFFSET)
    {
      DFUCPR_Packet.L.e("create truncated FCPR packet", value == null ? 0 : value.length);
      return null;
    }

    final DFUCP_OpCode opCode = DFUCP_OpCode.fromCode(value[DFUCPR_Packet.DFUCP_RESPONSE_TO_OPCODE_OFFSET]);

    switch (opCode)
    {
      case START_DFU             : return new DFUCPR_StartDfuPacket(value);
      case INIT_DFU_PARAMS       : return new DFUCPR_InitDfuParamsPacket(value);
      case RECEIVE_FIRMWARE_IMAGE: return new DFUCPR_RecieveFirmwareImagePacket(value);
      case VALIDATE_FIRMWARE     : return new DFUCPR_ValidateFirmwarePacket(value);
      case REPORT_RECEIVED_SIZE  :
        // The four size bytes are required only on success, because the constructor decodes them
        // only then. A successful reply needs 6 bytes in total. A failed reply may be just 2.
        if (DFUCPR_RspCode.fromCode(value[DFUCPR_Packet.DFUCP_RESPONSE_CODE_OFFSET]) == DFUCPR_RspCode.SUCCESS
            && value.length < DFUCPR_Packet.DFUCP_RESPONSE_PARAMS_OFFSET + 4)
        {
          DFUCPR_Packet.L.e("create truncated FCPR packet", opCode);
          return null;
        }
        return new DFUCPR_ReportReceivedSizePacket(value);

      // Covers RESPONSE_CODE, NULL, request-only and unmatched op codes. null tells the caller the
      // response was not understood.
      default:
        DFUCPR_Packet.L.e("create unexpected FCPR op code", opCode);
        break;
    }
    return null;
  }

  // Private
  // --------------------------------------------------------------------------------

  private static final String TAG = "DFUCPR_Packet";
  private static final Logger L   = new Logger (TAG);

  protected static final int DFUCP_RESPONSE_TO_OPCODE_OFFSET  = 0;
  protected static final int DFUCP_RESPONSE_CODE_OFFSET       = 1;
  /**
   * Offsets into the response data, after DFUCP_Packet.create has stripped the leading
   * RESPONSE_CODE byte.
   */
  protected static final int DFUCP_RESPONSE_PARAMS_OFFSET     = 2;

  /**
   * This enumeration defines the response codes for the firmware update operations.
   *
   */
  public static enum DFUCPR_RspCode
  {
    CRC_ERROR            (0x05),
    INVALID_STATE        (0x02),
    NOT_SUPPORTED        (0x03),
    NULL                 (0x00),
    OPERATION_FAILED     (0x06),
    SIZE_EXCEEDS_LIMIT   (0x04),
    SUCCESS              (0x01),
    UNSPECIFIED_ERROR    (0xFF);

    /**
     * This method returns the response code as a byte, ideal for sending to the remote packet.
     *
     * @return the response code
     */
    public byte getCode()
    {
      return this.code;
    }

    /**
     * This method returns the response code that best represents the byte.
     * Be aware this function doesn't return any errors if there isn't
     * a matching response code. It returns the last response code if there
     * isn't an exact match.
     *
     * @param value value
     * @return the derived response code
     */
    public static DFUCPR_RspCode fromCode(byte value)
    {
      // Both sides are bytes, so 0xFF matches UNSPECIFIED_ERROR as the signed value -1. Unlisted
      // bytes also map to it, so they cannot be told apart from an explicit 0xFF.
      for (final DFUCPR_RspCode val : DFUCPR_RspCode.VALUES)
      {
        if (val.getCode() == value)
        {
          return val;
        }
      }

      return UNSPECIFIED_ERROR;
    }

    private DFUCPR_RspCode(int code)
    {
      this.code = (byte) code;
    }

    private static final DFUCPR_RspCode   VALUES[] = DFUCPR_RspCode.values();
    private final byte                    code;
  }

  private final DFUCPR_RspCode  rspCode;

} // class DFUCPR_Packet

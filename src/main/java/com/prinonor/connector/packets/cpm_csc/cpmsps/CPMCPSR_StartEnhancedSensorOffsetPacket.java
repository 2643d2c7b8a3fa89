/*
 * Decodes the reply to an enhanced zero offset request and builds the one-byte request (op code
 * 0x10). On success it reads a signed torque offset, a company id and a protocol byte. That byte
 * selects how strain ticks are encoded. On failure it reads a standard error code. Only when that
 * code is 0xFF does it then read a company id and a protocol byte with left and right error bytes.
 * Any field not present in the chosen layout holds -1.
 */
package com.prinonor.connector.packets.cpm_csc.cpmsps;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.ManualZeroCalibration;

/**
 * Packet that reflects a response to a enhanced sensor zero offset request.
 */
public class CPMCPSR_StartEnhancedSensorOffsetPacket extends CPMCPSR_Packet
        implements ManualZeroCalibration.EnhancedManualZeroCalibrationResult{

  private static final Logger L =
      new Logger("Enhanced_sensor_offset_response_packet");
  //Torque offset
  private final int torqueOffset;
  private static final int WF_BT_COMPANY_ID_STAGES = 442;
  public static final int CPMCPSR_POSITION_ERROR = 0x20;
  public static final int CPMCPSR_ADC_ERROR = 0x21;
  /**
   * -1 on a successful response, since success carries no error code.
   */
  private final int standardErrorCode;
  private final int companyId;
  private final int strainTicks;
  private final int leftStrainTicks;
  private final int rightStrainTicks;

  public CPMCPSR_StartEnhancedSensorOffsetPacket(final CPMCPSR_RspCode rspCode,
                                         final Decoder decoder) {
    super(Type.CPMCPSR_StartEnhancedSensorOffsetPacket, rspCode);
    if (success()) {
      standardErrorCode = -1;

      torqueOffset = decoder.sint16();
      companyId = decoder.uint16();
      int protocol = decoder.uint8();
      // Protocol selects the strain tick width: 1 reads one byte, 2 two bytes, 3 three bytes, and
      // 4 reads separate left and right 16-bit values with strainTicks 0. Any other value reads
      // nothing further.
      if (protocol == 1) {
        strainTicks = decoder.uint8();
        leftStrainTicks = -1;
        rightStrainTicks = -1;
      } else if (protocol == 2) {
        strainTicks = decoder.uint16();
        leftStrainTicks = -1;
        rightStrainTicks = -1;
      } else if (protocol == 3) {
        strainTicks = decoder.uint24();
        leftStrainTicks = -1;
        rightStrainTicks = -1;
      } else if (protocol == 4) {
        strainTicks = 0;
        leftStrainTicks = decoder.uint16();
        rightStrainTicks = decoder.uint16();
      } else {
        strainTicks = 0;
        leftStrainTicks = -1;
        rightStrainTicks = -1;
      }
      L.i("Enhanced offset compensation result success", torqueOffset, companyId, protocol,
          strainTicks);
    } else {
      L.w("Calibration failure");
      standardErrorCode = decoder.uint8();
      // isEqual compares as bytes, so a decoded 255 matches 0xFF. Other codes, such as 0x01
      // POSITION, leave the company id and the ticks at -1.
      if (CPMCPS_ZeroOffsetError.MANUFACTURER_ERROR_FOLLOWS.isEqual(standardErrorCode)) {
        companyId = decoder.uint16();
        int protocol = decoder.uint8();
        // In the failure layout, protocol 1 fills only the left value and sets right to 0, while
        // protocol 2 reads one byte for each side.
        if (protocol == 1) {
          leftStrainTicks = decoder.uint8();
          rightStrainTicks = 0;
        } else if (protocol == 2) {
          leftStrainTicks = decoder.uint8();
          rightStrainTicks = decoder.uint8();
        } else {
          leftStrainTicks = -1;
          rightStrainTicks = -1;
        }
      } else {
        companyId = -1;
        leftStrainTicks = -1;
        rightStrainTicks = -1;
      }
      torqueOffset = -1;
      // -1 distinguishes a failed response from the 0 that the success path uses for protocols 4
      // and unknown.
      strainTicks = -1;
      L.i("Enhanced offset compensation failure", standardErrorCode, companyId);
    }
  }

  @Override
  public int getStrainTicks() {
    return strainTicks;
  }

  @Override
  public int getLeftStrainTicks() {
    return leftStrainTicks;
  }

  @Override
  public int getRightStrainTicks() {
    return rightStrainTicks;
  }

  @Override
  public int getCompanyId() {
    return companyId;
  }

  @Override
  public int getStandardErrorCode() {
    return standardErrorCode;
  }

  public static byte[] encodeRequest() {

    return new byte[] {CPMCPS_OpCode.START_ENHANCED_SENSOR_OFFSET_COMPENSATION.getCode(),};
  }
}

package com.prinonor.connector.packets.cpm_csc.cpmsps;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.ManualZeroCalibration;

/**
 * Packet that reflects a response to a start sensor offset request.
 */
public class CPMCPSR_StartSensorOffsetPacket extends CPMCPSR_Packet
        implements ManualZeroCalibration.ManualZeroCalibrationResult {

  private static final Logger L = new Logger("Sensor_offset_response_packet");

  private final int torqueOffset;

  public CPMCPSR_StartSensorOffsetPacket(final CPMCPSR_RspCode rspCode,
                                         final Decoder decoder) {
    super(Type.CPMCPSR_StartSensorOffsetPacket, rspCode);

    // Only a successful response carries a signed 16-bit offset, which follows the response code.
    if (rspCode == CPMCPSR_RspCode.SUCCESS) {
      torqueOffset = decoder.sint16();
    } else {
      L.w("Calibration failure");
      // A failed calibration also reports an offset of 0.
      torqueOffset = 0;
    }
  }

  @Override
  public int getTorqueOffset() {
    return torqueOffset;
  }

  public static byte[] encodeRequest() {

    return new byte[] {CPMCPS_OpCode.START_SENSOR_OFFSET_COMPENSATION.getCode(),};
  }
}

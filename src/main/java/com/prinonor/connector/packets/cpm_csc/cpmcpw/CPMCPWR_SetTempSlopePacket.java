package com.prinonor.connector.packets.cpm_csc.cpmcpw;

/**
 * CPMCPW response to a set-temperature-slope request.
 */
public class CPMCPWR_SetTempSlopePacket extends CPMCPWR_Packet {


    public CPMCPWR_SetTempSlopePacket(CPMCPWR_RspCode code) {
        super(Type.CPMCPWR_SetTempSlopePacket, code);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetTempSlopePacket [" + this.getRspCode() + "]";
    }

    /**
     * @return byte[] to send as a request to a CPMCPW device
     */
    public static byte[] encodeRequest(float tempSlope, int tempSlopePower) {
        // The scaling by 1000 happens in double and the cast truncates toward zero. 1.5 gives 1500
        // (0x05DC), sent as 0xDC, 0x05. A negative slope keeps its two's-complement low bytes.
        int slope = (int) (tempSlope * 1000d);
        return new byte[] {
                CPMCPW_OpCode.SET_TEMP_SLOPE.getCode(),
                (byte) tempSlopePower,
                (byte) (tempSlopePower >> 8),
                (byte) slope,
                (byte) (slope >> 8)
            };
    }

}

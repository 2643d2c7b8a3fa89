package com.prinonor.connector.packets.cpm_csc.cpmcpw;

import com.prinonor.common.codecs.Decoder;

/**
 * CPMCPW response carrying the temperature read from the device.
 */
public class CPMCPWR_ReadTemperaturePacket extends CPMCPWR_Packet {
    private final int temperature;

    public CPMCPWR_ReadTemperaturePacket(CPMCPWR_RspCode code, Decoder decoder) {
        super(Type.CPMCPWR_ReadTemperaturePacket, code);
        // The temperature is one signed byte, so readings run from -128 to 127 and negative values
        // keep their sign.
        this.temperature = decoder.sint8();
    }

    /**
     * @return the temperature received from the request command
     */
    public int getTemperature() {
        return this.temperature;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadTemperaturePacket [temperature=" + this.temperature + ", getResponseCode()=" + this.getRspCode() + "]";
    }


    /**
     * @return the op code byte to send as a request to a CPMCPW device
     */
    public static byte encodeRequest() {
        // The request is the bare op code byte with no payload.
        return CPMCPW_OpCode.READ_TEMPERATURE.getCode();
    }
}

/*
 * Decodes a calibration response into a raw slope, a scaled strain-gauge slope, a temperature
 * slope and a dpot byte, exposed through BikeTrainer.CalibrationInfo. The constructor reads all
 * fields whatever the response code is.
 */
package com.prinonor.connector.packets.cpm_csc.cpmcpw;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.capabilities.BikeTrainer;

public class CPMCPWR_ReadCalibrationPacket extends CPMCPWR_Packet implements BikeTrainer.CalibrationInfo
{
    /**
     * Scale from the raw 16-bit slope to the strain-gauge slope.
     */
    private static final double SLOPE_FACTOR = 0.000002d;

    private final int mSlope;
    private final double mStrainGaugeSlope;
    private final double mTemperatureSlope;
    private final int mDpot;

    public CPMCPWR_ReadCalibrationPacket(CPMCPWR_RspCode responseCode, Decoder decoder)
    {
        super(Type.CPMCPWR_ReadCalibrationPacket, responseCode);
        mSlope = decoder.uint16();
        // For example a raw slope of 50000 gives 50000 * 0.000002 = 0.1.
        mStrainGaugeSlope = mSlope * SLOPE_FACTOR;
        // Signed thousandths, so a raw -1500 becomes -1.5.
        mTemperatureSlope = decoder.sint16() / 1000d;
        mDpot = decoder.uint8();
    }

    @Override
    public int getSlope()
    {
        return mSlope;
    }

    @Override
    public double getStrainGaugeSlope()
    {
        return mStrainGaugeSlope;
    }

    @Override
    public double getTemperatureSlope()
    {
        return mTemperatureSlope;
    }

    @Override
    public int getDpot()
    {
        return mDpot;
    }

    @Override
    public String toString()
    {
        return "CPMCPWR_ReadCalibrationPacket [slope=" + mSlope + ", strainGaugeSlope=" + mStrainGaugeSlope + ", temperatureSlope=" + mTemperatureSlope + ", dpot=" + mDpot + "]";
    }

    /**
     * The curve id is sent as 2 bytes, low byte first; bits above 16 are dropped.
     */
    public static byte[] encodeRequest(int calibrationCurveId)
    {
        return new byte[]{CPMCPW_OpCode.READ_CALIBRATION.getCode(), (byte) calibrationCurveId, (byte) (calibrationCurveId >> 8)};
    }
}

/*
 * Decodes the read-accelerometer response into three signed axis values, exposed through
 * BikeTrainer.AccelerometerInfo, and builds the one-byte request.
 */
package com.prinonor.connector.packets.cpm_csc.cpmcpw;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.capabilities.BikeTrainer;

public class CPMCPWR_ReadAcceleromoterPacket extends CPMCPWR_Packet implements BikeTrainer.AccelerometerInfo
{
    private final int x_axis;
    private final int y_axis;
    private final int z_axis;

    public CPMCPWR_ReadAcceleromoterPacket(CPMCPWR_RspCode responseCode, Decoder decoder)
    {
        super(Type.CPMCPWR_ReadAccelerometerPacket, responseCode);

        // Axis bytes are read only on success; otherwise nothing further is consumed and each axis
        // is set to -1.
        if (responseCode.success())
        {
            // Each axis is a signed 16-bit value read in x, y, z order, so values range from
            // -32768 to 32767.
            x_axis = decoder.sint16();
            y_axis = decoder.sint16();
            z_axis = decoder.sint16();
        }
        else
        {
            x_axis = y_axis = z_axis = -1;
        }
    }

    @Override
    public int getXAxis()
    {
        return x_axis;
    }

    @Override
    public int getYAxis()
    {
        return y_axis;
    }

    @Override
    public int getZAxis()
    {
        return z_axis;
    }

    @Override
    public String toString()
    {
        return "CPMCPWR_ReadAcceleromoterPacket [x_axis=" + x_axis + ", y_axis=" + y_axis + ", z_axis=" + z_axis + ", getResponseCode()=" + getRspCode() + "]";
    }

    public static byte encodeRequest()
    {
        return CPMCPW_OpCode.READ_ACCELEROMETER.getCode();
    }
}

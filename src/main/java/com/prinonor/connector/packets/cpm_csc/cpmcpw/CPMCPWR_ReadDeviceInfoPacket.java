/*
 * Decodes the read-device-info response into a serial number and an ANT id, exposed through
 * BikeTrainer.DeviceInfo, and builds the request for a given device type.
 */
package com.prinonor.connector.packets.cpm_csc.cpmcpw;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.capabilities.BikeTrainer;

public class CPMCPWR_ReadDeviceInfoPacket extends CPMCPWR_Packet implements BikeTrainer.DeviceInfo
{
    private final long mSerialNumber;
    private final int mAntId;

    public CPMCPWR_ReadDeviceInfoPacket(CPMCPWR_RspCode rspCode, Decoder decoder)
    {
        super(Type.CPMCPWR_ReadDeviceInfoPacket, rspCode);
        // Held as a long because an unsigned 32-bit value can exceed Integer.MAX_VALUE, up to
        // 4294967295. It is read before the 16-bit ANT id, and both are read whatever the response
        // code is.
        mSerialNumber = decoder.uint32();
        mAntId = decoder.uint16();
    }

    public static byte[] encodeRequest(int deviceType)
    {
        return new byte[]{CPMCPW_OpCode.READ_DEVICE_INFO.getCode(), (byte) deviceType, (byte) (deviceType >> 8)};
    }

    @Override
    public long getSerialNumber()
    {
        return mSerialNumber;
    }

    @Override
    public int getAntId()
    {
        return mAntId;
    }

    @Override
    public String toString()
    {
        return "CPMCPWR_ReadDeviceInfoPacket [serialNumber=" + mSerialNumber + ", antId=" + mAntId + "]";
    }
}

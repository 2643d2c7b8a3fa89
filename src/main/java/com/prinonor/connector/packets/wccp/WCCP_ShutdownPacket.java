/*
 * Represents a shutdown message; the package-private constructor limits creation to this package,
 * and encodeRequest gives the single opcode byte.
 */
package com.prinonor.connector.packets.wccp;

public class WCCP_ShutdownPacket extends WCCP_Packet {

    
    WCCP_ShutdownPacket(){
        super(Type.WCCP_ShutdownPacket);
    }
    
    public static byte encodeRequest() {
        return WCCP_OpCode.SHUTDOWN.getCode();
    }

    @Override
    public String toString() {
        return "WCCPR_ShutdownPacket []";
    }
}

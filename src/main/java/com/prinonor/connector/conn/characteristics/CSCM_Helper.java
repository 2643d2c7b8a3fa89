/*
 * Adds nothing beyond CrankRevsHelper; processPacket passes each packet straight to the
 * superclass.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.connector.packets.Packet;

public class CSCM_Helper extends CrankRevsHelper {

    public CSCM_Helper(CharacteristicHelper.Observer o) {
        super(o);
    }

    @Override
    public void processPacket(final Packet p) {
        super.processPacket(p);
    }
}

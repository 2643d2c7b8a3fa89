/*
 * Turns a decoded UTF-8 firmware revision into three values. These are the cleaned raw string, the
 * firmware side read from a trailing ".a" or ".b", and a version number with that suffix removed.
 * The string constructor stores its argument unchanged as both the raw string and the number, with
 * the side UNKNOWN.
 */
package com.prinonor.connector.packets.device;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.firmware.FirmwareLocation;
import com.prinonor.connector.packets.Packet;

import java.util.Locale;

public class FirmwareRevisionPacket extends Packet {
    private final String mFirmwareRevisionRawString;
    private final FirmwareLocation mFirmwareLocation;
    private final String mFirmwareRevisionNumber;

    public FirmwareRevisionPacket(String firmwareRevision) {
        super(Type.FirmwareRevisionPacket);
        mFirmwareRevisionRawString = firmwareRevision;
        mFirmwareLocation = FirmwareLocation.UNKNOWN;
        mFirmwareRevisionNumber = firmwareRevision;
    }

    public FirmwareRevisionPacket(final Decoder bin) {
        super(Type.FirmwareRevisionPacket);
        // Trims whitespace, then removes all leading zeros, so " 000.5.B " becomes ".5.B".
        mFirmwareRevisionRawString = bin.utf8().trim().replaceFirst("^0*", "");

        // The suffix test ignores case. A string ending in neither ".a" nor ".b" yields UNKNOWN.
        if (mFirmwareRevisionRawString.toLowerCase(Locale.US).endsWith(".a"))
            mFirmwareLocation = FirmwareLocation.A_SIDE;
        else if (mFirmwareRevisionRawString.toLowerCase(Locale.US).endsWith(".b"))
            mFirmwareLocation = FirmwareLocation.B_SIDE;
        else
            mFirmwareLocation = FirmwareLocation.UNKNOWN;

        // Drops a trailing ".a" or ".b" in either case, then puts "0" before a leading dot. For
        // example, ".5.B" gives ".5" and then "0.5", which restores the zero that the earlier
        // leading-zero strip removed.
        mFirmwareRevisionNumber = mFirmwareRevisionRawString
                .replaceAll("(?i)\\.a$", "")
                .replaceAll("(?i)\\.b$", "")
                .replaceAll("^\\.", "0.");
    }

    public String getFirmwareRevisionRawString() {
        return mFirmwareRevisionRawString;
    }

    @Override
    public String toString() {
        return "FirmwareRevisionPacket [firmwareRevision=" + mFirmwareRevisionRawString + "]";
    }

    public String getFirmwareRevisionNumber() {
        return mFirmwareRevisionNumber;
    }

    public FirmwareLocation getCurrentFirmwareLocation() {
        return mFirmwareLocation;
    }
}

package com.prinonor.common.codecs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A cursor over received bytes, read little-endian. Each read moves the cursor past the bytes it
 * used. A read that needs more bytes than remain throws IndexOutOfBoundsException and leaves the
 * cursor where it was; the packet factories turn that into a null packet.
 */
public class Decoder {

    private final byte[] mData;
    private int mPos = 0;

    public Decoder(byte[] data) {
        // The array is not copied; callers hand over a buffer they no longer change.
        mData = data;
    }

    /**
     * The first byte of the data, wherever the cursor is. The cursor does not move.
     */
    public byte first() {
        need(1, 0);
        return mData[0];
    }

    public int remaining() {
        return mData.length - mPos;
    }

    /**
     * The bytes from the cursor to the end. The cursor does not move, so decoding can go on from
     * the same place afterwards.
     */
    public byte[] copyRemaining() {
        return Arrays.copyOfRange(mData, mPos, mData.length);
    }

    public boolean bool() {
        return uint8() != 0;
    }

    public int uint8() {
        need(1, mPos);
        return Decode.uint8(mData[mPos++]);
    }

    public int sint8() {
        need(1, mPos);
        return mData[mPos++];
    }

    public int uint16() {
        need(2, mPos);
        int v = Decode.uint16(mData[mPos], mData[mPos + 1]);
        mPos += 2;
        return v;
    }

    public int sint16() {
        need(2, mPos);
        int v = Decode.sint16(mData[mPos], mData[mPos + 1]);
        mPos += 2;
        return v;
    }

    public int uint24() {
        need(3, mPos);
        int v = (int) Decode.uint24(mData[mPos], mData[mPos + 1], mData[mPos + 2]);
        mPos += 3;
        return v;
    }

    public long uint32() {
        need(4, mPos);
        long v = Decode.uint32(mData[mPos], mData[mPos + 1], mData[mPos + 2], mData[mPos + 3]);
        mPos += 4;
        return v;
    }

    /**
     * The rest of the bytes as UTF-8 text; the cursor moves to the end.
     */
    public String utf8() {
        String s = new String(mData, mPos, remaining(), StandardCharsets.UTF_8);
        mPos = mData.length;
        return s;
    }

    private void need(int count, int from) {
        if (from + count > mData.length) {
            throw new IndexOutOfBoundsException("Decoder read of " + count + " at " + from + " past end " + mData.length);
        }
    }
}

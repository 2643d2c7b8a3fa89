package com.prinonor.connector.firmware;

import com.prinonor.connector.packets.firmware.FCP_Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * The code of a firmware image as flash blocks of at most 1024 bytes, and the firmware control
 * point packets that send them: for each block a block start with its address, data packets of
 * up to 18 bytes after the op code and sequence byte, and a block end with its length.
 * <p>
 * The image text is TI-TXT: "@hhhh" starts a section at that hex address, hex bytes follow,
 * separated by white space, and "q" ends the image. For example "@F000 31 40 q" is two bytes at
 * 0xF000.
 */
public class WBCodeImage {

    private final List<WBCodeBlock> mBlocks;
    private final int mLength;
    private int mBlockIndex = 0;
    private int mBytesSent = 0;

    private WBCodeImage(List<WBCodeBlock> blocks, int length) {
        mBlocks = blocks;
        mLength = length;
    }

    /**
     * Returns null when the text is not a TI-TXT image with at least one byte.
     */
    public static WBCodeImage parse(String text) {
        final List<WBCodeBlock> blocks = new ArrayList<>();
        WBCodeBlock block = null;
        long address = -1;
        int length = 0;
        boolean ended = false;
        try {
            for (String token : text.trim().split("\\s+")) {
                if (ended || token.isEmpty()) {
                    return null;
                } else if (token.equalsIgnoreCase("q")) {
                    ended = true;
                } else if (token.startsWith("@")) {
                    address = Long.parseLong(token.substring(1), 16);
                    block = null;
                } else if (address < 0 || token.length() != 2) {
                    return null;
                } else {
                    if (block == null || !block.hasRemainingCapacity()) {
                        block = new WBCodeBlock(address);
                        blocks.add(block);
                    }
                    block.addByte((byte) Integer.parseInt(token, 16));
                    ++address;
                    ++length;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (!ended || length == 0) {
            return null;
        }
        for (WBCodeBlock b : blocks) {
            b.resetCodePointer();
        }
        return new WBCodeImage(blocks, length);
    }

    /**
     * The number of code bytes in the image.
     */
    public int length() {
        return mLength;
    }

    public int getBytesSent() {
        return mBytesSent;
    }

    /**
     * Encodes the next packet into packetBuffer (at least 20 bytes) and returns its length, or 0
     * when every block has been sent. A data packet carries the given sequence byte.
     */
    public int encodeNextPacket(byte[] packetBuffer, byte sequence) {
        while (mBlockIndex < mBlocks.size()) {
            final WBCodeBlock block = mBlocks.get(mBlockIndex);
            if (!block.isStartSent()) {
                return block.encodeStartPacket(packetBuffer);
            }
            if (block.hasRemainingBytes()) {
                packetBuffer[0] = FCP_Packet.FCP_OpCode.DATA_PACKET.getCode();
                packetBuffer[1] = sequence;
                final int count = block.copyBytes(FCP_Packet.WF_WFCP_MAX_PACKET_PAYLOAD, packetBuffer, 2);
                mBytesSent += count;
                return 2 + count;
            }
            if (!block.isEndSent()) {
                return block.encodeEndPacket(packetBuffer);
            }
            ++mBlockIndex;
        }
        return 0;
    }
}

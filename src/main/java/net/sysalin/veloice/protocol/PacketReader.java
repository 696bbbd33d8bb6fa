/*
 * Reads back, big-endian, what PacketWriter writes. A read past the end, a negative length or a
 * length over its cap throws an unchecked exception, which the callers catch and drop as a
 * malformed packet.
 */
package net.sysalin.veloice.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads datagram and plugin message payloads with big-endian integers.
 */
public final class PacketReader {

    private final ByteBuffer buffer;

    public PacketReader(byte[] data) {
        this.buffer = ByteBuffer.wrap(data);
    }

    /** Signed, so the 0xFF marker reads as -1. */
    public byte readByte() {
        return buffer.get();
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public short readShort() {
        return buffer.getShort();
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readLong() {
        return buffer.getLong();
    }

    /** Reads two longs, most significant bits first, as writeUuid writes them. */
    public UUID readUuid() {
        return new UUID(readLong(), readLong());
    }

    public int readVarInt() {
        int value = 0;
        // Seven bits per byte, low group first; the fifth byte holds the last four bits.
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt longer than five bytes");
    }

    /** Reads exactly length bytes, with no length prefix. */
    public byte[] readRaw(int length) {
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    /** Reads a varint length of at most max, then that many bytes. */
    public byte[] readBytes(int max) {
        int length = readVarInt();
        if (length < 0 || length > max) {
            throw new IllegalArgumentException("Length " + length + " is outside 0 to " + max);
        }
        return readRaw(length);
    }

    /** Reads a UTF-8 string of at most max characters, as writeString writes it. */
    public String readString(int max) {
        // A character takes at most four UTF-8 bytes.
        String value = new String(readBytes(max * 4), StandardCharsets.UTF_8);
        if (value.codePointCount(0, value.length()) > max) {
            throw new IllegalArgumentException("String longer than " + max + " characters");
        }
        return value;
    }
}

/*
 * Collects fields into a heap ByteBuffer in ByteBuffer's default big-endian order and doubles its
 * storage when a write would overflow. At the end it copies out only the written part. Every write
 * returns this, so a whole packet is built as one chain.
 */
package net.sysalin.veloice.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Builds datagram payloads with big-endian integers. Grows on demand.
 */
public final class PacketWriter {

    private ByteBuffer buffer = ByteBuffer.allocate(256);

    private ByteBuffer room(int needed) {
        if (buffer.remaining() < needed) {
            // Grows to the larger of double the capacity or exactly what is needed: at 250 of 256
            // bytes, an 8-byte write gives 512, and a 2000-byte raw write into an empty writer
            // gives 2000.
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + needed));
            grown.put(buffer.array(), 0, buffer.position());
            buffer = grown;
        }
        return buffer;
    }

    public PacketWriter writeByte(int value) {
        room(1).put((byte) value);
        return this;
    }

    public PacketWriter writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public PacketWriter writeShort(int value) {
        room(2).putShort((short) value);
        return this;
    }

    public PacketWriter writeInt(int value) {
        room(4).putInt(value);
        return this;
    }

    public PacketWriter writeLong(long value) {
        room(8).putLong(value);
        return this;
    }

    public PacketWriter writeFloat(float value) {
        room(4).putFloat(value);
        return this;
    }

    public PacketWriter writeDouble(double value) {
        room(8).putDouble(value);
        return this;
    }

    /** Writes the UUID as two longs, most significant bits first. */
    public PacketWriter writeUuid(UUID uuid) {
        return writeLong(uuid.getMostSignificantBits()).writeLong(uuid.getLeastSignificantBits());
    }

    public PacketWriter writeVarInt(int value) {
        int v = value;
        // Seven bits per byte, low group first, with the high bit marking that more bytes follow,
        // so 300 becomes 0xAC 0x02. The unsigned shift makes any negative value take five bytes.
        while ((v & ~0x7F) != 0) {
            writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    /** Written with no length prefix. */
    public PacketWriter writeRaw(byte[] bytes) {
        room(bytes.length).put(bytes);
        return this;
    }

    public PacketWriter writeBytes(byte[] bytes) {
        return writeVarInt(bytes.length).writeRaw(bytes);
    }

    public PacketWriter writeString(String value) {
        return writeBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] toByteArray() {
        // Copies only the written bytes; the writer keeps its contents and can go on writing.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}

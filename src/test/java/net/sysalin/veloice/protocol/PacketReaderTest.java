/*
 * Round-trips each PacketWriter field through PacketReader in write order and checks that
 * truncated or over-limit input throws an unchecked exception.
 */
package net.sysalin.veloice.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** PacketReader reads back what PacketWriter writes, and throws on what no writer makes. */
class PacketReaderTest {

    @Test
    void readsBackWhatTheWriterWrote() {
        UUID id = UUID.randomUUID();
        // The string is an emoji written as a surrogate pair, plus ä. That is three UTF-16 chars,
        // yet readString(2) accepts it while "abc" under limit 2 throws, so the limit is not on
        // UTF-16 chars or bytes.
        PacketReader reader = new PacketReader(new PacketWriter().writeByte(-1).writeBoolean(true).writeShort(-2)
                .writeInt(300).writeLong(-5L).writeUuid(id).writeVarInt(-1).writeVarInt(300)
                .writeBytes(new byte[]{1, 2}).writeString("\uD83D\uDE00ä").writeRaw(new byte[]{9}).toByteArray());
        assertEquals(-1, reader.readByte());
        assertEquals(true, reader.readBoolean());
        assertEquals(-2, reader.readShort());
        assertEquals(300, reader.readInt());
        assertEquals(-5L, reader.readLong());
        assertEquals(id, reader.readUuid());
        // -1 checks that a negative VarInt survives, and 300 needs two 7-bit groups.
        assertEquals(-1, reader.readVarInt());
        assertEquals(300, reader.readVarInt());
        // readBytes takes a maximum length; the writer's length prefix here says 2.
        assertEquals(2, reader.readBytes(2).length);
        assertEquals("\uD83D\uDE00ä", reader.readString(2));
        assertEquals(9, reader.readRaw(1)[0]);
    }

    @Test
    void malformedInputThrowsUnchecked() {
        // Three bytes are too few for a four-byte int.
        assertThrows(RuntimeException.class, () -> new PacketReader(new byte[3]).readInt());
        // A length prefix of 3 exceeds the maximum of 2; then comes a negative prefix; then a
        // prefix of 5, within the maximum, with no bytes after it.
        assertThrows(RuntimeException.class, () -> new PacketReader(new PacketWriter().writeBytes(new byte[3]).toByteArray()).readBytes(2));
        assertThrows(RuntimeException.class, () -> new PacketReader(new PacketWriter().writeVarInt(-1).toByteArray()).readBytes(10));
        assertThrows(RuntimeException.class, () -> new PacketReader(new PacketWriter().writeVarInt(5).toByteArray()).readBytes(10));
        // Five bytes with the continuation bit set, then a sixth, exceed the five bytes a VarInt
        // may span.
        assertThrows(RuntimeException.class, () -> new PacketReader(new byte[]{-1, -1, -1, -1, -1, 1}).readVarInt());
        assertThrows(RuntimeException.class, () -> new PacketReader(new PacketWriter().writeString("abc").toByteArray()).readString(2));
    }
}

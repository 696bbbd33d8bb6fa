/*
 * Lays out the voice packets byte by byte. The serverbound ids and the Microphone record serve to
 * read what clients send. The clientbound builders produce sound, acknowledgement and keep-alive
 * payloads in plaintext, and datagram wraps an already sealed payload in the outer frame.
 */
package net.sysalin.veloice.protocol;

import java.util.UUID;

/**
 * Serialisers for the datagrams the relay sends toward clients, in plaintext form. Each
 * starts with a packet id.
 */
public final class VoiceFrames {

    private VoiceFrames() {
    }

    /** First byte of a datagram, ahead of the encrypted payload. */
    public static final byte MAGIC = (byte) 0xFF;

    /** Largest audio payload read from a microphone packet. */
    public static final int MAX_AUDIO_BYTES = 1275;

    /** Upper bound on a sealed payload. */
    public static final int MAX_SEALED_BYTES = 2048;

    // Serverbound packet ids.

    public static final byte MICROPHONE = 1;
    public static final byte AUTHENTICATE = 5;
    /**
     * The same id 8 is written toward clients by keepAlive.
     */
    public static final byte KEEP_ALIVE = 8;
    public static final byte CONNECTION_CHECK = 9;

    // Clientbound packet ids.

    private static final byte PLAYER_SOUND = 2;
    private static final byte GROUP_SOUND = 3;
    private static final byte LOCATION_SOUND = 4;
    private static final byte AUTHENTICATE_ACK = 6;
    private static final byte CONNECTION_CHECK_ACK = 10;

    /**
     * Bit 0 of the trailing flag byte; only playerSound sets it, from the microphone's whisper
     * value.
     */
    private static final int WHISPER_FLAG = 0b1;

    public record Microphone(byte[] audio, long sequence, boolean whisper) {

        /** Reads a decrypted microphone packet body. */
        public static Microphone read(PacketReader reader) {
            // Reads in the order audio, sequence, whisper boolean, which is the order the client
            // writes them.
            byte[] audio = reader.readBytes(MAX_AUDIO_BYTES);
            long sequence = reader.readLong();
            return new Microphone(audio, sequence, reader.readBoolean());
        }
    }

    public static byte[] playerSound(UUID sender, Microphone mic, float distance) {
        // The sender UUID fills both UUID fields. With 100 audio bytes the frame is 1 + 32 + 1
        // length byte + 100 + 8 + 4 + 1 = 147 bytes.
        return new PacketWriter()
                .writeByte(PLAYER_SOUND)
                .writeUuid(sender)
                .writeUuid(sender)
                .writeBytes(mic.audio())
                .writeLong(mic.sequence())
                .writeFloat(distance)
                .writeByte(mic.whisper() ? WHISPER_FLAG : 0)
                .toByteArray();
    }

    /** Group audio carries no position and no distance. */
    public static byte[] groupSound(UUID sender, Microphone mic) {
        return new PacketWriter()
                .writeByte(GROUP_SOUND)
                .writeUuid(sender)
                .writeUuid(sender)
                .writeBytes(mic.audio())
                .writeLong(mic.sequence())
                .writeByte(0)
                .toByteArray();
    }

    public static byte[] locationSound(UUID sender, double x, double y, double z, Microphone mic, float distance) {
        // Laid out like playerSound, but with the three coordinates between the UUIDs and the
        // audio, and the flag byte always 0.
        return new PacketWriter()
                .writeByte(LOCATION_SOUND)
                .writeUuid(sender)
                .writeUuid(sender)
                .writeDouble(x)
                .writeDouble(y)
                .writeDouble(z)
                .writeBytes(mic.audio())
                .writeLong(mic.sequence())
                .writeFloat(distance)
                .writeByte(0)
                .toByteArray();
    }

    /** The nonce is written raw, with no length prefix. */
    public static byte[] authenticateAck(byte[] nextNonce) {
        // The frame does not record the nonce's length, so the receiver has to know it.
        return new PacketWriter().writeByte(AUTHENTICATE_ACK).writeRaw(nextNonce).toByteArray();
    }

    public static byte[] connectionCheckAck() {
        return new byte[]{CONNECTION_CHECK_ACK};
    }

    public static byte[] keepAlive() {
        return new byte[]{KEEP_ALIVE};
    }

    /** Clientbound transport framing: magic byte, then the encrypted payload with its own length prefix. */
    public static byte[] datagram(byte[] sealed) {
        // A 128-byte sealed payload needs a two-byte length (0x80 0x01), which makes the datagram
        // 1 + 2 + 128 = 131 bytes.
        return new PacketWriter().writeByte(MAGIC).writeBytes(sealed).toByteArray();
    }
}

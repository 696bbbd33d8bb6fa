/*
 * Encodes the byte payloads of voice chat plugin messages; sending is left to the caller. The
 * secret payload carries handshake credentials and server settings. State payloads describe each
 * player's voice status, and group payloads announce, remove or confirm groups. Legacy protocols
 * spell state out as separate booleans, while newer ones pack it into a single flag byte. v18
 * clients get a numeric voice host reinterpreted as the advertised port.
 */
package net.sysalin.veloice.voice;

import java.util.Collection;
import java.util.UUID;

import net.sysalin.veloice.config.VeloiceConfig;
import net.sysalin.veloice.protocol.ClientProtocol;
import net.sysalin.veloice.protocol.PacketWriter;

/**
 * Encodes the {@code voicechat:*} control messages, in whichever wire format the
 * client announced.
 */
final class ControlMessages {

    /**
     * Bits OR'd into the single state byte for non-legacy clients. For example, a muted player in
     * a group with nothing else set writes MUTED | HAS_GROUP = 0x21.
     */
    private static final int MUTED = 0x01;
    private static final int FORCE_MUTED = 0x02;
    private static final int DISABLED = 0x04;
    private static final int FORCE_DISABLED = 0x08;
    private static final int DISCONNECTED = 0x10;
    private static final int HAS_GROUP = 0x20;

    private ControlMessages() {
    }

    static byte[] secret(ClientProtocol protocol, Credentials credentials, UUID player,
                         int port, VeloiceConfig config) {
        // For v18, a voice host of "24454" advertises port 24454 and sends an empty host. "0" or
        // "70000" also clear the host but keep the given port, because only the range check guards
        // the override.
        int advertisedPort = port;
        String voiceHost = config.voiceHost;
        if (protocol == ClientProtocol.V18) {
            // For v18 clients a numeric voice host is taken as the port to advertise,
            // and the host string is sent empty.
            try {
                int hostPort = Integer.parseInt(voiceHost);
                voiceHost = "";
                if (hostPort > 0 && hostPort <= 65535) {
                    advertisedPort = hostPort;
                }
            } catch (NumberFormatException ignored) {
                // An actual host or IP address: keep it and serve the configured port.
            }
        }
        // The raw secret always comes first. Only non-legacy clients then get the connection id
        // that SessionRegistry.findByWireId resolves back to the session.
        PacketWriter writer = new PacketWriter().writeRaw(credentials.secret());
        if (!protocol.isLegacy()) {
            writer.writeUuid(credentials.connectionId());
        }
        // Field order and types form the wire layout the client decodes, so any change here breaks
        // the handshake. The codec is sent as its enum ordinal, so reordering that enum changes
        // the byte too.
        return writer
                .writeInt(advertisedPort)
                .writeUuid(player)
                .writeByte(config.codec.ordinal())
                .writeInt(config.mtuSize)
                .writeDouble(config.voiceDistance)
                .writeInt(config.keepAlive)
                .writeBoolean(config.groupsEnabled)
                .writeString(voiceHost)
                .writeBoolean(config.allowRecording)
                .toByteArray();
    }

    static byte[] state(ClientProtocol protocol, PlayerSession session) {
        PacketWriter writer = new PacketWriter();
        // Disconnected is derived from voiceOnline, so a player whose UDP handshake has not
        // completed shows as disconnected.
        writeState(writer, protocol, session, !session.voiceOnline);
        return writer.toByteArray();
    }

    static byte[] states(ClientProtocol protocol, Collection<PlayerSession> sessions) {
        // The count is written before the entries, so the collection must not change size during
        // the loop. startHandshake passes a copy for this reason.
        PacketWriter writer = new PacketWriter().writeInt(sessions.size());
        for (PlayerSession session : sessions) {
            writeState(writer, protocol, session, !session.voiceOnline);
        }
        return writer.toByteArray();
    }

    /** State marking the player as disconnected, whatever their voice connection. */
    static byte[] disconnectedState(ClientProtocol protocol, PlayerSession session) {
        PacketWriter writer = new PacketWriter();
        writeState(writer, protocol, session, true);
        return writer.toByteArray();
    }

    private static void writeState(PacketWriter writer, ClientProtocol protocol,
                                   PlayerSession session, boolean disconnected) {
        UUID group = session.group;
        // The legacy layout sends a single voice-disabled boolean covering both own and forced
        // disabling, followed by disconnected, id, name and a has-group boolean. Muted and
        // force-muted are not sent. Both layouts append the group UUID only when the has-group
        // marker is set.
        if (protocol.isLegacy()) {
            writer.writeBoolean(session.hasDisabledVoice())
                    .writeBoolean(disconnected);
            writer.writeUuid(session.id)
                    .writeString(session.name)
                    .writeBoolean(group != null);
        } else {
            int flags = (session.muted ? MUTED : 0)
                    | (session.forceMuted ? FORCE_MUTED : 0)
                    | (session.disabled ? DISABLED : 0)
                    | (session.forceDisabled ? FORCE_DISABLED : 0)
                    | (disconnected ? DISCONNECTED : 0)
                    | (group != null ? HAS_GROUP : 0);
            writer.writeByte(flags)
                    .writeUuid(session.id)
                    .writeString(session.name);
        }
        if (group != null) {
            writer.writeUuid(group);
        }
    }

    static byte[] removeState(UUID player) {
        return new PacketWriter().writeUuid(player).toByteArray();
    }

    static byte[] addGroup(VoiceGroup group) {
        // Only whether a password is set is sent, never the password itself. The type goes out as
        // a short after two constant false booleans.
        return new PacketWriter()
                .writeUuid(group.id())
                .writeString(group.name())
                .writeBoolean(group.password() != null)
                .writeBoolean(false)
                .writeBoolean(false)
                .writeShort(group.type())
                .toByteArray();
    }

    static byte[] removeGroup(UUID group) {
        return new PacketWriter().writeUuid(group).toByteArray();
    }

    static byte[] joinedGroup(UUID group, boolean wrongPassword) {
        // A null group encodes as a false marker with no UUID. joinGroup pairs null with
        // wrongPassword true to report a rejected password.
        PacketWriter writer = new PacketWriter().writeBoolean(group != null);
        if (group != null) {
            writer.writeUuid(group);
        }
        return writer.writeBoolean(wrongPassword).toByteArray();
    }
}

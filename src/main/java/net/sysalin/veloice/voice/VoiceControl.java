/*
 * Runs the control side of voice chat: player joins and leaves, client messages, protocol
 * negotiation, credentials, and every client's player and group lists. A client receives nothing
 * until it sends voicechat:request_secret. startHandshake then sends it all states, all groups,
 * the secret and its current group. When the voice server reports the UDP handshake,
 * onVoiceConnected marks the player online and broadcasts. Synchronized entry points make each
 * state change and its broadcasts a single step. Groups are shared with AudioRouter through group
 * and are deleted as soon as no session references them.
 */
package net.sysalin.veloice.voice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import java.util.regex.Pattern;

import net.sysalin.veloice.config.VeloiceConfig;
import net.sysalin.veloice.protocol.Channels;
import net.sysalin.veloice.protocol.ClientProtocol;
import net.sysalin.veloice.protocol.PacketReader;

import org.slf4j.Logger;

/**
 * Control plane: sessions, groups, client version negotiation and the voice chat
 * handshake. Broadcasts only reach players whose client announced itself by
 * requesting the secret.
 *
 * <p>State changes are serialized by this object's lock. The {@link PlayerSession}
 * fields written under it stay volatile, as they are also read lock-free by the
 * voice threads ({@link AudioRouter}).
 */
public final class VoiceControl {

    /**
     * Checked through the gateway: lacking speak forces mute, and lacking listen forces disable.
     * Lacking the groups permission blocks joining or creating groups.
     */
    public static final String SPEAK_PERMISSION = "veloice.speak";
    public static final String LISTEN_PERMISSION = "veloice.listen";
    public static final String GROUPS_PERMISSION = "veloice.groups";

    private static final String RATE_LIMIT_MESSAGE = "Kicked for exceeding packet rate limit";
    /**
     * Thirty seconds, the minimum gap between two forced-state notices to the same player.
     */
    static final long FORCED_STATE_NOTICE_COOLDOWN_NANOS = 30_000_000_000L;

    // Bounds for group names and passwords.
    private static final int MAX_GROUP_NAME = 24;
    private static final int MAX_GROUP_PASSWORD = 256;
    /**
     * A name is 1 to 24 characters of no Unicode category C and must not start with whitespace, so
     * " team" fails and "team a" passes. A password is 1 to 256 such characters. These bounds
     * match the read caps MAX_GROUP_NAME and MAX_GROUP_PASSWORD.
     */
    private static final Pattern GROUP_NAME = Pattern.compile("^[^\\p{C}\\s][^\\p{C}]{0,23}$");
    private static final Pattern GROUP_PASSWORD = Pattern.compile("^[^\\p{C}]{1,256}$");

    private final VeloiceConfig config;
    private final SessionRegistry sessions;
    private final PlayerGateway gateway;
    private final IntSupplier voicePort;
    private final Logger logger;
    private final Map<UUID, VoiceGroup> groups = new ConcurrentHashMap<>();

    public VoiceControl(VeloiceConfig config, SessionRegistry sessions, PlayerGateway gateway,
                        IntSupplier voicePort, Logger logger) {
        this.config = config;
        this.sessions = sessions;
        this.gateway = gateway;
        this.voicePort = voicePort;
        this.logger = logger;
    }

    VoiceGroup group(UUID id) {
        // A null id maps to null, so callers can pass a session's group field directly.
        return id == null ? null : groups.get(id);
    }

    public synchronized void playerJoined(UUID player, String name) {
        PlayerSession session = new PlayerSession(player, name, config.controlRateLimit);
        sessions.add(session);
        // Only clients with a negotiated protocol are told. The new session has none yet, so it
        // gets no message here.
        broadcastState(session);
    }

    public synchronized void playerLeft(UUID player) {
        // remove also revokes credentials and endpoint, so the leaving player's packets stop
        // resolving before anyone is told.
        PlayerSession session = sessions.remove(player);
        if (session == null) {
            return;
        }
        // v18 clients get a disconnected state, newer ones have the state removed.
        for (PlayerSession receiver : sessions.all()) {
            ClientProtocol protocol = receiver.protocol;
            if (protocol == ClientProtocol.V18) {
                gateway.sendPluginMessage(receiver.id, protocol.stateChannel(),
                        ControlMessages.disconnectedState(protocol, session));
            } else if (protocol != null) {
                gateway.sendPluginMessage(receiver.id, Channels.REMOVE_STATE,
                        ControlMessages.removeState(player));
            }
        }
        // The leaving player may have been the last member of their group.
        removeEmptyGroups();
    }

    public boolean hasCompatibleClient(UUID player) {
        PlayerSession session = sessions.get(player);
        return session != null && session.protocol != null;
    }

    /** Handles a {@code voicechat:*} message sent by a client. */
    public synchronized void onClientMessage(UUID player, String channel, byte[] payload) {
        PlayerSession session = sessions.get(player);
        if (session == null) {
            return;
        }
        // Every message counts toward the limit, valid or not. Going over disconnects the player
        // and drops the message.
        if (session.controlLimit != null && !session.controlLimit.tryAcquire()) {
            logger.warn("Player {} exceeded the voice chat message rate limit", session.name);
            gateway.disconnect(player, RATE_LIMIT_MESSAGE);
            return;
        }
        try {
            PacketReader reader = new PacketReader(payload);
            // request_secret is accepted from any client. Every other channel is ignored until a
            // protocol has been negotiated.
            if (channel.equals(Channels.REQUEST_SECRET)) {
                onRequestSecret(session, reader.readInt());
            } else if (session.protocol != null) {
                dispatch(session, channel, reader);
            }
        } catch (RuntimeException e) {
            // A malformed message is dropped without affecting later ones.
            logger.debug("Dropped malformed voice chat message on {} from {}", channel, session.name, e);
        }
    }

    private void dispatch(PlayerSession session, String channel, PacketReader reader) {
        switch (channel) {
            case Channels.CLIENT_STATE -> {
                // Muted is read before disabled. update_state carries only disabled and sets muted
                // to false.
                boolean muted = reader.readBoolean();
                updateClientState(session, muted, reader.readBoolean());
            }
            case Channels.LEGACY_CLIENT_STATE -> updateClientState(session, false, reader.readBoolean());
            case Channels.JOIN_GROUP -> joinGroup(session, reader);
            case Channels.CREATE_GROUP -> createGroup(session, reader);
            // Leaving sets the group to null, and the vacated group is deleted if it is now empty.
            case Channels.LEAVE_GROUP -> moveToGroup(session, null);
            default -> { }
        }
    }

    private void onRequestSecret(PlayerSession session, int clientVersion) {
        // Null means the announced version is unsupported under the legacy setting. The session
        // then loses any earlier protocol and gets a notice naming the minimum version.
        ClientProtocol protocol = ClientProtocol.fromVersion(clientVersion, config.legacyClients);
        if (protocol == null) {
            logger.warn("Player {} has an incompatible voice chat version ({})",
                    session.name, clientVersion);
            session.protocol = null;
            gateway.sendIncompatibleVersionNotice(session.id,
                    config.legacyClients ? "2.5.x or newer" : "2.7.x or newer");
            return;
        }
        session.protocol = protocol;
        if (session.voiceOnline) {
            // A new handshake starts: show the player as offline until voice reconnects.
            session.voiceOnline = false;
            broadcastState(session);
        }
        startHandshake(session);
    }

    private void startHandshake(PlayerSession session) {
        ClientProtocol protocol = session.protocol;
        // Issuing first revokes the previous connection id and endpoint, so the player gets no
        // audio until the new UDP handshake completes.
        Credentials credentials = sessions.issue(session);

        // Bootstrap the client's player list — online players plus its own entry.
        gateway.sendPluginMessage(session.id, protocol.statesChannel(),
                ControlMessages.states(protocol, new ArrayList<>(sessions.all())));
        for (VoiceGroup group : groups.values()) {
            gateway.sendPluginMessage(session.id, Channels.ADD_GROUP, ControlMessages.addGroup(group));
        }
        gateway.sendPluginMessage(session.id, Channels.SECRET,
                ControlMessages.secret(protocol, credentials, session.id, voicePort.getAsInt(), config));
        // Re-announces a group the player already belongs to, for example after a timeout
        // reconnect.
        if (session.group != null) {
            gateway.sendPluginMessage(session.id, Channels.JOINED_GROUP,
                    ControlMessages.joinedGroup(session.group, false));
        }
    }

    /**
     * Marks the session as having completed its UDP handshake, applying
     * permission-forced states and announcing it to everyone.
     */
    synchronized void onVoiceConnected(PlayerSession session) {
        session.voiceOnline = true;
        // Forced state is applied before broadcasting, so the first online announcement already
        // carries the permission flags.
        applyForcedState(session);
        broadcastState(session);
        logger.info("Player {} connected to voice chat", session.name);
    }

    synchronized void onVoiceTimedOut(PlayerSession session) {
        logger.info("Voice connection of {} timed out, reconnecting", session.name);
        session.voiceOnline = false;
        broadcastState(session);
        // A null protocol means the last request_secret reported an incompatible version.
        if (session.protocol != null) {
            startHandshake(session);
        } else {
            // It told us it was incompatible: grant it nothing in the meantime.
            sessions.revoke(session);
        }
    }

    /** Disconnects a player who exceeded the voice packet rate limit. */
    void onVoiceRateLimited(PlayerSession session) {
        // Not synchronized; it only logs and asks the gateway to disconnect, touching no session
        // state.
        logger.warn("Player {} exceeded the voice packet rate limit", session.name);
        gateway.disconnect(session.id, RATE_LIMIT_MESSAGE);
    }

    /** Re-checks the voice chat permissions of every session with a voice endpoint. */
    synchronized void refreshPermissions() {
        for (PlayerSession session : sessions.all()) {
            // Sessions without an endpoint are skipped and get their forced state in
            // onVoiceConnected. A broadcast happens only when a flag changed.
            if (session.endpoint != null && applyForcedState(session)) {
                broadcastState(session);
            }
        }
    }

    /** Explains the forced state on the action bar, with throttled repeats. */
    void noticeForcedState(PlayerSession session, boolean speaking) {
        // A notice after one at time t is suppressed at t+10s. At t+31s it is sent again and the
        // stamp resets.
        boolean applies = speaking ? session.forceMuted : session.forceDisabled;
        long now = System.nanoTime();
        if (!applies || now - session.lastForcedStateNotice < FORCED_STATE_NOTICE_COOLDOWN_NANOS) {
            return;
        }
        session.lastForcedStateNotice = now;
        gateway.sendActionBarTranslation(session.id,
                speaking ? "message.voicechat.no_speak_permission" : "message.voicechat.no_listen_permission");
    }

    /** @return whether the permission state actually changed */
    private boolean applyForcedState(PlayerSession session) {
        // Both permissions are rechecked on every call; a missing permission means the state is
        // forced.
        boolean forceMuted = !gateway.isAllowed(session.id, SPEAK_PERMISSION);
        boolean forceDisabled = !gateway.isAllowed(session.id, LISTEN_PERMISSION);
        if (session.forceMuted == forceMuted && session.forceDisabled == forceDisabled) {
            return false;
        }
        session.forceMuted = forceMuted;
        session.forceDisabled = forceDisabled;
        return true;
    }

    private void updateClientState(PlayerSession session, boolean muted, boolean disabled) {
        // Unchanged states are not rebroadcast, so repeated identical client messages cause no
        // traffic to others.
        if (session.muted == muted && session.disabled == disabled) {
            return;
        }
        session.muted = muted;
        session.disabled = disabled;
        broadcastState(session);
    }

    private boolean mayUseGroups(PlayerSession session) {
        // With groups disabled in config, the request is ignored silently. Lacking permission is
        // reported on the action bar.
        if (!config.groupsEnabled) {
            return false;
        }
        if (!gateway.isAllowed(session.id, GROUPS_PERMISSION)) {
            gateway.sendActionBarTranslation(session.id, "message.voicechat.no_group_permission");
            return false;
        }
        return true;
    }

    private void joinGroup(PlayerSession session, PacketReader reader) {
        final UUID groupId = reader.readUuid();
        // The whole payload is read before the permission check, so a malformed message still
        // throws and is dropped the same way.
        final String password = reader.readBoolean() ? reader.readString(MAX_GROUP_PASSWORD) : null;
        if (!mayUseGroups(session)) {
            return;
        }
        VoiceGroup group = groups.get(groupId);
        // An unknown group, or the one the player is already in, gets no reply.
        if (group == null || groupId.equals(session.group)) {
            return;
        }
        // A wrong password replies "no group, wrong password" and leaves the player's current
        // group unchanged.
        if (!group.acceptsPassword(password)) {
            gateway.sendPluginMessage(session.id, Channels.JOINED_GROUP,
                    ControlMessages.joinedGroup(null, true));
            return;
        }
        moveToGroup(session, groupId);
    }

    private void createGroup(PlayerSession session, PacketReader reader) {
        final String name = reader.readString(MAX_GROUP_NAME);
        final String password = reader.readBoolean() ? reader.readString(MAX_GROUP_PASSWORD) : null;
        final short type = VoiceGroup.normalizeType(reader.readShort());
        if (!mayUseGroups(session)) {
            return;
        }
        // An invalid name or password is logged and dropped without any reply to the client.
        if (!GROUP_NAME.matcher(name).matches()
                || (password != null && !GROUP_PASSWORD.matcher(password).matches())) {
            logger.warn("Player {} tried to create a group with an invalid name or password", session.name);
            return;
        }
        // The group is stored and announced to everyone before the creator moves in, so clients
        // know it by the time the creator's state names it.
        VoiceGroup group = new VoiceGroup(UUID.randomUUID(), name, password, type);
        groups.put(group.id(), group);
        broadcast(Channels.ADD_GROUP, ControlMessages.addGroup(group));
        moveToGroup(session, group.id());
    }

    private void moveToGroup(PlayerSession session, UUID groupId) {
        // The group is set before removeEmptyGroups runs, so a just-created group survives. The
        // previous group is deleted if nobody is left in it.
        session.group = groupId;
        broadcastState(session);
        gateway.sendPluginMessage(session.id, Channels.JOINED_GROUP, ControlMessages.joinedGroup(groupId, false));
        removeEmptyGroups();
    }

    private void removeEmptyGroups() {
        // Collects every group still referenced by a session. All other groups are deleted and
        // their removal broadcast.
        Set<UUID> used = new HashSet<>();
        for (PlayerSession session : sessions.all()) {
            if (session.group != null) {
                used.add(session.group);
            }
        }
        // The loop works on a copy of the keys, so removing entries from groups does not disturb
        // it.
        List<UUID> empty = new ArrayList<>(groups.keySet());
        empty.removeAll(used);
        for (UUID group : empty) {
            groups.remove(group);
            broadcast(Channels.REMOVE_GROUP, ControlMessages.removeGroup(group));
        }
    }

    private void broadcast(String channel, byte[] payload) {
        for (PlayerSession receiver : sessions.all()) {
            // Same negotiated-protocol filter as broadcastState, but one payload serves everyone
            // because group messages do not vary by protocol.
            if (receiver.protocol != null) {
                gateway.sendPluginMessage(receiver.id, channel, payload);
            }
        }
    }

    private void broadcastState(PlayerSession session) {
        for (PlayerSession receiver : sessions.all()) {
            ClientProtocol protocol = receiver.protocol;
            // Encoded per receiver, since both the state channel and the layout depend on that
            // receiver's protocol.
            if (protocol != null) {
                gateway.sendPluginMessage(receiver.id, protocol.stateChannel(),
                        ControlMessages.state(protocol, session));
            }
        }
    }
}

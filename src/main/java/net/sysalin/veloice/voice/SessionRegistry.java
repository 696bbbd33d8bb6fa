/*
 * Keeps two concurrent maps: sessions by player UUID, and the same sessions by their current
 * connection id. issue and revoke keep the second map in step with each session's credentials, so
 * a fresh issue leaves only the newest id pointing at the session. remove revokes before dropping
 * the player. findByWireId turns the UUID carried by incoming packets into a session.
 */
package net.sysalin.veloice.voice;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe storage of player sessions, doubling as the routing table for
 * incoming packets.
 *
 * <p>Credentials are issued against a freshly-generated <em>connection id</em>,
 * not against the player's identity.
 */
public final class SessionRegistry {

    private final Map<UUID, PlayerSession> sessions = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerSession> connections = new ConcurrentHashMap<>();

    public PlayerSession get(UUID player) {
        return sessions.get(player);
    }

    Collection<PlayerSession> all() {
        // This is a live view, so iterating it tolerates concurrent adds and removes. Callers that
        // need a stable size copy it first.
        return sessions.values();
    }

    void add(PlayerSession session) {
        sessions.put(session.id, session);
    }

    PlayerSession remove(UUID player) {
        PlayerSession session = sessions.remove(player);
        if (session != null) {
            revoke(session);
        }
        return session;
    }

    /**
     * Resolves a connection id back to its session. Replies from legacy clients
     * carry the player's identity instead, accepted for legacy sessions only.
     */
    PlayerSession findByWireId(UUID wireId) {
        PlayerSession session = connections.get(wireId);
        if (session != null) {
            return session;
        }
        session = sessions.get(wireId);
        // Falling back to the player UUID works only after the session has negotiated a legacy
        // protocol. A session with no protocol, or a newer one, yields null.
        return session != null && session.protocol != null && session.protocol.isLegacy() ? session : null;
    }

    /** Issues fresh credentials, invalidating any previous connection the player had. */
    Credentials issue(PlayerSession session) {
        // Revoking first removes the old connection id and clears the endpoint, so packets
        // carrying the previous id no longer resolve.
        revoke(session);
        Credentials credentials = Credentials.generate();
        connections.put(credentials.connectionId(), session);
        session.credentials = credentials;
        return credentials;
    }

    /** Drops the current credentials and forgets the voice endpoint. */
    void revoke(PlayerSession session) {
        Credentials credentials = session.credentials;
        if (credentials != null) {
            connections.remove(credentials.connectionId());
            session.credentials = null;
        }
        // The endpoint is cleared even without credentials, which makes canHear false until a new
        // UDP handshake sets it.
        session.endpoint = null;
    }
}

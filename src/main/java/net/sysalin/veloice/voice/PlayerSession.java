/*
 * Holds one player's voice state: client settings, permission-forced flags, group, handshake
 * credentials and UDP endpoint. It also tracks where the player is across backends, dimensions and
 * a spectator camera. VoiceControl writes the control fields under its lock while AudioRouter
 * reads them from voice threads, which is why the fields are volatile. Every change of world
 * clears the position, so routing ignores the player until moveTo supplies a fresh one.
 */
package net.sysalin.veloice.voice;

import java.net.SocketAddress;
import java.util.UUID;

import net.sysalin.veloice.protocol.ClientProtocol;

/**
 * Per-player voice session state, keyed by the player's identity UUID.
 */
public final class PlayerSession {

    /** Inbound voice packets allowed per second. */
    private static final int VOICE_PACKETS_PER_SECOND = 100;

    /** Sentinel for "no known entity". */
    private static final int NO_ENTITY = -1;

    final UUID id;
    final String name;
    final RateLimit voiceLimit = new RateLimit(VOICE_PACKETS_PER_SECOND);
    final RateLimit controlLimit;

    volatile ClientProtocol protocol;
    volatile boolean muted;
    volatile boolean disabled;
    volatile boolean forceMuted;
    volatile boolean forceDisabled;
    volatile boolean voiceOnline;
    volatile UUID group;
    volatile Credentials credentials;
    volatile SocketAddress endpoint;
    volatile long lastKeepAlive;
    /**
     * System.nanoTime stamp of the last forced-state action-bar notice.
     * VoiceControl.noticeForcedState compares it against its cooldown. It starts one cooldown
     * back, since nanoTime has an arbitrary origin, so the first notice is never held back.
     */
    volatile long lastForcedStateNotice = System.nanoTime() - VoiceControl.FORCED_STATE_NOTICE_COOLDOWN_NANOS;

    // The backend and dimension the player is in, and their position there;
    // the world is unknown while switching backends.
    private volatile String backend;
    private volatile String dimension;
    private volatile Position position;

    // Spectator state, used to route a spectating player's voice.
    private volatile boolean spectator;
    private volatile int entityId = NO_ENTITY;
    private volatile int cameraEntityId = NO_ENTITY;

    PlayerSession(UUID id, String name, int controlMessagesPerSecond) {
        this.id = id;
        this.name = name;
        // A control rate of zero or less leaves controlLimit null, which VoiceControl treats as
        // unlimited. Voice packets are always capped at 100 per second.
        this.controlLimit = controlMessagesPerSecond > 0 ? new RateLimit(controlMessagesPerSecond) : null;
    }

    /** Forgets the world while the player is on the way from a backend to another. */
    public void enterBackend(String backend) {
        // Clearing dimension and position makes sharesWorldWith and proximity checks exclude the
        // player until joinWorld and moveTo run on the new backend.
        this.backend = backend;
        this.dimension = null;
        this.position = null;
    }

    /** Registers the player in a backend world, forgetting their position and camera target. */
    public void joinWorld(String dimension, int entityId, boolean spectator) {
        this.dimension = dimension;
        this.position = null;
        this.entityId = entityId;
        // The camera is reset so that a target from before the join cannot match an entity id in
        // the new world.
        this.cameraEntityId = NO_ENTITY;
        this.spectator = spectator;
    }

    /** Updates the player's dimension and spectator state across a respawn. */
    public void respawn(String dimension, boolean spectator) {
        // The position is dropped only when the dimension actually changes; a null dimension keeps
        // the current one. The camera target is reset on every respawn.
        if (dimension != null && !dimension.equals(this.dimension)) {
            this.dimension = dimension;
            this.position = null;
        }
        this.cameraEntityId = NO_ENTITY;
        this.spectator = spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    public void setCameraEntity(int entityId) {
        this.cameraEntityId = entityId;
    }

    public void moveTo(double x, double y, double z) {
        this.position = new Position(x, y, z);
    }

    Position position() {
        return position;
    }

    boolean isSpectator() {
        return spectator;
    }

    /** Whether this player's camera is on {@code other}'s entity on the same backend. */
    boolean isSpectating(PlayerSession other) {
        // Entity ids are only compared within the same non-null backend, and a player never counts
        // as spectating itself.
        return this != other
                && cameraEntityId != NO_ENTITY
                && cameraEntityId == other.entityId
                && backend != null
                && backend.equals(other.backend);
    }

    /** Whether both players are known to be on the same backend and dimension. */
    boolean sharesWorldWith(PlayerSession other) {
        // Own fields are read into locals once, so a concurrent enterBackend cannot null them
        // between the null checks and the equals calls.
        String myBackend = backend;
        String myDimension = dimension;
        return myBackend != null && myDimension != null
                && myBackend.equals(other.backend)
                && myDimension.equals(other.dimension);
    }

    boolean canHear() {
        // Hearing needs an endpoint, a completed voice handshake, and voice not disabled by the
        // client or by permission. Muting does not affect hearing.
        return endpoint != null && voiceOnline && !disabled && !forceDisabled;
    }

    boolean hasDisabledVoice() {
        return disabled || forceDisabled;
    }
}

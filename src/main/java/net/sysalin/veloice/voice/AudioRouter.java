/*
 * Decides which listeners receive each microphone frame from a speaker, builds the frame once for
 * each delivery path, and hands it to the voice server. route first sends to members of the
 * speaker's group. It then sends to nearby players in the same world, unless the speaker's group
 * exists and is not open. A spectator's voice may instead go only to the player they watch, or be
 * placed at their own eye level. Session fields and group state are read here without taking
 * VoiceControl's lock.
 */
package net.sysalin.veloice.voice;

import java.util.UUID;

import net.sysalin.veloice.config.VeloiceConfig;
import net.sysalin.veloice.protocol.VoiceFrames;

/**
 * Chooses who receives a voice frame and in which shape, based on the
 * configured range, spectator rules and isolated groups.
 */
final class AudioRouter {

    /** Height of a player's eyes above their position. */
    private static final double EYE_HEIGHT = 1.62;

    private final VeloiceConfig config;
    private final SessionRegistry sessions;
    private final VoiceControl control;
    private final VoiceServer server;

    AudioRouter(VeloiceConfig config, SessionRegistry sessions, VoiceControl control, VoiceServer server) {
        this.config = config;
        this.sessions = sessions;
        this.control = control;
        this.server = server;
    }

    void route(PlayerSession speaker, VoiceFrames.Microphone mic) {
        // Frames from force-muted or force-disabled speakers are dropped before any group or
        // proximity delivery.
        if (speaker.forceMuted || speaker.forceDisabled) {
            return;
        }
        UUID speakerGroup = speaker.group;
        // A grouped speaker always reaches the group's members. If control.group returns null
        // because the group is gone, the speaker still falls through to proximity delivery.
        if (speakerGroup != null) {
            sendToGroup(speaker, speakerGroup, mic);
            VoiceGroup group = control.group(speakerGroup);
            if (group != null && !group.isOpen()) {
                return;
            }
        }
        sendToNearby(speaker, speakerGroup, mic);
    }

    private void sendToGroup(PlayerSession speaker, UUID groupId, VoiceFrames.Microphone mic) {
        // The frame is built once and shared by all receivers. The speaker never hears itself, and
        // listeners that cannot hear (no endpoint, voice offline, or disabled) are skipped.
        byte[] frame = VoiceFrames.groupSound(speaker.id, mic);
        for (PlayerSession listener : sessions.all()) {
            if (listener != speaker && groupId.equals(listener.group) && listener.canHear()) {
                server.send(listener, frame);
            }
        }
    }

    private void sendToNearby(PlayerSession speaker, UUID speakerGroup, VoiceFrames.Microphone mic) {
        Position origin = speaker.position();
        if (origin == null) {
            return;
        }
        // The whisper flag picks the configured whisper distance over the normal one. The same
        // value is encoded in the frame and turned into the broadcast range below.
        float distance = (float) (mic.whisper() ? config.whisperDistance : config.voiceDistance);

        byte[] frame = null;
        // With possession on, a spectator watching someone talks only to that player, and
        // proximity delivery is skipped. Otherwise, with interaction on, the sound is pinned at
        // the spectator's eye point; for example, a position y of 64.0 becomes 65.62.
        if (speaker.isSpectator()) {
            if (config.spectatorPossession && sendToSpectated(speaker, mic)) {
                return;
            }
            if (config.spectatorInteraction) {
                frame = VoiceFrames.locationSound(speaker.id, origin.x(), origin.y() + EYE_HEIGHT,
                        origin.z(), mic, distance);
            }
        }
        // Non-spectators, and spectators for whom neither option applied, get a frame attached to
        // the speaker's player.
        if (frame == null) {
            frame = VoiceFrames.playerSound(speaker.id, mic, distance);
        }

        double range = config.effectiveBroadcastRange(distance);
        for (PlayerSession listener : sessions.all()) {
            if (listener != speaker && isAudibleAt(speaker, speakerGroup, listener, origin, range)) {
                server.send(listener, frame);
            }
        }
    }

    /** Streams a spectator's voice straight to the player they spectate. */
    private boolean sendToSpectated(PlayerSession speaker, VoiceFrames.Microphone mic) {
        for (PlayerSession target : sessions.all()) {
            // Only the first matching target counts. true is returned even when that target cannot
            // hear, so the caller still skips proximity delivery.
            if (speaker.isSpectating(target)) {
                if (target.canHear()) {
                    server.send(target, VoiceFrames.groupSound(speaker.id, mic));
                }
                return true;
            }
        }
        return false;
    }

    private boolean isAudibleAt(PlayerSession speaker, UUID speakerGroup, PlayerSession listener,
                                Position origin, double range) {
        // Both players must be known to be in the same backend and dimension. An unknown world on
        // either side means no delivery.
        if (!listener.canHear() || !speaker.sharesWorldWith(listener)) {
            return false;
        }
        UUID listenerGroup = listener.group;
        if (listenerGroup != null) {
            // Members of the speaker's group already got the group frame, so this check keeps them
            // from receiving it twice. Members of an isolated group hear no proximity speech at
            // all.
            if (listenerGroup.equals(speakerGroup)) {
                return false;
            }
            VoiceGroup group = control.group(listenerGroup);
            if (group != null && group.isIsolated()) {
                return false;
            }
        }
        Position position = listener.position();
        // A listener with no position yet, for example just after joining a world, hears nothing.
        // Distance is measured from the speaker's position, not from the eye point.
        return position != null && position.isWithin(origin, range);
    }
}

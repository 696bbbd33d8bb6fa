/*
 * Keeps each player's PlayerSession in step with that player's traffic. Outbound join, respawn,
 * game-state and camera packets set the world, entity id, spectator flag and camera. Inbound
 * movement packets set the coordinates. Both handlers test the packet type first, then look up the
 * session by the user's UUID and drop the packet when there is none. Packets are only read, never
 * changed or cancelled.
 */
package net.sysalin.veloice.packetevents;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientVehicleMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCamera;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChangeGameState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerJoinGame;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRespawn;

import java.util.UUID;

import net.sysalin.veloice.voice.PlayerSession;
import net.sysalin.veloice.voice.SessionRegistry;

/**
 * Mirrors the world, game mode, camera entity and position of each player into the shared
 * {@link SessionRegistry}.
 *
 * <p>Both traffic directions matter here. World, game mode and camera changes are server
 * to client packets; movement is a client to server packet.
 */
final class PositionListener extends PacketListenerAbstract {

    /**
     * Game mode change value for spectator mode.
     */
    private static final int SPECTATOR_GAME_MODE_ID = 3;

    private final SessionRegistry sessions;

    PositionListener(SessionRegistry sessions) {
        // MONITOR is PacketEvents' last priority, so the values read here are the ones left after
        // other listeners have run.
        super(PacketListenerPriority.MONITOR);
        this.sessions = sessions;
    }

    private PlayerSession sessionOf(UUID uuid) {
        // A null UUID yields no session instead of reaching the registry.
        return uuid == null ? null : sessions.get(uuid);
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        PacketTypeCommon type = event.getPacketType();
        // Filtering on type before touching the user keeps every other packet down to a few
        // comparisons.
        if (type != PacketType.Play.Server.JOIN_GAME
                && type != PacketType.Play.Server.RESPAWN
                && type != PacketType.Play.Server.CHANGE_GAME_STATE
                && type != PacketType.Play.Server.CAMERA) {
            return;
        }
        PlayerSession session = event.getUser() == null ? null : sessionOf(event.getUser().getUUID());
        if (session == null) {
            return;
        }

        if (type == PacketType.Play.Server.JOIN_GAME) {
            WrapperPlayServerJoinGame join = new WrapperPlayServerJoinGame(event);
            // One packet sets the world, the entity id and the spectator state together.
            session.joinWorld(join.getWorldName(), join.getEntityId(),
                    join.getGameMode() == GameMode.SPECTATOR);
        } else if (type == PacketType.Play.Server.RESPAWN) {
            WrapperPlayServerRespawn respawn = new WrapperPlayServerRespawn(event);
            // An absent world name is passed on as null.
            session.respawn(
                    respawn.getWorldName().orElse(null),
                    respawn.getGameMode() == GameMode.SPECTATOR);
        } else if (type == PacketType.Play.Server.CHANGE_GAME_STATE) {
            WrapperPlayServerChangeGameState state = new WrapperPlayServerChangeGameState(event);
            // Other game-state reasons are ignored. The value arrives as a float: 3.0 becomes 3
            // and sets spectator, while 1.0 becomes 1 and clears it.
            if (state.getReason() == WrapperPlayServerChangeGameState.Reason.CHANGE_GAME_MODE) {
                session.setSpectator((int) state.getValue() == SPECTATOR_GAME_MODE_ID);
            }
        } else {
            // The type filter above leaves CAMERA as the only packet that can reach this branch.
            session.setCameraEntity(new WrapperPlayServerCamera(event).getCameraId());
        }
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        PacketTypeCommon type = event.getPacketType();
        // isFlying covers every player-movement variant, so one wrapper reads all of them.
        boolean flying = WrapperPlayClientPlayerFlying.isFlying(type);
        if (!flying && type != PacketType.Play.Client.VEHICLE_MOVE) {
            return;
        }
        PlayerSession session = event.getUser() == null ? null : sessionOf(event.getUser().getUUID());
        if (session == null) {
            return;
        }
        if (flying) {
            WrapperPlayClientPlayerFlying move = new WrapperPlayClientPlayerFlying(event);
            if (!move.hasPositionChanged()) {
                // Look-only and ground-only packets carry no coordinates; the cached
                // position stands.
                return;
            }
            Location location = move.getLocation();
            session.moveTo(location.getX(), location.getY(), location.getZ());
        } else {
            // While the player is riding, the vehicle's reported position is recorded as the
            // player's.
            Vector3d position = new WrapperPlayClientVehicleMove(event).getPosition();
            session.moveTo(position.getX(), position.getY(), position.getZ());
        }
    }
}

/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Join packet's entity id, game mode and world name; events copy them from their last wrapper,
 * unlike PacketEvents.
 */
public final class WrapperPlayServerJoinGame extends PacketWrapper<WrapperPlayServerJoinGame> {

    private final int entityId;
    private final GameMode gameMode;
    private final String worldName;

    public WrapperPlayServerJoinGame(int entityId, GameMode gameMode, String worldName) {
        super(PacketType.Play.Server.JOIN_GAME);
        this.entityId = entityId;
        this.gameMode = gameMode;
        this.worldName = worldName;
    }

    public WrapperPlayServerJoinGame(PacketSendEvent event) {
        this(PacketWrapper.<WrapperPlayServerJoinGame>carried(event));
    }

    private WrapperPlayServerJoinGame(WrapperPlayServerJoinGame packet) {
        this(packet.entityId, packet.gameMode, packet.worldName);
    }

    public int getEntityId() {
        return entityId;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public String getWorldName() {
        return worldName;
    }
}

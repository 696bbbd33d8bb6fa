/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;

public final class WrapperPlayServerRespawn extends PacketWrapper<WrapperPlayServerRespawn> {

    private final String worldName;
    private final GameMode gameMode;

    /** worldName may be null, as older game versions don't send it. */
    public WrapperPlayServerRespawn(String worldName, GameMode gameMode) {
        super(PacketType.Play.Server.RESPAWN);
        this.worldName = worldName;
        this.gameMode = gameMode;
    }

    public WrapperPlayServerRespawn(PacketSendEvent event) {
        this(PacketWrapper.<WrapperPlayServerRespawn>carried(event));
    }

    private WrapperPlayServerRespawn(WrapperPlayServerRespawn packet) {
        this(packet.worldName, packet.gameMode);
    }

    public Optional<String> getWorldName() {
        return Optional.ofNullable(worldName);
    }

    public GameMode getGameMode() {
        return gameMode;
    }
}

/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The four movement packets: ground only, position, position and rotation, rotation only. */
public final class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {

    private final Location location;

    /** type is one of the four movement types; location is null for those without a position. */
    public WrapperPlayClientPlayerFlying(PacketTypeCommon type, Location location) {
        super(type);
        this.location = location;
    }

    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        this(PacketWrapper.<WrapperPlayClientPlayerFlying>carried(event));
    }

    private WrapperPlayClientPlayerFlying(WrapperPlayClientPlayerFlying packet) {
        this(packet.getPacketType(), packet.location);
    }

    public static boolean isFlying(PacketTypeCommon type) {
        return type == PacketType.Play.Client.PLAYER_FLYING
                || type == PacketType.Play.Client.PLAYER_POSITION
                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION
                || type == PacketType.Play.Client.PLAYER_ROTATION;
    }

    public boolean hasPositionChanged() {
        return getPacketType() == PacketType.Play.Client.PLAYER_POSITION
                || getPacketType() == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
    }

    public Location getLocation() {
        return location;
    }
}

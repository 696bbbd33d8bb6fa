/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A packet of a user's connection, carried as the wrapper that holds its values. */
public abstract class ProtocolPacketEvent {

    private final User user;
    private final PacketWrapper<?> packet;

    protected ProtocolPacketEvent(User user, PacketWrapper<?> packet) {
        this.user = user;
        this.packet = packet;
    }

    public User getUser() {
        return user;
    }

    public PacketTypeCommon getPacketType() {
        return packet.getPacketType();
    }

    /** The packet's values, which a wrapper built from this event reads back. */
    public PacketWrapper<?> getLastUsedWrapper() {
        return packet;
    }
}

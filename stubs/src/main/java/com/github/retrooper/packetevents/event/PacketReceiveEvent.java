/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A packet the user sent. */
public final class PacketReceiveEvent extends ProtocolPacketEvent {

    public PacketReceiveEvent(User user, PacketWrapper<?> packet) {
        super(user, packet);
    }
}

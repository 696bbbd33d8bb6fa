/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A packet on its way from the server to the user. */
public final class PacketSendEvent extends ProtocolPacketEvent {

    public PacketSendEvent(User user, PacketWrapper<?> packet) {
        super(user, packet);
    }
}

/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

/** A packet's type and values: built from values to be sent, or read back from an event. */
public abstract class PacketWrapper<T extends PacketWrapper<T>> {

    private final PacketTypeCommon packetType;

    protected PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    /** The wrapper of the same kind that the event carries. */
    @SuppressWarnings("unchecked")
    protected static <W extends PacketWrapper<W>> W carried(ProtocolPacketEvent event) {
        return (W) event.getLastUsedWrapper();
    }
}

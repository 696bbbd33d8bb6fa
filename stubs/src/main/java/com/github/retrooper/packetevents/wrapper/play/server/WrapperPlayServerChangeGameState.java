/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Game-state change reason and value; events copy both from their last wrapper, where PacketEvents
 * reads packet bytes.
 */
public final class WrapperPlayServerChangeGameState extends PacketWrapper<WrapperPlayServerChangeGameState> {

    private final Reason reason;
    private final float value;

    public WrapperPlayServerChangeGameState(Reason reason, float value) {
        super(PacketType.Play.Server.CHANGE_GAME_STATE);
        this.reason = reason;
        this.value = value;
    }

    public WrapperPlayServerChangeGameState(PacketSendEvent event) {
        this(PacketWrapper.<WrapperPlayServerChangeGameState>carried(event));
    }

    private WrapperPlayServerChangeGameState(WrapperPlayServerChangeGameState packet) {
        this(packet.reason, packet.value);
    }

    public Reason getReason() {
        return reason;
    }

    public float getValue() {
        return value;
    }

    public enum Reason {
        BEGIN_RAINING, CHANGE_GAME_MODE
    }
}

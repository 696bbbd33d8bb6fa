/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Vehicle-move position, copied from an event's last wrapper, not read from bytes like
 * PacketEvents.
 */
public final class WrapperPlayClientVehicleMove extends PacketWrapper<WrapperPlayClientVehicleMove> {

    private final Vector3d position;

    public WrapperPlayClientVehicleMove(Vector3d position) {
        super(PacketType.Play.Client.VEHICLE_MOVE);
        this.position = position;
    }

    public WrapperPlayClientVehicleMove(PacketReceiveEvent event) {
        this(PacketWrapper.<WrapperPlayClientVehicleMove>carried(event).position);
    }

    public Vector3d getPosition() {
        return position;
    }
}

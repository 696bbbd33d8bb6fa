/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Camera entity id; events copy it from their last wrapper, PacketEvents reads bytes.
 */
public final class WrapperPlayServerCamera extends PacketWrapper<WrapperPlayServerCamera> {

    private final int cameraId;

    public WrapperPlayServerCamera(int cameraId) {
        super(PacketType.Play.Server.CAMERA);
        this.cameraId = cameraId;
    }

    public WrapperPlayServerCamera(PacketSendEvent event) {
        this(PacketWrapper.<WrapperPlayServerCamera>carried(event).cameraId);
    }

    public int getCameraId() {
        return cameraId;
    }
}

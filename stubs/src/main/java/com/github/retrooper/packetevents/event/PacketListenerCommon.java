/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.event;

/** Takes the packet events of both directions; the stand-in calls listeners in registration order. */
public abstract class PacketListenerCommon {

    public void onPacketSend(PacketSendEvent event) {
    }

    public void onPacketReceive(PacketReceiveEvent event) {
    }
}

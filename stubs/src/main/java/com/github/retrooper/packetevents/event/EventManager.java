/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the packet listeners and calls each with every packet event. */
public final class EventManager {

    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerCommon registerListener(PacketListenerCommon listener) {
        listeners.add(listener);
        return listener;
    }

    public void unregisterListener(PacketListenerCommon listener) {
        listeners.remove(listener);
    }

    public void unregisterAllListeners() {
        listeners.clear();
    }

    public void callEvent(ProtocolPacketEvent event) {
        for (PacketListenerCommon listener : listeners) {
            if (event instanceof PacketSendEvent send) {
                listener.onPacketSend(send);
            } else if (event instanceof PacketReceiveEvent receive) {
                listener.onPacketReceive(receive);
            }
        }
    }
}

/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents;

/** Holds the PacketEvents instance in use. */
public final class PacketEvents {

    private static volatile PacketEventsAPI<?> api;

    private PacketEvents() {
    }

    public static void setAPI(PacketEventsAPI<?> instance) {
        api = instance;
    }

    public static PacketEventsAPI<?> getAPI() {
        return api;
    }
}

package net.sysalin.veloice.packetevents;

/**
 * Handle to the listener feeding the session registry.
 */
public interface PacketFeed {

    /**
     * Unregisters the listener and, when this addon started PacketEvents itself, shuts
     * the instance down.
     */
    void stop();
}

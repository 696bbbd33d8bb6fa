/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.settings.PacketEventsSettings;
import com.github.retrooper.packetevents.util.PEVersion;

/** One PacketEvents instance: loaded, then initialised, until it is terminated. */
public class PacketEventsAPI<T> {

    private final PacketEventsSettings settings = new PacketEventsSettings();
    private final EventManager eventManager = new EventManager();
    private volatile boolean loaded;
    private volatile boolean initialized;
    private volatile boolean terminated;

    public PacketEventsSettings getSettings() {
        return settings;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public PEVersion getVersion() {
        return new PEVersion(2, 15, 0);
    }

    public void load() {
        loaded = true;
    }

    /** Starts the instance; it must have been loaded. */
    public void init() {
        if (!loaded) {
            throw new IllegalStateException("PacketEvents was not loaded");
        }
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Stops the instance, which then forgets its listeners. */
    public void terminate() {
        initialized = false;
        terminated = true;
        eventManager.unregisterAllListeners();
    }

    public boolean isTerminated() {
        return terminated;
    }
}

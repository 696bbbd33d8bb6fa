/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.settings;

/** The stand-in neither checks for updates nor re-encodes packets, so these settings change nothing. */
public final class PacketEventsSettings {

    public PacketEventsSettings checkForUpdates(boolean checkForUpdates) {
        return this;
    }

    public PacketEventsSettings reEncodeByDefault(boolean reEncodeByDefault) {
        return this;
    }
}

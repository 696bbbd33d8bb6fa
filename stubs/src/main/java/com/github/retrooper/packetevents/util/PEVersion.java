/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.util;

public record PEVersion(int major, int minor, int patch) {

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}

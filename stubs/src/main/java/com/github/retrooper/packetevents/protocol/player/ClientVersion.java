/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.protocol.player;

/** The game versions this PacketEvents knows, oldest first. */
public enum ClientVersion {
    V_1_21_4(769, "1.21.4");

    private final int protocolVersion;
    private final String releaseName;

    ClientVersion(int protocolVersion, String releaseName) {
        this.protocolVersion = protocolVersion;
        this.releaseName = releaseName;
    }

    public static ClientVersion getLatest() {
        ClientVersion[] versions = values();
        return versions[versions.length - 1];
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getReleaseName() {
        return releaseName;
    }
}

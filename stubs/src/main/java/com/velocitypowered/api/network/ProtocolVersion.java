/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.network;

public enum ProtocolVersion {
    MINECRAFT_1_21_4(769, "1.21.4");

    public static final ProtocolVersion MAXIMUM_VERSION = MINECRAFT_1_21_4;

    private final int protocol;
    private final String name;

    ProtocolVersion(int protocol, String name) {
        this.protocol = protocol;
        this.name = name;
    }

    public int getProtocol() {
        return protocol;
    }

    public String getMostRecentSupportedVersion() {
        return name;
    }
}

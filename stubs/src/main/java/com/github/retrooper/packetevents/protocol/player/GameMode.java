/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.protocol.player;

public enum GameMode {
    SURVIVAL, SPECTATOR
}

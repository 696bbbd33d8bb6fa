/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {

    private PacketType() {
    }

    public static final class Play {

        private Play() {
        }

        /** Sent by the server to the client. */
        public enum Server implements PacketTypeCommon {
            JOIN_GAME, RESPAWN, CHANGE_GAME_STATE, CAMERA
        }

        /** Sent by the client to the server. */
        public enum Client implements PacketTypeCommon {
            PLAYER_FLYING, PLAYER_POSITION, PLAYER_POSITION_AND_ROTATION, PLAYER_ROTATION, VEHICLE_MOVE
        }
    }
}

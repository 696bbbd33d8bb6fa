package net.sysalin.veloice.voice;

import java.util.UUID;

/** How the voice chat control layer talks back to the host server. */
public interface PlayerGateway {

    /** Sends a raw plugin message to a player. */
    void sendPluginMessage(UUID player, String channel, byte[] data);

    /** Whether the player has the given permission on the host server. */
    boolean isAllowed(UUID player, String permission);

    /** Sends an action-bar message to a player, translated with the given key. */
    void sendActionBarTranslation(UUID player, String key);

    /** Tells a player their voice chat client is incompatible, naming the required version. */
    void sendIncompatibleVersionNotice(UUID player, String requiredVersion);

    /** Disconnects a player, e.g. when they flood the control channel. */
    void disconnect(UUID player, String reason);
}

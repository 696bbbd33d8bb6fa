/*
 * Stand-in for a player connected to the Velocity proxy, which isn't rebuilt here. It holds the
 * player's id, name, permissions and protocol state, and keeps what it is sent: plugin messages by
 * channel, action bars, chat messages and a disconnect, after which it is no longer active.
 */
package standin;

import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.network.ProtocolState;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

/** A player as the stand-in proxy holds it. */
public final class StandInPlayer implements Player {

    private final StandInProxy proxy;
    private final UUID id;
    private final String name;
    private final Map<String, Tristate> permissions = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> pluginMessages = new ConcurrentHashMap<>();
    private final List<Component> actionBars = new CopyOnWriteArrayList<>();
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    private volatile ProtocolState protocolState = ProtocolState.CONFIGURATION;
    private volatile Component disconnectReason;
    private volatile boolean active = true;
    /** The backend the player is on, null until the first connection. */
    volatile RegisteredServer server;

    StandInPlayer(StandInProxy proxy, UUID id, String name) {
        this.proxy = proxy;
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public ProtocolState getProtocolState() {
        return protocolState;
    }

    void enterPlay() {
        this.protocolState = ProtocolState.PLAY;
    }

    @Override
    public Tristate getPermissionValue(String permission) {
        return permissions.getOrDefault(permission, Tristate.UNDEFINED);
    }

    public void setPermission(String permission, Tristate value) {
        permissions.put(permission, value);
    }

    @Override
    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        pluginMessages.computeIfAbsent(identifier.getId(), channel -> new CopyOnWriteArrayList<>()).add(data.clone());
        return true;
    }

    /** The plugin messages this player got on the channel, oldest first. */
    public List<byte[]> pluginMessages(String channel) {
        return pluginMessages.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>());
    }

    @Override
    public void sendActionBar(Component message) {
        actionBars.add(message);
    }

    public List<Component> actionBars() {
        return actionBars;
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
    }

    public List<Component> messages() {
        return messages;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /** Marks the connection ended; false when it had ended before. */
    synchronized boolean leave() {
        boolean wasActive = active;
        active = false;
        return wasActive;
    }

    @Override
    public void disconnect(Component reason) {
        if (active) {
            this.disconnectReason = reason;
            proxy.disconnect(this, DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN);
        }
    }

    /** Why the proxy was told to disconnect this player, or null. */
    public Component disconnectReason() {
        return disconnectReason;
    }
}

/*
 * Routes Velocity player events into the voice chat core. A post-login hands the player's UUID and
 * name to VoiceControl. Each backend connection tells the player's registered session which server
 * it is on, and disconnects end the player through VoiceControl. Plugin messages on the voice chat
 * channels are consumed at the proxy, and only those sent by clients reach VoiceControl. When
 * voice chat is forced, the first server connection also schedules a delayed check that kicks
 * players without a compatible client.
 */
package net.sysalin.veloice;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.sysalin.veloice.config.VeloiceConfig;
import net.sysalin.veloice.protocol.Channels;
import net.sysalin.veloice.voice.PlayerSession;
import net.sysalin.veloice.voice.SessionRegistry;
import net.sysalin.veloice.voice.VoiceControl;
import net.kyori.adventure.text.Component;

/**
 * The Velocity event subscribers: session lifecycle, plugin messages and
 * the voice chat client check.
 */
public final class ProxyListener {

    private final Veloice plugin;
    private final ProxyServer proxy;
    private final VeloiceConfig config;
    private final SessionRegistry sessions;
    private final VoiceControl control;

    ProxyListener(Veloice plugin, ProxyServer proxy, VeloiceConfig config, SessionRegistry sessions, VoiceControl control) {
        this.plugin = plugin;
        this.proxy = proxy;
        this.config = config;
        this.sessions = sessions;
        this.control = control;
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        this.control.playerJoined(event.getPlayer().getUniqueId(), event.getPlayer().getUsername());
    }

    /** Fires for the first server on join and for every switch after it. */
    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        // The session is looked up by UUID; when none is registered for the player, the backend
        // change is ignored.
        PlayerSession session = this.sessions.get(event.getPlayer().getUniqueId());
        if (session != null) {
            session.enterBackend(event.getServer().getServerInfo().getName());
        }
    }

    /**
     * Kicks the player if no compatible voice chat client is known in time. Runs
     * on the join only.
     */
    @Subscribe
    public void onServerPostConnect(ServerPostConnectEvent event) {
        // A null previous server marks the first connection after login, so server switches never
        // schedule another check.
        if (this.config.forceVoiceChat && event.getPreviousServer() == null) {
            scheduleVoiceCheck(event.getPlayer());
        }
    }

    /**
     * Runs once on the proxy scheduler, login_timeout milliseconds later; with 5000 the client has
     * five seconds to be reported compatible.
     */
    private void scheduleVoiceCheck(Player player) {
        UUID id = player.getUniqueId();
        this.proxy.getScheduler()
                .buildTask(this.plugin, () -> {
                    // Players who already left are skipped, so no disconnect is sent to an
                    // inactive connection.
                    if (player.isActive() && !this.control.hasCompatibleClient(id)) {
                        player.disconnect(Component.text("You need the Simple Voice Chat mod to play on this server."));
                    }
                })
                .delay(this.config.loginTimeout, TimeUnit.MILLISECONDS)
                .schedule();
    }

    /** Ends the session, except when the disconnect comes from a conflicting login. */
    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // In a conflicting login another connection holds the same UUID, so calling playerLeft
        // here would end the state keyed by that shared UUID.
        if (event.getLoginStatus() != DisconnectEvent.LoginStatus.CONFLICTING_LOGIN) {
            this.control.playerLeft(event.getPlayer().getUniqueId());
        }
    }

    /**
     * Consumes all voice chat plugin messages, from clients and from backends.
     * Only the client ones are processed.
     */
    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        String channel = event.getIdentifier().getId();
        if (!Channels.ALL.contains(channel)) {
            return;
        }
        // Marked handled before the source is checked, so no voice chat message is forwarded past
        // the proxy in either direction, including backend ones that are then dropped.
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        if (event.getSource() instanceof Player player) {
            this.control.onClientMessage(player.getUniqueId(), channel, event.getData());
        } else if (!(event.getSource() instanceof ServerConnection)) {
            this.plugin.logger().debug("Ignored a voice chat message from an unknown source on {}", channel);
        }
    }
}

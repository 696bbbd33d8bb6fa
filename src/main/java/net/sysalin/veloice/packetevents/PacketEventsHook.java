/*
 * Connects the position listener to a PacketEvents instance and returns a handle that undoes the
 * connection. start either uses the instance an installed plugin already runs, or builds, loads
 * and initialises one of its own. It then registers a PositionListener bound to the session
 * registry, and warns when PacketEvents knows an older protocol than the proxy accepts. The handle
 * remembers whether it built the instance, so stop tears down only what start set up.
 */
package net.sysalin.veloice.packetevents;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.proxy.ProxyServer;

import io.github.retrooper.packetevents.velocity.factory.VelocityPacketEventsBuilder;

import java.nio.file.Path;

import net.sysalin.veloice.voice.SessionRegistry;

import org.slf4j.Logger;

/**
 * Feeds the session registry with positions, worlds, game modes and camera entity taken
 * from the play-state packets a client sends and receives.
 */
public final class PacketEventsHook implements PacketFeed {

    /**
     * The exact object the event manager returned on registration; stop unregisters this same
     * object.
     */
    private final PacketListenerCommon listener;
    /**
     * True only on the standalone path, so stop terminates the instance only then and leaves an
     * installed plugin's instance running for its other users.
     */
    private final boolean ownsInstance;

    private PacketEventsHook(PacketListenerCommon listener, boolean ownsInstance) {
        this.listener = listener;
        this.ownsInstance = ownsInstance;
    }

    /**
     * Registers the listener, on top of the PacketEvents plugin when it is installed and
     * standalone otherwise.
     */
    public static PacketFeed start(ProxyServer proxy,
                                   PluginContainer plugin,
                                   Logger logger,
                                   Path dataDirectory,
                                   SessionRegistry sessions,
                                   boolean useInstalledPlugin) {
        if (!useInstalledPlugin) {
            // No installed plugin provides PacketEvents, so set up our own instance.
            PacketEvents.setAPI(VelocityPacketEventsBuilder.build(
                    proxy, plugin, logger, dataDirectory.resolve("packetevents")));
            // Packets are not re-encoded by default, which fits a listener that only reads them.
            PacketEvents.getAPI().getSettings()
                    .checkForUpdates(false)
                    .reEncodeByDefault(false);
            PacketEvents.getAPI().load();
        }
        // On the standalone path this falls after load and before init, so the listener is already
        // in place when init starts the instance.
        PacketListenerCommon listener = PacketEvents.getAPI().getEventManager()
                .registerListener(new PositionListener(sessions));
        if (!useInstalledPlugin) {
            PacketEvents.getAPI().init();
        }
        warnIfOutdated(logger, useInstalledPlugin);
        return new PacketEventsHook(listener, !useInstalledPlugin);
    }

    private static void warnIfOutdated(Logger logger, boolean usingPlugin) {
        ClientVersion known = ClientVersion.getLatest();
        ProtocolVersion accepted = ProtocolVersion.MAXIMUM_VERSION;
        // Returns quietly when PacketEvents' newest protocol number is at least the proxy's
        // maximum; for example, 767 against a maximum of 769 falls through and logs the warning.
        if (known.getProtocolVersion() >= accepted.getProtocol()) {
            return;
        }
        logger.warn(
                "PacketEvents {} only supports Minecraft up to {}, but this proxy accepts players up to {}."
                        + " Proximity voice chat won't work for players on newer versions than PacketEvents supports."
                        + " {}",
                PacketEvents.getAPI().getVersion(),
                known.getReleaseName(),
                accepted.getMostRecentSupportedVersion(),
                usingPlugin
                        ? "Update the PacketEvents plugin."
                        : "Update Veloice, or install the latest PacketEvents as a plugin.");
    }

    @Override
    public void stop() {
        PacketEvents.getAPI().getEventManager().unregisterListener(listener);
        if (ownsInstance) {
            PacketEvents.getAPI().terminate();
        }
    }
}

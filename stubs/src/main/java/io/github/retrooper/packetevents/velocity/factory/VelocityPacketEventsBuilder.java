/* Stand-in for PacketEvents, which no registry here serves: only the members this project calls. */
package io.github.retrooper.packetevents.velocity.factory;

import com.github.retrooper.packetevents.PacketEventsAPI;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.slf4j.Logger;

/** Builds a PacketEvents instance of the plug-in's own on the proxy. */
public final class VelocityPacketEventsBuilder {

    private VelocityPacketEventsBuilder() {
    }

    public static PacketEventsAPI<PluginContainer> build(ProxyServer server, PluginContainer plugin, Logger logger,
                                                          Path dataDirectory) {
        return new PacketEventsAPI<>();
    }
}

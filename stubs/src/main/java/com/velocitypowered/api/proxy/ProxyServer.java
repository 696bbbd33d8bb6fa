/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.scheduler.Scheduler;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {

    PluginManager getPluginManager();

    EventManager getEventManager();

    ChannelRegistrar getChannelRegistrar();

    Scheduler getScheduler();

    InetSocketAddress getBoundAddress();

    Optional<Player> getPlayer(UUID uuid);
}

/*
 * Plugin entry point that wires the voice chat parts together when the proxy starts and tears them
 * down on shutdown. Initialization refuses to run next to the voicechat plugin. It then calls
 * start(), which loads the config and makes PacketEvents available. start() builds one
 * SessionRegistry shared by the packet feed, the voice server, VoiceControl and the listener,
 * binds the UDP socket, and only then registers channels and event listeners. Any failure during
 * start runs shutDown, which closes whatever was already created.
 */
package net.sysalin.veloice;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Path;

import net.sysalin.veloice.config.VeloiceConfig;
import net.sysalin.veloice.packetevents.PacketEventsHook;
import net.sysalin.veloice.packetevents.PacketEventsLoader;
import net.sysalin.veloice.packetevents.PacketFeed;
import net.sysalin.veloice.voice.SessionRegistry;
import net.sysalin.veloice.voice.VoiceControl;
import net.sysalin.veloice.voice.VoiceServer;

import org.slf4j.Logger;

/**
 * A proxy-side replacement for the Simple Voice Chat proxy plugin. It brokers
 * voice chat plugin messages and runs the voice server on the proxy.
 */
public final class Veloice {

    private static final String PACKETEVENTS_PLUGIN = "packetevents";
    /**
     * The ID of Simple Voice Chat's proxy plugin. Veloice replaces it, both
     * need the same UDP port.
     */
    private static final String SIMPLE_VOICE_CHAT_PROXY_PLUGIN = "voicechat";

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;

    /**
     * Both stay null until start creates them and are reset to null by shutDown, so repeated
     * shutdowns do nothing.
     */
    private VoiceServer voiceServer;
    private PacketFeed packetFeed;

    @Inject
    public Veloice(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    Logger logger() {
        return this.logger;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        if (this.proxy.getPluginManager().isLoaded(SIMPLE_VOICE_CHAT_PROXY_PLUGIN)) {
            this.logger.error(
                    "Veloice replaces the Simple Voice Chat proxy plugin and can't run next to it, as both need the same UDP port. Remove one of them. Veloice is disabled.");
            return;
        }
        try {
            start();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so the proxy
            // thread still sees the interruption.
            Thread.currentThread().interrupt();
            this.logger.error("Interrupted while starting, Veloice is disabled");
            // shutDown releases what start created before it failed, for example a started packet
            // feed when the bind fails afterwards.
            shutDown();
        } catch (IOException | RuntimeException | LinkageError e) {
            this.logger.error(
                    "Failed to start, Veloice is disabled. If PacketEvents can't be downloaded, install it as a plugin yourself.",
                    e);
            shutDown();
        }
    }

    private void start() throws IOException, InterruptedException {
        VeloiceConfig config = VeloiceConfig.load(this.dataDirectory, this.logger);

        // Without an installed PacketEvents plugin, a downloaded copy is put on the classpath.
        boolean packetEventsInstalled = this.proxy.getPluginManager().isLoaded(PACKETEVENTS_PLUGIN);
        if (!packetEventsInstalled) {
            String version = this.proxy.getPluginManager().ensurePluginContainer(this).getDescription().getVersion()
                    .orElse("unknown");
            // The second argument is "Veloice/" followed by the plugin version, or
            // "Veloice/unknown" when the description has no version.
            Path jar = PacketEventsLoader.ensureDownloaded(this.dataDirectory, "Veloice/" + version, this.logger);
            this.proxy.getPluginManager().addToClasspath(this, jar);
        }

        SessionRegistry sessions = new SessionRegistry();
        PluginContainer container = this.proxy.getPluginManager().ensurePluginContainer(this);
        // packetEventsInstalled tells the hook whether PacketEvents is an installed plugin or the
        // copy that was just added to the classpath.
        this.packetFeed = PacketEventsHook.start(
                this.proxy,
                container,
                this.logger,
                this.dataDirectory,
                sessions,
                packetEventsInstalled);
        VelocityGateway gateway = new VelocityGateway(this.proxy);
        this.voiceServer = new VoiceServer(config, sessions, this.logger);
        // The port is passed as a method reference, so VoiceControl reads it at each call, after
        // the bind in start has fixed it.
        VoiceControl control = new VoiceControl(config, sessions, gateway, this.voiceServer::port, this.logger);

        InetSocketAddress address = resolveBindAddress(config);
        // Bound before channels and the listener are registered, so no player event or plugin
        // message reaches VoiceControl before the voice server runs.
        this.voiceServer.start(address, control);

        gateway.identifiers().forEach(this.proxy.getChannelRegistrar()::register);
        this.proxy.getEventManager().register(this, new ProxyListener(this, this.proxy, config, sessions, control));

        this.logger.info("Voice chat started on UDP {}", describe(address));
    }

    private InetSocketAddress resolveBindAddress(VeloiceConfig config) throws SocketException {
        InetSocketAddress proxyAddress = this.proxy.getBoundAddress();
        // A port of -1 reuses the proxy's TCP port for UDP; for example, a proxy on 25577 gets its
        // voice server on UDP 25577.
        int port = config.port == -1 ? proxyAddress.getPort() : config.port;
        // "*" binds the wildcard address, so the voice server listens on every interface.
        if (config.bindAddress.equals("*")) {
            return new InetSocketAddress(port);
        }
        if (config.bindAddress.isEmpty()) {
            // The address the proxy accepts connections on.
            return new InetSocketAddress(proxyAddress.getAddress(), port);
        }
        try {
            return new InetSocketAddress(InetAddress.getByName(config.bindAddress), port);
        } catch (UnknownHostException e) {
            // Rethrown as a SocketException, which is an IOException, so onProxyInitialize logs it
            // and disables the plugin.
            throw new SocketException("Invalid bind_address '" + config.bindAddress + "'");
        }
    }

    private String describe(InetSocketAddress address) {
        // After the bind: with port 0 the assigned port only exists now.
        return address.getAddress().getHostAddress() + ":" + this.voiceServer.port();
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        shutDown();
    }

    /**
     * Each part is checked for null because a failed start can leave either one uncreated.
     */
    private void shutDown() {
        if (this.voiceServer != null) {
            this.voiceServer.close();
            this.voiceServer = null;
        }
        if (this.packetFeed != null) {
            this.packetFeed.stop();
            this.packetFeed = null;
        }
    }
}

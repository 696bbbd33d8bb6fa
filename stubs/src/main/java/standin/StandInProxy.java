/*
 * Stand-in for the Velocity proxy, the host that loads this plug-in, which isn't rebuilt here. It
 * does the host's part plainly: it creates the plug-in from velocity-plugin.json through Guice,
 * fires the events to the registered listeners, keeps the loaded plug-ins, channels and players,
 * and runs scheduled tasks once after their delay. Players join, move between servers, send and
 * get plugin messages and leave through it. main plays a proxy with PacketEvents installed.
 */
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import io.github.retrooper.packetevents.velocity.factory.VelocityPacketEventsBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The proxy's side of the plug-in's life, as the stand-in host plays it. */
public final class StandInProxy implements ProxyServer {

    private final InetSocketAddress boundAddress;
    private final Path pluginsDirectory;
    private final Set<String> loadedPlugins = ConcurrentHashMap.newKeySet();
    private final Map<Object, PluginContainer> containers = new ConcurrentHashMap<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "StandIn-Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private final PluginManager pluginManager = new PluginManager() {
        @Override
        public boolean isLoaded(String id) {
            return loadedPlugins.contains(id);
        }

        @Override
        public PluginContainer ensurePluginContainer(Object plugin) {
            PluginContainer container = containers.get(plugin);
            if (container == null) {
                throw new IllegalArgumentException("Not a loaded plug-in: " + plugin);
            }
            return container;
        }

        /** The stand-in's plug-ins share its own class loader, which takes no further jars. */
        @Override
        public void addToClasspath(Object plugin, Path path) {
            ensurePluginContainer(plugin);
        }
    };

    private final EventManager eventManager = new EventManager() {
        @Override
        public void register(Object plugin, Object listener) {
            listeners.add(listener);
        }

        /** Calls, in this thread, every @Subscribe method whose parameter takes the event. */
        @Override
        public <E> CompletableFuture<E> fire(E event) {
            for (Object listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isInstance(event)) {
                        invoke(method, listener, event);
                    }
                }
            }
            return CompletableFuture.completedFuture(event);
        }
    };

    public StandInProxy(InetSocketAddress boundAddress, Path pluginsDirectory) {
        this.boundAddress = boundAddress;
        this.pluginsDirectory = pluginsDirectory;
    }

    /**
     * Runs the proxy until standard input ends or says "shutdown", with PacketEvents installed
     * unless the argument "standalone" is given.
     */
    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        StandInProxy proxy = new StandInProxy(new InetSocketAddress("127.0.0.1", 25577), Path.of("plugins"));
        if (!List.of(args).contains("standalone")) {
            proxy.installPacketEvents();
        }
        proxy.loadPlugin();
        proxy.initialize();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = input.readLine();
        } while (line != null && !line.trim().equals("shutdown"));
        proxy.shutdown();
    }

    /** Plays the installed PacketEvents plug-in: its instance is set up, loaded and started. */
    public void installPacketEvents() {
        // That plug-in's container has no version to tell.
        PluginContainer container = () -> Optional::empty;
        PacketEvents.setAPI(VelocityPacketEventsBuilder.build(this, container,
                LoggerFactory.getLogger("packetevents"), this.pluginsDirectory.resolve("packetevents")));
        PacketEvents.getAPI().load();
        PacketEvents.getAPI().init();
        markLoaded("packetevents");
    }

    /** Counts a plug-in of that id as loaded. */
    public void markLoaded(String id) {
        this.loadedPlugins.add(id);
    }

    /**
     * Creates the main class that velocity-plugin.json names, injecting the proxy, the plug-in's
     * logger and its data directory, and registers it as a listener.
     */
    public Object loadPlugin() throws IOException, ReflectiveOperationException {
        JsonObject descriptor;
        try (InputStream stream = StandInProxy.class.getClassLoader().getResourceAsStream("velocity-plugin.json")) {
            if (stream == null) {
                throw new IOException("No velocity-plugin.json on the classpath");
            }
            descriptor = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String id = descriptor.get("id").getAsString();
        Class<?> mainClass = Class.forName(descriptor.get("main").getAsString());
        Logger logger = LoggerFactory.getLogger(id);
        Path dataDirectory = this.pluginsDirectory.resolve(id);
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(mainClass);
        Optional<String> version = Optional.ofNullable(descriptor.get("version")).map(value -> value.getAsString());
        this.containers.put(plugin, () -> () -> version);
        markLoaded(id);
        getEventManager().register(plugin, plugin);
        return plugin;
    }

    public void initialize() {
        getEventManager().fire(new ProxyInitializeEvent());
    }

    public void shutdown() {
        getEventManager().fire(new ProxyShutdownEvent());
    }

    /** A player logs in. */
    public StandInPlayer join(String name) {
        StandInPlayer player = new StandInPlayer(this, UUID.randomUUID(), name);
        this.players.put(player.getUniqueId(), player);
        getEventManager().fire(new PostLoginEvent(player));
        return player;
    }

    /** The player connects to the named backend: the first one after login, or a switch. */
    public void connect(StandInPlayer player, String server) {
        RegisteredServer previous = player.server;
        ServerInfo info = new ServerInfo(server);
        RegisteredServer next = () -> info;
        player.server = next;
        player.enterPlay();
        getEventManager().fire(new ServerConnectedEvent(player, next));
        getEventManager().fire(new ServerPostConnectEvent(player, previous));
    }

    /** A plugin message from the player; returns whether it was forwarded to its server. */
    public boolean messageFromPlayer(StandInPlayer player, String channel, byte[] data) {
        return forwarded(new PluginMessageEvent(player, MinecraftChannelIdentifier.from(channel), data));
    }

    /** A plugin message from the player's server, which the player gets when it is forwarded. */
    public boolean messageFromServer(StandInPlayer player, String channel, byte[] data) {
        MinecraftChannelIdentifier identifier = MinecraftChannelIdentifier.from(channel);
        ServerConnection connection = new ServerConnection() { };
        boolean forwarded = forwarded(new PluginMessageEvent(connection, identifier, data));
        if (forwarded) {
            player.sendPluginMessage(identifier, data);
        }
        return forwarded;
    }

    private boolean forwarded(PluginMessageEvent event) {
        return getEventManager().fire(event).join().getResult().isAllowed();
    }

    /** The player's connection ends; a player disconnected before is left alone. */
    public void disconnect(StandInPlayer player, DisconnectEvent.LoginStatus status) {
        if (player.leave()) {
            this.players.remove(player.getUniqueId(), player);
            getEventManager().fire(new DisconnectEvent(player, status));
        }
    }

    public Set<ChannelIdentifier> registeredChannels() {
        return this.channels;
    }

    @Override
    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    @Override
    public EventManager getEventManager() {
        return this.eventManager;
    }

    private static void invoke(Method method, Object listener, Object event) {
        try {
            method.invoke(listener, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            LoggerFactory.getLogger(StandInProxy.class).error("Listener {} failed on {}", method, event, e.getCause());
        }
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return identifiers -> this.channels.addAll(Arrays.asList(identifiers));
    }

    @Override
    public Scheduler getScheduler() {
        return (plugin, task) -> new Scheduler.TaskBuilder() {
            private long delayMillis;

            @Override
            public Scheduler.TaskBuilder delay(long time, TimeUnit unit) {
                this.delayMillis = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                timer.schedule(task, this.delayMillis, TimeUnit.MILLISECONDS);
                return new ScheduledTask() { };
            }
        };
    }

    @Override
    public InetSocketAddress getBoundAddress() {
        return this.boundAddress;
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return Optional.ofNullable(this.players.get(uuid));
    }
}

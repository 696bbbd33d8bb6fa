package net.sysalin.veloice;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerJoinGame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.spec.SecretKeySpec;

import net.sysalin.veloice.protocol.ClientProtocol;
import net.sysalin.veloice.protocol.PacketReader;
import net.sysalin.veloice.protocol.PacketWriter;

import org.slf4j.LoggerFactory;

import standin.StandInPlayer;
import standin.StandInProxy;

/** The plug-in on the stand-in proxy, with PacketEvents installed, and the voice clients of its players. */
final class Harness implements AutoCloseable {

    final StandInProxy proxy;
    final Path dataDirectory;
    /** The plug-in's log, as "LEVEL message". */
    final List<String> log = new CopyOnWriteArrayList<>();
    private final Logger logger = (Logger) LoggerFactory.getLogger("veloice");
    private final AppenderBase<ILoggingEvent> appender = new AppenderBase<>() {
        @Override
        protected void append(ILoggingEvent event) {
            log.add(event.getLevel() + " " + event.getFormattedMessage());
        }
    };
    private final List<Client> clients = new ArrayList<>();

    /** The proxy, bound at 127.0.0.1 on proxyPort, with the config lines written before any start. */
    Harness(Path root, int proxyPort, String... config) throws IOException {
        this.proxy = new StandInProxy(new InetSocketAddress("127.0.0.1", proxyPort), root);
        this.dataDirectory = root.resolve("veloice");
        if (config.length > 0) {
            Files.createDirectories(dataDirectory);
            Files.write(dataDirectory.resolve("config.properties"), List.of(config));
        }
        appender.start();
        logger.addAppender(appender);
        proxy.installPacketEvents();
    }

    /** Started with the config lines; the voice port defaults to the proxy's, which the bind chooses. */
    static Harness started(Path root, String... config) throws Exception {
        return new Harness(root, 0, config).start();
    }

    Harness start() throws Exception {
        proxy.loadPlugin();
        proxy.initialize();
        return this;
    }

    boolean logged(String text) {
        return log.stream().anyMatch(line -> line.contains(text));
    }

    /** A player who logged in and reached the server "lobby". */
    StandInPlayer join(String name) {
        StandInPlayer player = proxy.join(name);
        proxy.connect(player, "lobby");
        return player;
    }

    boolean send(StandInPlayer player, String channel, PacketWriter payload) {
        return proxy.messageFromPlayer(player, channel, payload.toByteArray());
    }

    /** The newest message on the channel, waited for. */
    static PacketReader last(StandInPlayer player, String channel) {
        List<byte[]> messages = player.pluginMessages(channel);
        await(() -> !messages.isEmpty());
        return new PacketReader(messages.get(messages.size() - 1));
    }

    /** Requests the secret with that client version and makes the voice client it tells of. */
    Client handshake(StandInPlayer player, int version) throws IOException {
        player.pluginMessages("voicechat:secret").clear();
        send(player, "voicechat:request_secret", new PacketWriter().writeInt(version));
        Client client = new Client(player, ClientProtocol.fromVersion(version, true), last(player, "voicechat:secret"));
        clients.add(client);
        return client;
    }

    /** A handshake and a UDP connection with the version 21 client. */
    Client connect(StandInPlayer player) throws Exception {
        Client client = handshake(player, 21);
        client.connect();
        return client;
    }

    /** A game packet that the server sends to the player. */
    static void sent(StandInPlayer player, PacketWrapper<?> packet) {
        PacketEvents.getAPI().getEventManager().callEvent(new PacketSendEvent(new User(player.getUniqueId()), packet));
    }

    /** A game packet that the player sends. */
    static void received(StandInPlayer player, PacketWrapper<?> packet) {
        PacketEvents.getAPI().getEventManager().callEvent(new PacketReceiveEvent(new User(player.getUniqueId()), packet));
    }

    static void moveTo(StandInPlayer player, double x, double y, double z) {
        received(player, new WrapperPlayClientPlayerFlying(PacketType.Play.Client.PLAYER_POSITION, new Location(x, y, z)));
    }

    /** Joins the world with that entity id, as a survival player, at the point. */
    static void place(StandInPlayer player, String world, int entityId, double x, double y, double z) {
        sent(player, new WrapperPlayServerJoinGame(entityId, GameMode.SURVIVAL, world));
        moveTo(player, x, y, z);
    }

    static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void close() {
        proxy.shutdown();
        clients.forEach(client -> client.socket.close());
        logger.detachAppender(appender);
    }

    /** The player's voice chat client: a UDP socket on 127.0.0.1 speaking the protocol. */
    static final class Client {

        final StandInPlayer player;
        final ClientProtocol protocol;
        final byte[] secret;
        private final SecretKeySpec key;
        final UUID wireId;
        final int port;
        /** The rest of the secret message, after the port. */
        final PacketReader settings;
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        private long sequence;

        Client(StandInPlayer player, ClientProtocol protocol, PacketReader secretMessage) throws IOException {
            this.player = player;
            this.protocol = protocol;
            this.secret = secretMessage.readRaw(16);
            this.key = new SecretKeySpec(secret, "AES");
            this.wireId = protocol.isLegacy() ? player.getUniqueId() : secretMessage.readUuid();
            this.port = secretMessage.readInt();
            this.settings = secretMessage;
        }

        void send(int type, PacketWriter body) throws IOException {
            send(socket, type, body);
        }

        /** Seals the packet of that type and sends it from the socket. */
        void send(DatagramSocket from, int type, PacketWriter body) throws IOException {
            try {
                byte[] sealed = protocol.encrypt(key,
                        new PacketWriter().writeByte(type).writeRaw(body.toByteArray()).toByteArray());
                byte[] datagram = new PacketWriter().writeByte(-1).writeUuid(wireId).writeBytes(sealed).toByteArray();
                from.send(new DatagramPacket(datagram, datagram.length, new InetSocketAddress("127.0.0.1", port)));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        PacketReader receive(int type, int millis) throws IOException {
            return receive(socket, type, millis);
        }

        /** The body of the next packet of that type (0: any sound) within the time, skipping others, or null. */
        PacketReader receive(DatagramSocket socket, int type, int millis) throws IOException {
            long end = System.currentTimeMillis() + millis;
            byte[] buffer = new byte[4096];
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    PacketReader frame = new PacketReader(Arrays.copyOf(buffer, packet.getLength()));
                    frame.readByte();
                    PacketReader body = new PacketReader(protocol.decrypt(key, frame.readBytes(4096)));
                    byte received = body.readByte();
                    if (received == type || type == 0 && received >= 2 && received <= 4) {
                        return body;
                    }
                } catch (SocketTimeoutException e) {
                    return null;
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }
            return null;
        }

        /** Authenticates and registers this socket as the player's voice endpoint. */
        void connect() throws IOException {
            send(5, protocol.isLegacy() ? new PacketWriter().writeUuid(player.getUniqueId()).writeRaw(secret) : new PacketWriter());
            PacketReader ack = receive(6, 5000);
            assertNotNull(ack, "authenticate ack");
            send(9, new PacketWriter().writeRaw(protocol.isLegacy() ? new byte[0] : ack.readRaw(16)));
            assertNotNull(receive(10, 5000), "connection check ack");
        }

        void speak(boolean whisper) throws IOException {
            send(1, new PacketWriter().writeBytes(new byte[]{1, 2, 3}).writeLong(sequence++).writeBoolean(whisper));
        }

        /** Whether a sound of that type (2 player, 3 group, 4 location) arrives in time. */
        boolean hears(int type) throws IOException {
            return receive(type, 5000) != null;
        }

        /** Whether no sound arrives for a while; asked after the expected sounds have come. */
        boolean hearsNothing() throws IOException {
            return receive(0, 500) == null;
        }
    }
}

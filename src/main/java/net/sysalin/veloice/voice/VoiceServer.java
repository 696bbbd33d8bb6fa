/*
 * Runs the UDP side of voice chat: a receive thread copies each datagram into a bounded queue with
 * its arrival time, and a process thread drains it, decrypts packets with the per-session key and
 * dispatches them by type. A session first authenticates, then registers its source address
 * through a connection check; from then on only that endpoint may send microphone and keep-alive
 * packets. Between polls the process thread also sends keep-alives, times out silent sessions and
 * refreshes permissions. start must run before port or send are used.
 */
package net.sysalin.veloice.voice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sysalin.veloice.config.VeloiceConfig;
import net.sysalin.veloice.protocol.ClientProtocol;
import net.sysalin.veloice.protocol.PacketReader;
import net.sysalin.veloice.protocol.PacketWriter;
import net.sysalin.veloice.protocol.VoiceFrames;

import org.slf4j.Logger;

/**
 * The UDP voice server.
 *
 * <p>One thread receives datagrams into a bounded queue; a single other thread
 * consumes them and runs the periodic keep-alive and permission tasks.
 */
public final class VoiceServer {

    // The fixed wire id that marks a ping packet.
    private static final UUID PING_ID = UUID.fromString("58bc9ae9-c7a8-45e4-a11c-efbb67199425");

    /**
     * The only ping payload length that is echoed; a ping declaring any other varint length gets
     * no reply.
     */
    private static final int PING_PAYLOAD_BYTES = 24;

    // Largest datagram accepted on the voice port.
    private static final int MAX_DATAGRAM_BYTES = 4096;

    // Length of the anti-spoof nonce.
    private static final int NONCE_BYTES = 16;

    // Length of the secret legacy clients send when authenticating.
    private static final int LEGACY_SECRET_BYTES = 16;

    // Number of keep-alive intervals a client may miss before timing out.
    private static final int KEEP_ALIVE_TIMEOUT_FACTOR = 10;

    // How often the permissions of connected players are refreshed.
    private static final long PERMISSION_CHECK_MILLIS = 500;

    /**
     * Longest time a microphone packet (type 1) may wait between receipt and handling before it is
     * dropped.
     */
    private static final long MICROPHONE_MAX_AGE_MILLIS = 500;

    /**
     * Same limit for every other packet type, so a control packet may wait up to 10 seconds in the
     * queue.
     */
    private static final long OTHER_MAX_AGE_MILLIS = 10_000;

    // Stateless anti-spoof nonce algorithm.
    private static final String NONCE_ALGORITHM = "HmacSHA256";

    /**
     * A received datagram copied out of the shared buffer, with its sender and the monotonic
     * millis at receipt, used for the age check in handle.
     */
    private record Inbound(byte[] data, SocketAddress sender, long receivedAt) {
    }

    private final VeloiceConfig config;

    private final SessionRegistry sessions;

    private final Logger logger;

    /**
     * Capacity comes from config.packetQueueSize; when the queue is full, new datagrams are
     * dropped rather than blocking the receive thread.
     */
    private final BlockingQueue<Inbound> queue;

    /**
     * Random 32-byte HMAC key made per instance, so nonces issued by one instance never match on
     * another.
     */
    private final SecretKeySpec nonceKey;

    /**
     * control, router and socket are set by start and are null until then.
     */
    @SuppressWarnings("NullAway.Init")
    private VoiceControl control;

    @SuppressWarnings("NullAway.Init")
    private AudioRouter router;

    @SuppressWarnings("NullAway.Init")
    private DatagramSocket socket;

    /**
     * Volatile because close clears it on one thread while both loops read it on their own
     * threads.
     */
    private volatile boolean running;

    /**
     * Monotonic times of the last keep-alive round and permission refresh; after start only the
     * process thread touches them.
     */
    private long lastKeepAlive;

    private long lastPermissionCheck;

    public VoiceServer(final VeloiceConfig config, final SessionRegistry sessions, final Logger logger) {
        this.config = config;
        this.sessions = sessions;
        this.logger = logger;
        // ArrayBlockingQueue rejects a capacity below 1, so packetQueueSize must be positive.
        this.queue = new ArrayBlockingQueue<>(config.packetQueueSize);
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        this.nonceKey = new SecretKeySpec(key, NONCE_ALGORITHM);
    }

    /** Opens the socket and starts the receive and process threads. */
    public void start(final InetSocketAddress address, final VoiceControl voiceControl) throws SocketException {
        this.control = voiceControl;
        this.router = new AudioRouter(this.config, this.sessions, voiceControl, this);
        this.socket = new DatagramSocket(address);
        // running and both timers are set before the threads start, so each loop sees them from
        // its first iteration.
        this.running = true;
        this.lastKeepAlive = millis();
        this.lastPermissionCheck = millis();

        startDaemon("Veloice-UDP-Receive", this::receiveLoop);
        startDaemon("Veloice-UDP-Process", this::processLoop);
    }

    public int port() {
        // Meaningful only after start; when bound to port 0 this returns the port the system
        // chose.
        return this.socket.getLocalPort();
    }

    /** Stops the server and closes the socket. */
    public void close() {
        this.running = false;
        // Closing the socket makes a blocked receive throw; with running already false that error
        // is not logged and both loops end, the process loop within one 10 ms poll.
        if (this.socket != null) {
            this.socket.close();
        }
    }

    private static void startDaemon(final String name, final Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static long millis() {
        // Based on nanoTime so intervals ignore wall-clock changes; the values are only meaningful
        // as differences.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    private void receiveLoop() {
        // One buffer is reused for every datagram; 4096 bytes caps what is read, and longer
        // datagrams are truncated.
        DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM_BYTES], MAX_DATAGRAM_BYTES);
        while (this.running) {
            try {
                // receive shrinks the packet length to the last datagram's size, so it must be
                // reset before each call.
                packet.setLength(MAX_DATAGRAM_BYTES);
                this.socket.receive(packet);
                // The copy keeps queued data intact when the next receive overwrites the shared
                // buffer.
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                // offer never blocks; a full queue drops the datagram.
                if (!this.queue.offer(new Inbound(data, packet.getSocketAddress(), millis()))) {
                    this.logger.debug("Voice packet queue is full, dropping a packet");
                }
            } catch (IOException e) {
                // Errors after close are expected and go unlogged.
                if (this.running) {
                    this.logger.debug("Failed to receive a voice packet", e);
                }
            }
        }
    }

    private void processLoop() {
        while (this.running) {
            try {
                // Periodic work runs on every iteration, at most about 10 ms apart when idle
                // because poll times out.
                runPeriodicTasks();
                Inbound inbound = this.queue.poll(10, TimeUnit.MILLISECONDS);
                if (inbound != null) {
                    handle(inbound);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the loop.
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException | GeneralSecurityException e) {
                this.logger.debug("Dropped a malformed voice packet", e);
            }
        }
    }

    private void runPeriodicTasks() {
        long now = millis();

        // Strictly greater: with keepAlive 1000 and the last round at 5000, the next round runs at
        // 5001 or later.
        if (now - this.lastKeepAlive > this.config.keepAlive) {
            this.lastKeepAlive = now;
            sendKeepAlives(now);
        }

        if (now - this.lastPermissionCheck > PERMISSION_CHECK_MILLIS) {
            this.lastPermissionCheck = now;
            this.control.refreshPermissions();
        }
    }

    private void sendKeepAlives(final long now) {
        // Timeout is ten intervals, widened to long before multiplying; with keepAlive 1000 a
        // session silent for 10000 ms or more is timed out instead of pinged.
        long timeout = (long) this.config.keepAlive * KEEP_ALIVE_TIMEOUT_FACTOR;
        for (PlayerSession session : this.sessions.all()) {
            // Sessions without a registered endpoint haven't finished the connection check and are
            // skipped.
            if (session.endpoint == null) {
                continue;
            }
            if (now - session.lastKeepAlive >= timeout) {
                this.control.onVoiceTimedOut(session);
            } else {
                send(session, VoiceFrames.keepAlive());
            }
        }
    }

    private void handle(final Inbound inbound) throws GeneralSecurityException {
        PacketReader header = new PacketReader(inbound.data());
        // Every packet must start with the marker byte; anything else is ignored without a reply.
        if (header.readByte() != VoiceFrames.MAGIC) {
            return;
        }

        UUID wireId = header.readUuid();
        // Pings are answered before any session lookup or decryption.
        if (PING_ID.equals(wireId)) {
            answerPing(header, inbound.sender());
            return;
        }

        PlayerSession session = this.sessions.findByWireId(wireId);
        if (session == null) {
            return;
        }

        Credentials credentials = session.credentials;
        ClientProtocol protocol = session.protocol;
        // A session without credentials or a protocol cannot decrypt, so the packet is dropped.
        if (credentials == null || protocol == null) {
            return;
        }

        byte[] ciphertext = header.readBytes(VoiceFrames.MAX_SEALED_BYTES);
        // Decryption uses the session's key; a failure throws and is caught in processLoop.
        byte[] plaintext = protocol.decrypt(credentials.key(), ciphertext);

        PacketReader body = new PacketReader(plaintext);
        byte type = body.readByte();
        // Stale packets are dropped; microphone packets expire sooner.
        long maxAge = type == VoiceFrames.MICROPHONE
                ? MICROPHONE_MAX_AGE_MILLIS
                : OTHER_MAX_AGE_MILLIS;
        // The age includes queue time since receipt, so under a backlog microphone audio older
        // than 500 ms is dropped.
        if (millis() - inbound.receivedAt() > maxAge) {
            return;
        }

        // Authenticate, connection check (which registers the endpoint), microphone audio and
        // keep-alive; other types are ignored.
        switch (type) {
            case VoiceFrames.AUTHENTICATE -> onAuthenticate(session, credentials, protocol, body, inbound.sender());
            case VoiceFrames.CONNECTION_CHECK -> onConnectionCheck(session, credentials, protocol, body, inbound.sender());
            case VoiceFrames.MICROPHONE, VoiceFrames.KEEP_ALIVE ->
                    onEstablishedPacket(session, protocol, type, body, inbound.sender());
            default -> {
            }
        }
    }

    private void onAuthenticate(final PlayerSession session, final Credentials credentials, final ClientProtocol protocol,
                                final PacketReader body, final SocketAddress sender) throws GeneralSecurityException {
        // Legacy clients prove they hold the secret; other clients receive an anti-spoof nonce.
        if (protocol.isLegacy()) {
            // && short-circuits, so the secret is only read when the UUID matches the session id.
            boolean valid = session.id.equals(body.readUuid())
                    && MessageDigest.isEqual(credentials.secret(), body.readRaw(LEGACY_SECRET_BYTES));
            if (!valid) {
                return;
            }
            // The legacy acknowledgement carries an empty nonce.
            deliver(sender, credentials, protocol, VoiceFrames.authenticateAck(new byte[0]));
        } else {
            // Non-legacy clients get a nonce bound to this exact sender address and port, sent to
            // that sender rather than to a registered endpoint.
            byte[] nonce = createNonce(credentials.connectionId(), sender);
            deliver(sender, credentials, protocol, VoiceFrames.authenticateAck(nonce));
        }
    }

    private void onConnectionCheck(final PlayerSession session, final Credentials credentials, final ClientProtocol protocol,
                                   final PacketReader body, final SocketAddress sender) throws GeneralSecurityException {
        // ClientConnectionCheck
        if (!protocol.isLegacy()) {
            // Recomputed rather than stored; it only matches when the check comes from the same
            // address and port the nonce was sent to.
            byte[] expected = createNonce(credentials.connectionId(), sender);
            if (!MessageDigest.isEqual(expected, body.readRaw(NONCE_BYTES))) {
                return;
            }
        }

        SocketAddress endpoint = session.endpoint;
        // Once registered the endpoint stays fixed: a check from another address gets no reply and
        // changes nothing.
        if (endpoint != null) {
            if (endpoint.equals(sender)) {
                // Only the already registered endpoint is acknowledged again.
                send(session, VoiceFrames.connectionCheckAck());
            }
            return;
        }

        // The timeout clock starts at registration, so sendKeepAlives does not time out a new
        // connection at once.
        session.lastKeepAlive = millis();
        session.endpoint = sender;
        // Control is told before the acknowledgement goes out through send, which needs the
        // endpoint set above.
        this.control.onVoiceConnected(session);
        send(session, VoiceFrames.connectionCheckAck());
    }

    private void onEstablishedPacket(final PlayerSession session, final ClientProtocol protocol, final byte type,
                                     final PacketReader body, final SocketAddress sender) {
        // Only the registered endpoint may send microphone and keep-alive packets.
        if (!sender.equals(session.endpoint)) {
            return;
        }
        // Exceeding the session's rate limit revokes the session, notifies control and drops the
        // packet.
        if (!session.voiceLimit.tryAcquire()) {
            this.sessions.revoke(session);
            this.control.onVoiceRateLimited(session);
            return;
        }

        boolean microphone = type == VoiceFrames.MICROPHONE;
        // For legacy clients each accepted packet is reported to control, flagged true for audio
        // and false for a keep-alive.
        if (protocol.isLegacy()) {
            this.control.noticeForcedState(session, microphone);
        }
        if (microphone) {
            this.router.route(session, VoiceFrames.Microphone.read(body));
        } else {
            // Only keep-alives refresh the timeout clock; audio alone does not keep a session from
            // timing out.
            session.lastKeepAlive = millis();
        }
    }

    private void answerPing(final PacketReader header, final SocketAddress sender) {
        // Pings are only echoed when enabled and with the exact payload size,
        // so a reply is never larger than the request.
        if (!this.config.allowPings || header.readVarInt() != PING_PAYLOAD_BYTES) {
            return;
        }
        // The payload is echoed raw, without the marker byte or encryption.
        byte[] payload = header.readRaw(PING_PAYLOAD_BYTES);
        transmit(sender, payload);
    }

    /**
     * An anti-spoof nonce bound to the address and port.
     *
     * <p>{@code (connectionId, address, port)} always produces the same value
     * and keeps no state. A spoofed source address never receives the nonce and
     * cannot therefore complete the authentication step.
     */
    private byte[] createNonce(final UUID connectionId, final SocketAddress address) throws GeneralSecurityException {
        // A new Mac per call; the key is fixed for the instance's lifetime, so the same connection
        // id, address and port always give the same nonce.
        Mac mac = Mac.getInstance(NONCE_ALGORITHM);
        mac.init(this.nonceKey);
        mac.update(new PacketWriter().writeUuid(connectionId).toByteArray());
        // The cast holds for addresses taken from received datagrams.
        InetAddress inetAddress = ((InetSocketAddress) address).getAddress();
        byte[] addressBytes = inetAddress.getAddress();
        // 4 address bytes for IPv4 or 16 for IPv6, followed by the 4-byte port, e.g. 8 bytes in
        // all for an IPv4 sender.
        byte[] sourceBytes = ByteBuffer.allocate(addressBytes.length + Integer.BYTES)
                .put(addressBytes)
                .putInt(((InetSocketAddress) address).getPort())
                .array();
        mac.update(sourceBytes);
        // The 32-byte HMAC-SHA256 output is cut to its first 16 bytes.
        return Arrays.copyOf(mac.doFinal(), NONCE_BYTES);
    }

    /**
     * Encrypts and sends a frame to the player's registered endpoint.
     */
    void send(final PlayerSession session, final byte[] frame) {
        // Fields are read once into locals so the null checks and the use see the same values.
        SocketAddress endpoint = session.endpoint;
        Credentials credentials = session.credentials;
        ClientProtocol protocol = session.protocol;
        if (endpoint == null || credentials == null || protocol == null) {
            return;
        }
        try {
            deliver(endpoint, credentials, protocol, frame);
        } catch (GeneralSecurityException e) {
            // Encryption failures are logged and the frame is dropped.
            this.logger.debug("Failed to encrypt a voice packet for {}", session.name, e);
        }
    }

    private void deliver(final SocketAddress target, final Credentials credentials, final ClientProtocol protocol,
                         final byte[] frame) throws GeneralSecurityException {
        // The frame is encrypted with the session key, then wrapped by VoiceFrames.datagram.
        byte[] ciphertext = protocol.encrypt(credentials.key(), frame);
        transmit(target, VoiceFrames.datagram(ciphertext));
    }

    private void transmit(final SocketAddress target, final byte[] datagram) {
        try {
            this.socket.send(new DatagramPacket(datagram, datagram.length, target));
        } catch (IOException e) {
            // Send errors during shutdown go unlogged.
            if (this.running) {
                this.logger.debug("Failed to send a voice packet to {}", target, e);
            }
        }
    }
}

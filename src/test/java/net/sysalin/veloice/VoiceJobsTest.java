/*
 * Drives a started Harness through UDP clients on the loopback address and checks each voice job
 * by what players and sockets receive. The jobs covered are the nonce handshake that binds one
 * address, the keep-alive timeout that issues a fresh secret, the ping echo, proximity and group
 * routing, the speak permission and the packet rate limit. Each test opens its own Harness in
 * try-with-resources with the config lines it needs, so sockets and the server close even when an
 * assertion fails. Players are joined first and then their clients are connected or handshaken.
 * The two helpers use the group channels as plugin messages.
 */
package net.sysalin.veloice;

import static net.sysalin.veloice.Harness.last;
import static net.sysalin.veloice.Harness.place;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerJoinGame;
import com.velocitypowered.api.permission.Tristate;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.sysalin.veloice.protocol.PacketReader;
import net.sysalin.veloice.protocol.PacketWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Jobs of the voice side, played by UDP clients on 127.0.0.1: handshake, keep-alive, ping, routing, limits. */
class VoiceJobsTest {

    @TempDir
    Path root;

    /**
     * Sends create_group with the name, a false flag and the type as a short, then takes the new
     * group's UUID from the creator's latest add_group message.
     */
    private static UUID createGroup(Harness harness, StandInPlayer creator, String name, int type) {
        harness.send(creator, "voicechat:create_group", new PacketWriter().writeString(name).writeBoolean(false).writeShort(type));
        return last(creator, "voicechat:add_group").readUuid();
    }

    /**
     * Asks to join the group by UUID, with false as the second field; no reply is read.
     */
    private static void joinGroup(Harness harness, StandInPlayer player, UUID group) {
        harness.send(player, "voicechat:set_group", new PacketWriter().writeUuid(group).writeBoolean(false));
    }

    @Test
    void udpHandshakeRegistersOnlyTheAddressThatGotTheNonce() throws Exception {
        // legacy_clients=true is needed for the version 18 and 20 handshakes at the end; other is
        // a second loopback socket on its own port, a different address from the client's.
        try (Harness harness = Harness.started(root, "legacy_clients=true");
             DatagramSocket other = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            StandInPlayer alice = harness.join("Alice");
            StandInPlayer bob = harness.join("Bob");
            // Bob connects first so that he is there to receive the state message about Alice.
            harness.handshake(bob, 21);
            Harness.Client client = harness.handshake(alice, 21);
            client.send(5, new PacketWriter());
            // Packet 5 asks for a nonce, and the 16 bytes in reply 6 are what packet 9 must carry
            // back.
            byte[] nonce = client.receive(6, 5000).readRaw(16);
            // Two wrong answers follow: a nonce that was never issued, sent from the right socket,
            // and the right nonce sent from the other socket. Neither gets packet 10.
            client.send(9, new PacketWriter().writeRaw(new byte[16]));
            client.send(other, 9, new PacketWriter().writeRaw(nonce));
            assertNull(client.receive(10, 500), "wrong nonce");
            assertNull(client.receive(other, 10, 1), "nonce of another address");
            // Only the issued nonce from the socket that asked for it gets packet 10, and then Bob
            // is told Alice is online (state byte 0).
            client.send(9, new PacketWriter().writeRaw(nonce));
            assertNotNull(client.receive(10, 5000));
            assertEquals(0, last(bob, "voicechat:state").readByte(), "online");

            // The other socket can still get a nonce of its own, but its answer is ignored once an
            // endpoint is registered, while the first socket can repeat its handshake.
            client.send(other, 5, new PacketWriter());
            byte[] otherNonce = client.receive(other, 6, 5000).readRaw(16);
            client.send(other, 9, new PacketWriter().writeRaw(otherNonce));
            assertNull(client.receive(other, 10, 500), "the endpoint stays");
            client.send(9, new PacketWriter().writeRaw(nonce));
            assertNotNull(client.receive(10, 5000));

            for (int version : new int[]{18, 20}) {
                Harness.Client legacy = harness.handshake(harness.join("Legacy" + version), version);
                // Versions 18 and 20 send the player's UUID and a 16-byte secret in packet 5; a
                // secret the server did not issue gets no reply, and connect() is then expected to
                // succeed.
                legacy.send(5, new PacketWriter().writeUuid(legacy.player.getUniqueId()).writeRaw(new byte[16]));
                assertNull(legacy.receive(6, 500), "wrong secret");
                legacy.connect();
            }
        }
    }

    @Test
    void keepAlivesArriveAndASilentClientTimesOutAndGetsAFreshSecret() throws Exception {
        try (Harness harness = Harness.started(root)) {
            StandInPlayer alice = harness.join("Alice");
            StandInPlayer bob = harness.join("Bob");
            // Alice's client never answers packet 8; the first one arriving within five seconds
            // shows keep-alives are sent at all.
            Harness.Client aliceClient = harness.connect(alice);
            Harness.Client bobClient = harness.connect(bob);
            assertNotNull(aliceClient.receive(8, 5000));
            // Waits up to 30 seconds for Alice's second secret message, the sign of her timeout,
            // polling Bob's client every 200 ms and answering each packet 8 so that Bob stays
            // connected.
            long end = System.nanoTime() + 30_000_000_000L;
            while (alice.pluginMessages("voicechat:secret").size() < 2 && System.nanoTime() < end) {
                if (bobClient.receive(8, 200) != null) {
                    bobClient.send(8, new PacketWriter());
                }
            }
            // Alice has her first secret and one fresh one, while Bob, who answered, keeps his
            // single secret and is told Alice went offline (state 0x10, then her UUID).
            assertEquals(2, alice.pluginMessages("voicechat:secret").size());
            assertEquals(1, bob.pluginMessages("voicechat:secret").size(), "answering keeps the connection");
            PacketReader state = last(bob, "voicechat:state");
            assertEquals(0x10, state.readByte(), "offline");
            assertEquals(alice.getUniqueId(), state.readUuid());
            // The old client now asks for a nonce in vain, so the timeout retired the previous
            // connection.
            aliceClient.send(5, new PacketWriter());
            assertNull(aliceClient.receive(6, 500), "the old connection id");
        }
    }

    /**
     * Sends one datagram made of byte -1, a fixed UUID and a length-prefixed payload of size
     * bytes, each 7, and returns the reply's bytes or null on timeout. Only a 24-byte ping is
     * expected to be echoed, so it waits 5000 ms for that and 500 ms otherwise, which keeps the
     * silent cases short.
     */
    private static byte[] ping(DatagramSocket socket, int port, int size) throws Exception {
        byte[] payload = new byte[size];
        Arrays.fill(payload, (byte) 7);
        byte[] datagram = new PacketWriter().writeByte(-1).writeUuid(UUID.fromString("58bc9ae9-c7a8-45e4-a11c-efbb67199425"))
                .writeBytes(payload).toByteArray();
        socket.send(new DatagramPacket(datagram, datagram.length, new InetSocketAddress("127.0.0.1", port)));
        DatagramPacket reply = new DatagramPacket(new byte[64], 64);
        socket.setSoTimeout(size == 24 ? 5000 : 500);
        try {
            socket.receive(reply);
            return Arrays.copyOf(reply.getData(), reply.getLength());
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    @Test
    void pingsOfTwentyFourBytesAreEchoedWhenAllowed() throws Exception {
        try (Harness harness = Harness.started(root.resolve("a"));
             DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The handshake only yields the voice port; the ping comes from an unrelated socket
            // that never connected.
            int port = harness.handshake(harness.join("Alice"), 21).port;
            byte[] payload = new byte[24];
            Arrays.fill(payload, (byte) 7);
            // The echo equals the 24 payload bytes alone, without the leading byte or the UUID,
            // while 23 bytes get no reply.
            assertArrayEquals(payload, ping(socket, port, 24));
            assertNull(ping(socket, port, 23));
        }
        // A second Harness in its own subdirectory, with pings switched off, stays silent even for
        // 24 bytes.
        try (Harness harness = Harness.started(root.resolve("b"), "allow_pings=false");
             DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            assertNull(ping(socket, harness.handshake(harness.join("Alice"), 21).port, 24));
        }
    }

    @Test
    void proximityReachesListenersInRangeOnTheSameBackendAndDimension() throws Exception {
        try (Harness harness = Harness.started(root, "broadcast_range=1", "whisper_distance=10")) {
            StandInPlayer[] players = new StandInPlayer[6];
            Harness.Client[] clients = new Harness.Client[6];
            for (int i = 0; i < 6; i++) {
                players[i] = harness.join("Player" + i);
                clients[i] = harness.connect(players[i]);
            }
            // Player 5 moves to the survival backend, so it shares coordinates and dimension with
            // Player 1 but not the backend.
            harness.proxy.connect(players[5], "survival");
            // Relative to Player 0 at the origin: Player 1 is 5 away, Player 2 is 20, Player 3 is
            // 100, Player 4 is 5 but in the nether, and Player 5 is 5 but on the other backend.
            place(players[0], "overworld", 1, 0, 64, 0);
            place(players[1], "overworld", 2, 5, 64, 0);
            place(players[2], "overworld", 3, 0, 64, 20);
            place(players[3], "overworld", 4, 100, 64, 0);
            place(players[4], "nether", 5, 5, 64, 0);
            place(players[5], "overworld", 6, 5, 64, 0);
            // Normal speech reaches Players 1 and 2 as packet 2 with the speaker's UUID first;
            // players 100 away, in another dimension or on another backend hear nothing.
            clients[0].speak(false);
            PacketReader sound = clients[1].receive(2, 5000);
            assertEquals(players[0].getUniqueId(), sound.readUuid());
            assertTrue(clients[2].hears(2));
            for (int i = 3; i < 6; i++) {
                assertTrue(clients[i].hearsNothing(), "player " + i);
            }
            // Whispering with whisper_distance=10 still reaches Player 1 at 5 but not Player 2 at
            // 20.
            clients[0].speak(true);
            assertTrue(clients[1].hears(2));
            assertTrue(clients[2].hearsNothing(), "beyond the whisper range");
        }
    }

    @Test
    void groupMembersHearGroupSoundAndTheGroupTypeDecidesProximity() throws Exception {
        try (Harness harness = Harness.started(root)) {
            StandInPlayer alice = harness.join("Alice");
            StandInPlayer bob = harness.join("Bob");
            StandInPlayer carl = harness.join("Carl");
            Harness.Client aliceClient = harness.connect(alice);
            Harness.Client bobClient = harness.connect(bob);
            Harness.Client carlClient = harness.connect(carl);
            // All three players stand within 3 of Alice, so proximity alone would reach each of
            // them.
            place(alice, "overworld", 1, 0, 64, 0);
            place(bob, "overworld", 2, 3, 64, 0);
            place(carl, "overworld", 3, 0, 64, 3);

            // Type 1, the open group: member Bob gets packet 3, Carl outside the group still gets
            // packet 2, and Bob is sent no second, proximity copy.
            joinGroup(harness, bob, createGroup(harness, alice, "open", 1));
            aliceClient.speak(false);
            assertTrue(bobClient.hears(3));
            assertTrue(carlClient.hears(2), "open groups reach nearby players");
            assertTrue(bobClient.hearsNothing(), "no proximity copy for members");

            // Once Bob has created an isolated group of type 2, Carl's proximity speech reaches
            // Alice, still in the open group, but not Bob.
            createGroup(harness, bob, "isolated", 2);
            carlClient.speak(false);
            assertTrue(aliceClient.hears(2));
            assertTrue(bobClient.hearsNothing(), "isolated groups hear no proximity speech");

            // Type 0: Bob joins Alice's new normal group and hears her as packet 3, while nearby
            // Carl hears nothing.
            joinGroup(harness, bob, createGroup(harness, alice, "normal", 0));
            aliceClient.speak(false);
            assertTrue(bobClient.hears(3));
            assertTrue(carlClient.hearsNothing(), "normal groups don't reach nearby players");
        }
    }

    @Test
    void spectatorsSpeakAtEyeHeight() throws Exception {
        try (Harness harness = Harness.started(root, "spectator_interaction=true")) {
            StandInPlayer alice = harness.join("Alice");
            StandInPlayer bob = harness.join("Bob");
            Harness.Client aliceClient = harness.connect(alice);
            Harness.Client bobClient = harness.connect(bob);
            // The join-game packet sent to Alice makes her a spectator in the overworld, and
            // moveTo puts her feet at height 64.
            Harness.sent(alice, new WrapperPlayServerJoinGame(1, GameMode.SPECTATOR, "overworld"));
            Harness.moveTo(alice, 0, 64, 0);
            place(bob, "overworld", 2, 3, 64, 0);
            aliceClient.speak(false);
            PacketReader sound = bobClient.receive(4, 5000);
            // Skips the first 40 bytes of packet 4 so that the next long holds the y coordinate as
            // double bits: 64 plus 1.62 at eye height gives 65.62.
            sound.readRaw(32 + 8);
            assertEquals(65.62, Double.longBitsToDouble(sound.readLong()), 1e-9);
        }
    }

    @Test
    void forceMutedAudioReachesNobodyAndLegacyClientsAreToldOnce() throws Exception {
        try (Harness harness = Harness.started(root, "legacy_clients=true")) {
            StandInPlayer alice = harness.join("Alice");
            StandInPlayer bob = harness.join("Bob");
            // Alice is denied veloice.speak and uses the version 20 handshake, which
            // legacy_clients=true allows.
            alice.setPermission("veloice.speak", Tristate.FALSE);
            Harness.Client aliceClient = harness.handshake(alice, 20);
            aliceClient.connect();
            Harness.Client bobClient = harness.connect(bob);
            place(alice, "overworld", 1, 0, 64, 0);
            place(bob, "overworld", 2, 3, 64, 0);
            bobClient.speak(false);
            // The denial blocks only her speaking: she still hears Bob as packet 2.
            assertTrue(aliceClient.hears(2));
            // Her two sound packets reach nobody, yet the action bar list holds the no-permission
            // message once, not once per packet.
            aliceClient.speak(false);
            aliceClient.speak(false);
            assertTrue(bobClient.hearsNothing());
            assertEquals(List.of(Component.translatable("message.voicechat.no_speak_permission")), alice.actionBars());
        }
    }

    @Test
    void voicePacketsPastOneHundredASecondDisconnect() throws Exception {
        try (Harness harness = Harness.started(root, "packet_queue_size=1024")) {
            StandInPlayer alice = harness.join("Alice");
            Harness.Client client = harness.connect(alice);
            // Fires 300 packet 8 in a burst, far past a hundred a second. await polls until
            // Alice's connection is inactive, and the kick must carry its reason and leave no
            // ERROR in the log.
            for (int i = 0; i < 300; i++) {
                client.send(8, new PacketWriter());
            }
            Harness.await(() -> !alice.isActive());
            assertEquals(Component.text("Kicked for exceeding packet rate limit"), alice.disconnectReason());
            assertFalse(harness.logged("ERROR"));
        }
    }
}

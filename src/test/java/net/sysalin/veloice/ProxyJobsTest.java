package net.sysalin.veloice;

import static net.sysalin.veloice.Harness.await;
import static net.sysalin.veloice.Harness.last;
import static net.sysalin.veloice.Harness.place;
import static net.sysalin.veloice.Harness.sent;
import static net.sysalin.veloice.Harness.received;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientVehicleMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCamera;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChangeGameState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRespawn;
import com.velocitypowered.api.event.connection.DisconnectEvent.LoginStatus;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysalin.veloice.protocol.Channels;
import net.sysalin.veloice.protocol.PacketReader;
import net.sysalin.veloice.protocol.PacketWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Jobs of the plug-in's life on the proxy: start, refusal, shutdown, configuration, players, gate, positions. */
class ProxyJobsTest {

    @TempDir
    Path root;

    @Test
    void startWritesTheConfigRegistersTheChannelsAndBinds() throws Exception {
        // With no overrides, the written config must equal the bundled resource byte for byte.
        try (Harness harness = Harness.started(root)) {
            byte[] bundled;
            try (InputStream stream = getClass().getClassLoader().getResourceAsStream("config.properties")) {
                bundled = stream.readAllBytes();
            }
            assertEquals(new String(bundled), Files.readString(harness.dataDirectory.resolve("config.properties")));
            Set<String> channels = harness.proxy.registeredChannels().stream()
                    .map(ChannelIdentifier::getId).collect(Collectors.toSet());
            assertEquals(Channels.ALL, channels);
            // Pins the size of Channels.ALL.
            assertEquals(17, channels.size());
            // The port comes from the secret message, which tells the test where the voice server
            // bound.
            int port = harness.handshake(harness.join("Alice"), 21).port;
            assertTrue(harness.logged("Voice chat started on UDP 127.0.0.1:" + port), harness.log.toString());
            // Created unbound so bind can be tried; it must fail while the voice server holds the
            // port.
            try (DatagramSocket taken = new DatagramSocket(null)) {
                assertThrows(BindException.class, () -> taken.bind(new InetSocketAddress("127.0.0.1", port)));
            }
        }
    }

    @Test
    void refusesToRunBesideTheVoicechatPlugin() throws Exception {
        // Built without starting, so the voicechat plug-in is marked loaded before this plug-in
        // loads.
        try (Harness harness = new Harness(root, 0)) {
            harness.proxy.markLoaded("voicechat");
            harness.start();
            assertTrue(harness.logged("ERROR Veloice replaces"), harness.log.toString());
            assertTrue(harness.proxy.registeredChannels().isEmpty());
            assertFalse(Files.exists(harness.dataDirectory.resolve("config.properties")));
            StandInPlayer alice = harness.join("Alice");
            // True means the message passed through the proxy, while the message test below sees
            // false once the plug-in runs; no secret comes back.
            assertTrue(harness.send(alice, "voicechat:request_secret", new PacketWriter().writeInt(21)));
            assertTrue(alice.pluginMessages("voicechat:secret").isEmpty());
        }
    }

    @Test
    void shutdownFreesThePortAndLeavesAnInstalledPacketEventsRunning() throws Exception {
        // Not in try-with-resources, so shutdown can run on its own before close.
        Harness harness = Harness.started(root);
        int port = harness.handshake(harness.join("Alice"), 21).port;
        harness.proxy.shutdown();
        // Polls until the port can be bound again, since its release may lag the shutdown call.
        await(() -> {
            try (DatagramSocket free = new DatagramSocket(new InetSocketAddress("127.0.0.1", port))) {
                return true;
            } catch (SocketException e) {
                return false;
            }
        });
        // The Harness installed PacketEvents, so the plug-in must leave it initialized.
        assertTrue(PacketEvents.getAPI().isInitialized());
        // close shuts the proxy down a second time, and the log must still hold no ERROR line.
        harness.close();
        assertFalse(harness.logged("ERROR"), harness.log.toString());
    }

    @Test
    void configOverridesAreReadAndInvalidValuesFallBackWithAWarning() throws Exception {
        // max_voice_distance and codec are accepted; mtu_size, keep_alive and enable_groups are
        // invalid and fall back.
        String[] lines = {"max_voice_distance=30", "codec=audio", "mtu_size=4096", "keep_alive=soon", "enable_groups=maybe"};
        try (Harness harness = Harness.started(root, lines)) {
            PacketReader settings = harness.handshake(harness.join("Alice"), 21).settings;
            // After the UUID come codec byte, MTU int, distance as double bits in a long,
            // keep-alive int and groups boolean: 4096 falls back to 1024, soon to 1000 and maybe
            // to true, while codec=audio gives 1 with no warning.
            settings.readUuid();
            assertEquals(1, settings.readByte());
            assertEquals(1024, settings.readInt());
            assertEquals(30.0, Double.longBitsToDouble(settings.readLong()));
            assertEquals(1000, settings.readInt());
            assertTrue(settings.readBoolean());
            for (String key : new String[]{"mtu_size", "keep_alive", "enable_groups"}) {
                assertTrue(harness.logged("WARN Invalid value for '" + key + "'"), key);
            }
            // The file keeps the lines exactly as written, invalid ones included; fallbacks are
            // not written back.
            assertEquals(List.of(lines), Files.readAllLines(harness.dataDirectory.resolve("config.properties")));
        }
    }

    @Test
    void portAndBindAddressChooseWhereTheVoiceServerListens() throws Exception {
        int proxyPort;
        // Finds a free UDP port on loopback, then closes the probe so that number can be given to
        // the proxy.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            proxyPort = probe.getLocalPort();
        }
        // port=-1 makes the voice server listen on the proxy's own port, as the log line shows.
        try (Harness harness = new Harness(root.resolve("a"), proxyPort, "port=-1").start()) {
            assertTrue(harness.logged("UDP 127.0.0.1:" + proxyPort), harness.log.toString());
        }
        try (Harness harness = Harness.started(root.resolve("b"), "port=0", "bind_address=*")) {
            assertTrue(harness.logged("UDP 0.0.0.0:"), harness.log.toString());
        }
        try (Harness harness = Harness.started(root.resolve("c"), "port=0", "bind_address=localhost")) {
            assertTrue(harness.logged("UDP 127.0.0.1:"), harness.log.toString());
        }
        try (Harness harness = Harness.started(root.resolve("d"), "port=0", "bind_address=[not-an-address]")) {
            assertTrue(harness.logged("ERROR Failed to start"), harness.log.toString());
            assertTrue(harness.proxy.registeredChannels().isEmpty());
        }
    }

    @Test
    void aDisconnectEndsTheSessionAndTellsTheOtherClients() throws Exception {
        try (Harness harness = Harness.started(root, "legacy_clients=true")) {
            StandInPlayer alice = harness.join("Alice");
            StandInPlayer bob = harness.join("Bob");
            StandInPlayer carl = harness.join("Carl");
            harness.handshake(alice, 21);
            harness.handshake(carl, 18);
            // Bob never requested the secret, yet his disconnect is announced: remove_state to the
            // version 21 client and a player_state with the disconnected flag to the legacy one.
            harness.proxy.disconnect(bob, LoginStatus.SUCCESSFUL_LOGIN);
            assertEquals(bob.getUniqueId(), last(alice, "voicechat:remove_state").readUuid());
            PacketReader state = last(carl, "voicechat:player_state");
            // Skips the voice-disabled boolean of the legacy layout.
            state.readBoolean();
            assertTrue(state.readBoolean(), "disconnected");
            assertEquals(bob.getUniqueId(), state.readUuid());

            // A CONFLICTING_LOGIN disconnect leaves Carl's session in place: no second
            // remove_state, and a fresh handshake still lists him.
            harness.proxy.disconnect(carl, LoginStatus.CONFLICTING_LOGIN);
            assertEquals(1, alice.pluginMessages("voicechat:remove_state").size());
            harness.handshake(alice, 21);
            assertEquals(2, last(alice, "voicechat:states").readInt(), "Alice and Carl");
        }
    }

    @Test
    void forcedVoiceChatKicksPlayersWithoutACompatibleClient() throws Exception {
        try (Harness harness = Harness.started(root, "force_voice_chat=true", "login_timeout=300")) {
            StandInPlayer alice = harness.join("Alice");
            StandInPlayer bob = harness.join("Bob");
            harness.handshake(bob, 21);
            // Alice never requests the secret and must be kicked within the 30 seconds await
            // allows.
            await(() -> !alice.isActive());
            assertNotNull(alice.disconnectReason());
            // Bob, who completed the handshake, must still be connected after each one-second
            // wait, even after a refused version 99 request and a switch to the survival server.
            Thread.sleep(1000);
            assertTrue(bob.isActive());
            harness.send(bob, "voicechat:request_secret", new PacketWriter().writeInt(99));
            harness.proxy.connect(bob, "survival");
            Thread.sleep(1000);
            assertTrue(bob.isActive());
        }
    }

    @Test
    void voiceChatMessagesStopAtTheProxyAndOnlyPlayersReachTheControlSide() throws Exception {
        try (Harness harness = Harness.started(root)) {
            StandInPlayer alice = harness.join("Alice");
            byte[] request = new PacketWriter().writeInt(21).toByteArray();
            // False means the proxy kept the message; the request is answered with exactly one
            // secret.
            assertFalse(harness.proxy.messageFromPlayer(alice, "voicechat:request_secret", request));
            assertEquals(1, alice.pluginMessages("voicechat:secret").size());
            // The same request from the server is also stopped and not answered, so only players
            // reach the control side.
            assertFalse(harness.proxy.messageFromServer(alice, "voicechat:request_secret", request));
            assertEquals(1, alice.pluginMessages("voicechat:secret").size());
            // Other channels pass both ways; the one brand message Alice holds is the one the
            // server sent her.
            assertTrue(harness.proxy.messageFromPlayer(alice, "minecraft:brand", request));
            assertTrue(harness.proxy.messageFromServer(alice, "minecraft:brand", request));
            assertEquals(1, alice.pluginMessages("minecraft:brand").size());
        }
    }

    @Test
    void gamePacketsKeepWorldPositionGameModeAndCameraCurrent() throws Exception {
        try (Harness harness = Harness.started(root, "spectator_player_possession=true")) {
            StandInPlayer alice = harness.join("Alice");
            StandInPlayer bob = harness.join("Bob");
            Harness.Client aliceClient = harness.connect(alice);
            Harness.Client bobClient = harness.connect(bob);
            // Same world, ten blocks apart, entity ids 1 and 2, so Bob hears a type 2 player
            // sound.
            place(alice, "overworld", 1, 0, 64, 0);
            place(bob, "overworld", 2, 10, 64, 0);
            aliceClient.speak(false);
            assertTrue(bobClient.hears(2));

            // A vehicle move also updates position: at 100 blocks away Bob hears nothing.
            received(bob, new WrapperPlayClientVehicleMove(new Vector3d(100, 64, 0)));
            aliceClient.speak(false);
            assertTrue(bobClient.hearsNothing(), "out of range");

            // Back at the same coordinates but respawned in the nether, Bob is in another
            // dimension and hears nothing.
            sent(bob, new WrapperPlayServerRespawn("nether", GameMode.SURVIVAL));
            Harness.moveTo(bob, 10, 64, 0);
            aliceClient.speak(false);
            assertTrue(bobClient.hearsNothing(), "another dimension");

            // Game mode 3 is spectator and the camera targets entity 2, Bob's id from place; Alice
            // now reaches Bob across dimensions as a type 3 sound.
            sent(alice, new WrapperPlayServerChangeGameState(WrapperPlayServerChangeGameState.Reason.CHANGE_GAME_MODE, 3));
            sent(alice, new WrapperPlayServerCamera(2));
            aliceClient.speak(false);
            assertTrue(bobClient.hears(3), "the spectated player");
        }
    }
}

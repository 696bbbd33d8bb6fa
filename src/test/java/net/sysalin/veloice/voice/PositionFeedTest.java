/*
 * Checks how PacketEventsHook feeds a PlayerSession from PacketEvents. Started standalone, it sets
 * up an instance of its own and terminates it on stop; started as installed, it only adds a
 * listener to the shared instance and removes it again. The helpers push send and receive events
 * for the session's user through whichever instance PacketEvents.getAPI() holds at that moment, so
 * the last setAPI decides which listeners see them.
 */
package net.sysalin.veloice.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChangeGameState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerJoinGame;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRespawn;
import com.velocitypowered.api.plugin.PluginContainer;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.sysalin.veloice.packetevents.PacketEventsHook;
import net.sysalin.veloice.packetevents.PacketFeed;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import standin.StandInProxy;

/** The position feed on PacketEvents, standalone or installed, and the rules of what its packets change. */
class PositionFeedTest {

    @TempDir
    static Path root;

    private final PlayerSession session = new PlayerSession(UUID.randomUUID(), "Alice", 0);
    private final SessionRegistry sessions = new SessionRegistry();
    private final StandInProxy proxy = new StandInProxy(new InetSocketAddress("127.0.0.1", 0), root);
    private final PluginContainer container = () -> Optional::empty;

    /**
     * Simulates a packet from the server to the player, such as a join-game or respawn packet.
     */
    private void sent(PacketWrapper<?> packet) {
        PacketEvents.getAPI().getEventManager().callEvent(new PacketSendEvent(new User(session.id), packet));
    }

    /**
     * Simulates a packet from the player; a rotation-only packet carries no location at all.
     */
    private void moved(PacketType.Play.Client type, double x) {
        PacketEvents.getAPI().getEventManager().callEvent(new PacketReceiveEvent(new User(session.id),
                new WrapperPlayClientPlayerFlying(type, type == PacketType.Play.Client.PLAYER_ROTATION ? null : new Location(x, 64, 0))));
    }

    /**
     * Registers the session before the hook starts; the flag chooses between the shared instance
     * and a standalone one.
     */
    private PacketFeed start(boolean installed) {
        sessions.add(session);
        return PacketEventsHook.start(proxy, container, LoggerFactory.getLogger("veloice"), root, sessions, installed);
    }

    @Test
    void standaloneRunsItsOwnInstanceAndStopTerminatesOnlyThat() {
        // installPacketEvents sets a shared instance; a standalone start replaces it with another,
        // initialised one, and the position packet reaches the session through it.
        proxy.installPacketEvents();
        PacketEventsAPI<?> installed = PacketEvents.getAPI();
        PacketFeed feed = start(false);
        PacketEventsAPI<?> own = PacketEvents.getAPI();
        assertNotSame(installed, own);
        assertTrue(own.isInitialized());
        moved(PacketType.Play.Client.PLAYER_POSITION, 1);
        assertEquals(new Position(1, 64, 0), session.position());
        feed.stop();
        assertTrue(own.isTerminated());

        // After the shared instance is restored, an installed start and stop leaves it initialised
        // and drops only the feed's listener, so a later move keeps x at 1.
        PacketEvents.setAPI(installed);
        start(true).stop();
        moved(PacketType.Play.Client.PLAYER_POSITION, 2);
        assertEquals(new Position(1, 64, 0), session.position(), "the listener is gone");
        assertTrue(installed.isInitialized());
    }

    @Test
    void onlyADimensionChangeOrPositionPacketChangesThePosition() {
        proxy.installPacketEvents();
        start(true);
        session.enterBackend("lobby");
        sent(new WrapperPlayServerJoinGame(1, GameMode.SURVIVAL, "overworld"));
        // The join-game and a moving packet set the position; rotation-only and a respawn with no
        // dimension or the same dimension keep it.
        moved(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION, 1);
        moved(PacketType.Play.Client.PLAYER_ROTATION, 0);
        sent(new WrapperPlayServerRespawn(null, GameMode.SURVIVAL));
        // The same-dimension respawn still applies its game mode, which makes the session a
        // spectator.
        sent(new WrapperPlayServerRespawn("overworld", GameMode.SPECTATOR));
        assertEquals(new Position(1, 64, 0), session.position());
        assertTrue(session.isSpectator());
        // Among game-state reasons only CHANGE_GAME_MODE alters spectator status; rain leaves it
        // unchanged.
        sent(new WrapperPlayServerChangeGameState(WrapperPlayServerChangeGameState.Reason.BEGIN_RAINING, 1));
        assertTrue(session.isSpectator(), "another reason");
        sent(new WrapperPlayServerChangeGameState(WrapperPlayServerChangeGameState.Reason.CHANGE_GAME_MODE, 1));
        assertFalse(session.isSpectator());
        // A respawn into another dimension clears the position to null.
        sent(new WrapperPlayServerRespawn("nether", GameMode.SURVIVAL));
        assertNull(session.position());
    }
}

package net.sysalin.veloice;

import static net.sysalin.veloice.Harness.await;
import static net.sysalin.veloice.Harness.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.permission.Tristate;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.sysalin.veloice.protocol.PacketReader;
import net.sysalin.veloice.protocol.PacketWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Jobs of the control side: secret handshake, client state, groups, permissions, control rate limit. */
class ControlJobsTest {

    @TempDir
    Path root;

    /**
     * Builds a create_group payload: the name, a boolean saying whether a password follows, the
     * password only then, and the type as a short. A null password writes none, while an empty
     * string still writes one.
     */
    private static PacketWriter group(String name, String password, int type) {
        PacketWriter writer = new PacketWriter().writeString(name).writeBoolean(password != null);
        if (password != null) {
            writer.writeString(password);
        }
        return writer.writeShort(type);
    }

    /**
     * Always claims a password, so each join attempt is checked against the group's password.
     */
    private static PacketWriter join(UUID group, String password) {
        return new PacketWriter().writeUuid(group).writeBoolean(true).writeString(password);
    }

    /**
     * Reads the first byte of the newest state message the receiver got; that state may describe
     * another player, not the receiver.
     */
    private static int flagsOf(StandInPlayer receiver) {
        return last(receiver, "voicechat:state").readByte();
    }

    @Test
    void secretHandshakeSendsStatesGroupsSecretAndGroupInEachProtocolsLayout() throws Exception {
        // voice_host=24454 reaches clients as a string in the settings; the version 18 client is
        // also given it as its port, while versions 21 and 20 share the port they get.
        try (Harness harness = Harness.started(root.resolve("a"), "legacy_clients=true", "voice_host=24454")) {
            StandInPlayer alice = harness.join("Alice");
            StandInPlayer bob = harness.join("Bob");
            StandInPlayer carl = harness.join("Carl");
            Harness.Client aliceClient = harness.handshake(alice, 21);
            assertEquals(3, last(alice, "voicechat:states").readInt());
            PacketReader settings = aliceClient.settings;
            assertEquals(alice.getUniqueId(), settings.readUuid());
            // Skips 1+4+8+4+1 = 18 bytes: codec byte, MTU int, distance long, keep-alive int and
            // groups boolean, the fields the configuration test in ProxyJobsTest reads one by one.
            settings.readRaw(1 + 4 + 8 + 4 + 1);
            assertEquals("24454", settings.readString(64));
            assertTrue(settings.readBoolean(), "allow_recording");

            harness.send(alice, "voicechat:create_group", group("team", null, 0));
            UUID team = last(alice, "voicechat:add_group").readUuid();
            // Bob requests the secret only after the group exists and is still expected to learn
            // of it.
            Harness.Client bobClient = harness.handshake(bob, 20);
            assertEquals(aliceClient.port, bobClient.port);
            assertEquals(team, last(bob, "voicechat:add_group").readUuid());
            assertEquals(3, last(bob, "voicechat:states").readInt());
            Harness.Client carlClient = harness.handshake(carl, 18);
            assertEquals(24454, carlClient.port);
            // A legacy client gets the player list on player_states, still counting three players.
            assertEquals(3, last(carl, "voicechat:player_states").readInt());
            // Cleared so that last waits for the joined_group of the repeated handshake, which
            // tells Alice the group she created and is still in.
            alice.pluginMessages("voicechat:joined_group").clear();
            harness.handshake(alice, 21);
            PacketReader joined = last(alice, "voicechat:joined_group");
            assertTrue(joined.readBoolean());
            assertEquals(team, joined.readUuid());
        }
        // Without legacy_clients, versions 18, 20 and 19 are all refused: no secret, but one chat
        // notice each, naming the minimum client release.
        try (Harness harness = Harness.started(root.resolve("b"))) {
            StandInPlayer alice = harness.join("Alice");
            for (int version : new int[]{18, 20, 19}) {
                harness.send(alice, "voicechat:request_secret", new PacketWriter().writeInt(version));
            }
            assertTrue(alice.pluginMessages("voicechat:secret").isEmpty());
            assertEquals(3, alice.messages().size());
            TranslatableComponent notice = (TranslatableComponent) alice.messages().get(0);
            assertEquals("message.voicechat.incompatible_version", notice.key());
            assertEquals(Component.text("2.7.x or newer"), notice.arguments().get(0).asComponent());
        }
    }

    @Test
    void clientStateIsBroadcastOncePerChangeInEachProtocolsLayout() throws Exception {
        try (Harness harness = Harness.started(root, "legacy_clients=true")) {
            StandInPlayer alice = harness.join("Alice");
            StandInPlayer carl = harness.join("Carl");
            StandInPlayer dave = harness.join("Dave");
            harness.handshake(alice, 21);
            harness.handshake(carl, 18);
            List<byte[]> aliceStates = alice.pluginMessages("voicechat:state");
            List<byte[]> carlStates = carl.pluginMessages("voicechat:player_state");
            // The lists keep filling as messages arrive, so clearing them here counts only states
            // caused by the changes below.
            aliceStates.clear();
            carlStates.clear();

            // Two booleans, muted then disabled, as the flags below show.
            PacketWriter mutedOnly = new PacketWriter().writeBoolean(true).writeBoolean(false);
            harness.send(alice, "voicechat:client_state", mutedOnly);
            // Sent twice, counted once: an unchanged state is not broadcast again.
            harness.send(alice, "voicechat:client_state", mutedOnly);
            assertEquals(1, aliceStates.size());
            assertEquals(0x01 | 0x10, flagsOf(alice), "muted, voice disconnected");
            // Legacy layout: voice-disabled boolean, disconnected boolean, UUID, then a name of at
            // most 16 characters.
            PacketReader legacy = last(carl, "voicechat:player_state");
            assertFalse(legacy.readBoolean(), "voice disabled");
            assertTrue(legacy.readBoolean(), "disconnected");
            assertEquals(alice.getUniqueId(), legacy.readUuid());
            assertEquals("Alice", legacy.readString(16));

            // One legacy boolean maps to the 0x04 disabled flag that the version 21 client sees.
            harness.send(carl, "voicechat:update_state", new PacketWriter().writeBoolean(true));
            assertEquals(0x04 | 0x10, flagsOf(alice), "disabled, voice disconnected");
            // Dave never requested the secret, so counts staying at two show his report is not
            // broadcast.
            harness.send(dave, "voicechat:client_state", mutedOnly);
            assertEquals(2, aliceStates.size());
            assertEquals(2, carlStates.size());
        }
    }

    @Test
    void groupsAreCreatedJoinedWithTheirPasswordLeftAndRemovedWhenEmpty() throws Exception {
        try (Harness harness = Harness.started(root)) {
            StandInPlayer alice = harness.join("Alice");
            StandInPlayer bob = harness.join("Bob");
            harness.handshake(alice, 21);
            harness.handshake(bob, 21);
            // Refused: a leading space, 25 characters (one past the 24 that add_group is read
            // with), and an empty password; none reaches Bob.
            harness.send(alice, "voicechat:create_group", group(" team", null, 0));
            harness.send(alice, "voicechat:create_group", group("a name of twenty-five chr", null, 0));
            harness.send(alice, "voicechat:create_group", group("team", "", 0));
            assertTrue(bob.pluginMessages("voicechat:add_group").isEmpty());

            harness.send(alice, "voicechat:create_group", group("team", "secret", 7));
            PacketReader added = last(bob, "voicechat:add_group");
            UUID team = added.readUuid();
            assertEquals("team", added.readString(24));
            assertTrue(added.readBoolean(), "has a password");
            // Two bytes before the type that this test does not check.
            added.readRaw(2);
            assertEquals(0, added.readShort(), "type 7 folded to normal");

            // A wrong password gives a false join, then a true flag marking the password error.
            harness.send(bob, "voicechat:set_group", join(team, "wrong"));
            PacketReader refused = last(bob, "voicechat:joined_group");
            assertFalse(refused.readBoolean());
            assertTrue(refused.readBoolean(), "wrong password");
            harness.send(bob, "voicechat:set_group", join(team, "secret"));
            PacketReader joined = last(bob, "voicechat:joined_group");
            assertTrue(joined.readBoolean());
            assertEquals(team, joined.readUuid());

            // Alice leaves while Bob remains, so the group stays; only when Bob, its last member,
            // leaves is Alice told to remove it.
            harness.send(alice, "voicechat:leave_group", new PacketWriter());
            assertFalse(last(alice, "voicechat:joined_group").readBoolean());
            assertTrue(alice.pluginMessages("voicechat:remove_group").isEmpty());
            harness.send(bob, "voicechat:leave_group", new PacketWriter());
            assertEquals(team, last(alice, "voicechat:remove_group").readUuid());
        }
    }

    @Test
    void groupRequestsAreIgnoredWhenGroupsAreOffAndRefusedWithoutPermission() throws Exception {
        // With groups off the request is dropped silently, unlike the missing permission below,
        // which gives an action bar.
        try (Harness harness = Harness.started(root.resolve("a"), "enable_groups=false")) {
            StandInPlayer alice = harness.join("Alice");
            harness.handshake(alice, 21);
            harness.send(alice, "voicechat:create_group", group("team", null, 0));
            assertTrue(alice.pluginMessages("voicechat:add_group").isEmpty());
            assertTrue(alice.actionBars().isEmpty());
        }
        try (Harness harness = Harness.started(root.resolve("b"))) {
            StandInPlayer alice = harness.join("Alice");
            alice.setPermission("veloice.groups", Tristate.FALSE);
            harness.handshake(alice, 21);
            harness.send(alice, "voicechat:create_group", group("team", null, 0));
            assertTrue(alice.pluginMessages("voicechat:add_group").isEmpty());
            assertEquals(Component.translatable("message.voicechat.no_group_permission"), alice.actionBars().get(0));
        }
    }

    @Test
    void missingPermissionsForceMuteOrDisableAndLaterChangesArePickedUp() throws Exception {
        try (Harness harness = Harness.started(root)) {
            StandInPlayer alice = harness.join("Alice");
            StandInPlayer bob = harness.join("Bob");
            // Speaking is denied before either client connects, so Bob's first state about Alice
            // already has 0x02 and no 0x10.
            alice.setPermission("veloice.speak", Tristate.FALSE);
            harness.connect(bob);
            harness.connect(alice);
            assertEquals(0x02, flagsOf(bob), "force muted, voice connected");
            // Listening is taken away with no new message from Alice; await polls until Bob's
            // newest state gains 0x08.
            alice.setPermission("veloice.listen", Tristate.FALSE);
            await(() -> flagsOf(bob) == (0x02 | 0x08));
        }
    }

    @Test
    void controlMessagesPastTheRateLimitDisconnectUnlessThereIsNoLimit() throws Exception {
        PacketWriter request = new PacketWriter().writeInt(21);
        // Four requests back to back against a limit of three: the fourth kicks the player.
        try (Harness harness = Harness.started(root.resolve("a"), "control_rate_limit=3")) {
            StandInPlayer alice = harness.join("Alice");
            for (int i = 0; i < 4; i++) {
                harness.send(alice, "voicechat:request_secret", request);
            }
            assertFalse(alice.isActive());
            assertEquals(Component.text("Kicked for exceeding packet rate limit"), alice.disconnectReason());
        }
        // A limit of 0 turns limiting off.
        try (Harness harness = Harness.started(root.resolve("b"), "control_rate_limit=0")) {
            StandInPlayer alice = harness.join("Alice");
            for (int i = 0; i < 50; i++) {
                harness.send(alice, "voicechat:request_secret", request);
            }
            assertTrue(alice.isActive());
        }
    }
}

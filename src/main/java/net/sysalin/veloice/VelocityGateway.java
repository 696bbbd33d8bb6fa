/*
 * Carries out the PlayerGateway calls from the voice core on Velocity, resolving each UUID through
 * the proxy at call time. When the player is not online, every send or disconnect does nothing and
 * isAllowed returns false. The channel identifiers are built once in the constructor from
 * Channels.ALL. They are reused for outgoing messages and exposed so Veloice can register them
 * with the channel registrar.
 */
package net.sysalin.veloice;

import com.velocitypowered.api.network.ProtocolState;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.sysalin.veloice.protocol.Channels;
import net.sysalin.veloice.voice.PlayerGateway;
import net.kyori.adventure.text.Component;

/** The Velocity backend of the plugin-message gateway. */
final class VelocityGateway implements PlayerGateway {

    private static final String CLIENT_MOD_NAME = "Simple Voice Chat";
    private final ProxyServer proxy;
    /**
     * Keyed by the raw channel string, so sendPluginMessage maps the core's channel names to
     * identifiers without parsing them again.
     */
    private final Map<String, MinecraftChannelIdentifier> identifiers = new HashMap<>();

    VelocityGateway(ProxyServer proxy) {
        this.proxy = proxy;
        for (String channel : Channels.ALL) {
            this.identifiers.put(channel, MinecraftChannelIdentifier.from(channel));
        }
    }

    Iterable<MinecraftChannelIdentifier> identifiers() {
        return this.identifiers.values();
    }

    @Override
    public void sendPluginMessage(UUID player, String channel, byte[] payload) {
        this.proxy.getPlayer(player).ifPresent(target -> {
            // Only sent while the player is in the play state.
            if (target.getProtocolState() == ProtocolState.PLAY) {
                target.sendPluginMessage(this.identifiers.get(channel), payload);
            }
        });
    }

    @Override
    public boolean isAllowed(UUID player, String permission) {
        // Only an explicit FALSE denies: an unset permission (UNDEFINED) counts as allowed, while
        // an offline player is denied.
        return this.proxy.getPlayer(player)
                .map(target -> target.getPermissionValue(permission) != Tristate.FALSE)
                .orElse(false);
    }

    @Override
    public void sendActionBarTranslation(UUID player, String translationKey) {
        this.proxy.getPlayer(player).ifPresent(target -> target.sendActionBar(Component.translatable(translationKey)));
    }

    @Override
    public void sendIncompatibleVersionNotice(UUID player, String requiredVersion) {
        // Clients that lack the translation key show the fallback text; its two %s placeholders
        // take the required version and then the mod name, in argument order.
        this.proxy.getPlayer(player).ifPresent(target -> target.sendMessage(Component.translatable()
                .key("message.voicechat.incompatible_version")
                .fallback("Your voice chat client version is not compatible with the server-side version.\nPlease install version %s of %s.")
                .arguments(Component.text(requiredVersion), Component.text(CLIENT_MOD_NAME))
                .build()));
    }

    @Override
    public void disconnect(UUID player, String reason) {
        this.proxy.getPlayer(player).ifPresent(target -> target.disconnect(Component.text(reason)));
    }
}

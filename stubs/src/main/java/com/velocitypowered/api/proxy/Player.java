/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.network.ProtocolState;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

/** A connected player; as an Audience it takes chat and action-bar messages. */
public interface Player extends ChannelMessageSource, Audience {

    UUID getUniqueId();

    String getUsername();

    ProtocolState getProtocolState();

    Tristate getPermissionValue(String permission);

    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);

    boolean isActive();

    void disconnect(Component reason);
}

/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.proxy.messages;

/** Whatever can send a plugin message: a player or a backend connection. */
public interface ChannelMessageSource {
}

/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/** A player's connection to a backend server. */
public interface ServerConnection extends ChannelMessageSource {
}

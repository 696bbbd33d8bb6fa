/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.proxy.messages;

public interface ChannelRegistrar {

    void register(ChannelIdentifier... identifiers);
}

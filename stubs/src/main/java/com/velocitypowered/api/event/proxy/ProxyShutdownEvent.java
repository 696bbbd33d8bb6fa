/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}

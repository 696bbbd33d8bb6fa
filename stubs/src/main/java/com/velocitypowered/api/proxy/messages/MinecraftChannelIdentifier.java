/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.proxy.messages;

/** A channel named namespace:name. */
public final class MinecraftChannelIdentifier implements ChannelIdentifier {

    private final String namespace;
    private final String name;

    private MinecraftChannelIdentifier(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public static MinecraftChannelIdentifier from(String identifier) {
        int colon = identifier.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("Identifier has no namespace: " + identifier);
        }
        return new MinecraftChannelIdentifier(identifier.substring(0, colon), identifier.substring(colon + 1));
    }

    @Override
    public String getId() {
        return namespace + ":" + name;
    }
}

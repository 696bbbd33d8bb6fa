/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/** A plugin message passing the proxy; it is forwarded unless a listener marks it handled. */
public final class PluginMessageEvent {

    private final ChannelMessageSource source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    public PluginMessageEvent(ChannelMessageSource source, ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public ChannelMessageSource getSource() {
        return source;
    }

    public ChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data;
    }

    public ForwardResult getResult() {
        return result;
    }

    public void setResult(ForwardResult result) {
        this.result = result;
    }

    public static final class ForwardResult {

        private final boolean forward;

        private ForwardResult(boolean forward) {
            this.forward = forward;
        }

        public boolean isAllowed() {
            return forward;
        }

        public static ForwardResult forward() {
            return new ForwardResult(true);
        }

        public static ForwardResult handled() {
            return new ForwardResult(false);
        }
    }
}

/*
 * Holds the plugin message channel names as constants under one shared namespace prefix, with the
 * legacy names kept beside their current ones.
 */
package net.sysalin.veloice.protocol;

import java.util.Set;

/**
 * Plugin message channel names spoken by the voice chat client.
 */
public final class Channels {

    private Channels() {
    }

    public static final String REQUEST_SECRET = "voicechat:request_secret";

    public static final String SECRET = "voicechat:secret";

    public static final String CLIENT_STATE = "voicechat:client_state";

    /** Older channel name of {@link #CLIENT_STATE}. */
    public static final String LEGACY_CLIENT_STATE = "voicechat:update_state";

    /**
     * V20 and V21 use STATE and STATES, while V18 uses the legacy pair instead, as
     * ClientProtocol.stateChannel and statesChannel choose.
     */
    public static final String STATE = "voicechat:state";

    public static final String STATES = "voicechat:states";

    /** Older channel name of {@link #STATE}. */
    public static final String LEGACY_STATE = "voicechat:player_state";

    /** Older channel name of {@link #STATES}. */
    public static final String LEGACY_STATES = "voicechat:player_states";

    public static final String REMOVE_STATE = "voicechat:remove_state";

    public static final String ADD_GROUP = "voicechat:add_group";

    public static final String REMOVE_GROUP = "voicechat:remove_group";

    public static final String JOIN_GROUP = "voicechat:set_group";

    public static final String CREATE_GROUP = "voicechat:create_group";

    public static final String LEAVE_GROUP = "voicechat:leave_group";

    public static final String JOINED_GROUP = "voicechat:joined_group";

    public static final String ADD_CATEGORY = "voicechat:add_category";

    public static final String REMOVE_CATEGORY = "voicechat:remove_category";

    /**
     * Every channel listed above. Set.of rejects duplicates, so a new constant whose name matches
     * an existing one would make class initialisation fail once it is added here.
     */
    public static final Set<String> ALL = Set.of(
            REQUEST_SECRET,
            SECRET,
            CLIENT_STATE,
            LEGACY_CLIENT_STATE,
            STATE,
            STATES,
            LEGACY_STATE,
            LEGACY_STATES,
            REMOVE_STATE,
            ADD_GROUP,
            REMOVE_GROUP,
            JOIN_GROUP,
            CREATE_GROUP,
            LEAVE_GROUP,
            JOINED_GROUP,
            ADD_CATEGORY,
            REMOVE_CATEGORY
    );
}

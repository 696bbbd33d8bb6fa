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

    /**
     * Concatenating two literals still gives a compile-time constant, so these names work in
     * switch labels and annotations.
     */
    public static final String REQUEST_SECRET = "voicechat:" + "request_secret";

    public static final String SECRET = "voicechat:" + "secret";

    public static final String UPDATE_STATE = "voicechat:" + "client_state";

    /** Older channel name of {@link #UPDATE_STATE}. */
    public static final String LEGACY_UPDATE_STATE = "voicechat:" + "update_state";

    /**
     * V20 and V21 use STATE and STATES, while V18 uses the legacy pair instead, as
     * ClientProtocol.stateChannel and statesChannel choose.
     */
    public static final String STATE = "voicechat:" + "state";

    public static final String STATES = "voicechat:" + "states";

    /** Older channel name of {@link #STATE}. */
    public static final String LEGACY_STATE = "voicechat:" + "player_state";

    /** Older channel name of {@link #STATES}. */
    public static final String LEGACY_STATES = "voicechat:" + "player_states";

    public static final String REMOVE_STATE = "voicechat:" + "remove_state";

    public static final String ADD_GROUP = "voicechat:" + "add_group";

    public static final String REMOVE_GROUP = "voicechat:" + "remove_group";

    public static final String JOIN_GROUP = "voicechat:" + "set_group";

    public static final String CREATE_GROUP = "voicechat:" + "create_group";

    public static final String LEAVE_GROUP = "voicechat:" + "leave_group";

    public static final String JOINED_GROUP = "voicechat:" + "joined_group";

    public static final String ADD_CATEGORY = "voicechat:" + "add_category";

    /**
     * Set.of in ALL rejects duplicates, so a new constant whose name matches an existing one would
     * make class initialisation fail once it is added to ALL.
     */
    public static final String REMOVE_CATEGORY = "voicechat:" + "remove_category";

    /** Every channel listed above. */
    public static final Set<String> ALL = Set.of(
            REQUEST_SECRET,
            SECRET,
            UPDATE_STATE,
            LEGACY_UPDATE_STATE,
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

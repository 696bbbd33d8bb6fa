/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public final class DisconnectEvent {

    private final Player player;
    private final LoginStatus loginStatus;

    public DisconnectEvent(Player player, LoginStatus loginStatus) {
        this.player = player;
        this.loginStatus = loginStatus;
    }

    public Player getPlayer() {
        return player;
    }

    public LoginStatus getLoginStatus() {
        return loginStatus;
    }

    public enum LoginStatus {
        SUCCESSFUL_LOGIN, CONFLICTING_LOGIN
    }
}

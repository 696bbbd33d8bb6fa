/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.permission;

public enum Tristate {
    TRUE, FALSE, UNDEFINED
}

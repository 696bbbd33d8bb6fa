/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {

    Optional<String> getVersion();
}

/* Stand-in for the Velocity API, which no registry here serves: only the members this project calls. */
package com.velocitypowered.api.plugin;

import java.nio.file.Path;

public interface PluginManager {

    boolean isLoaded(String id);

    PluginContainer ensurePluginContainer(Object plugin);

    void addToClasspath(Object plugin, Path path);
}

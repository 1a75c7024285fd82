// Stand-in for the host server's plug-in API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

import java.util.Collection;
import java.util.Collections;

public interface Plugin {
    PluginMetaData metadata();

    Collection<PluginModule> modules();

    default Collection<PreflightCheckModule> preflightCheckModules() {
        return Collections.emptyList();
    }
}

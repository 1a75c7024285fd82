// Stand-in for the host server's plug-in API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

/** Settings a plug-in needs before its modules are made; the host fills them from its settings. */
public interface PluginBootstrapConfig {
}

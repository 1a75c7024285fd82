// Stand-in for the host server's web interface settings API: the server that loads the plug-ins is not part of this project.
package org.graylog2.web;

import java.util.Map;

/** Gives the settings that a plug-in hands to the web interface under its key. */
public interface PluginUISettingsProvider {
    Map<String, Object> pluginSettings();
}

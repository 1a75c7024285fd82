// Stand-in for the host server's web interface settings API: the server that loads the plug-ins is not part of this project.
package org.graylog2.web;

/** Gives the settings that a plug-in hands to the web interface under its key. */
public interface PluginUISettingsProvider<T> {
    /** The settings, serialized to JSON for the web interface (a map, or a settings object). */
    T pluginSettings();
}

// Stand-in for the host server's plug-in API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

/** A bean of @Parameter fields that the host fills from its settings file. */
public interface PluginConfigBean {
}

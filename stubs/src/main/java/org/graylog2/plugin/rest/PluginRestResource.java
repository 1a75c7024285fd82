// Stand-in for the host server's plug-in API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.rest;

/** Marks a REST resource that a plug-in registers with addRestResource. */
public interface PluginRestResource {
}

// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.constraints;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A plug-in, by id, and the versions of it that a content pack needs. */
public record PluginVersionConstraint(@JsonProperty("plugin") String pluginId,
                                      @JsonProperty("version") String version) implements Constraint {
    public static final String TYPE_NAME = "plugin-version";

    /** The plug-in at its running version or higher. */
    public static PluginVersionConstraint of(org.graylog2.plugin.PluginMetaData pluginMetaData) {
        return new PluginVersionConstraint(pluginMetaData.getUniqueId(), ">=" + pluginMetaData.getVersion().getVersion());
    }
}

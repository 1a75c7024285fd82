// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.constraints;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.plugin.Version;

/** The server version a content pack needs, as a semantic version range such as ">=6.0.0". */
public record GraylogVersionConstraint(@JsonProperty("version") String version) implements Constraint {
    public static final String TYPE_NAME = "server-version";

    public static GraylogVersionConstraint of(Version version) {
        return new GraylogVersionConstraint(">=" + version.getVersion());
    }
}

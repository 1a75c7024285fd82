/*
 * Supplies the fixed name, id, description and link for the archive plugin, and reads both its own
 * version and the platform version it needs from one properties resource on the classpath.
 */
package org.zennoren.plugins.archive;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.Version;

public class ArchivePluginMetaData implements PluginMetaData {
    /**
     * Classpath resource read by both version methods, which look up the keys "version" and
     * "graylog.version" in it.
     */
    private static final String PLUGIN_PROPERTIES = "org.zennoren.plugins.graylog-plugin-archive/graylog-plugin.properties";

    @Override
    public String getUniqueId() {
        return "org.zennoren.plugins.archive.ArchivePlugin";
    }

    @Override
    public String getName() {
        return "ArchivePlugin";
    }

    @Override
    public String getAuthor() {
        return "Graylog, Inc.";
    }

    @Override
    public URI getURL() {
        return URI.create("https://www.zennoren.org/");
    }

    @Override
    public Version getVersion() {
        // If the resource or key cannot be read, the version falls back to 0.0.0 tagged "unknown".
        return Version.fromPluginProperties(getClass(), PLUGIN_PROPERTIES, "version", Version.from(0, 0, 0, "unknown"));
    }

    @Override
    public String getDescription() {
        return "Archive features for Graylog";
    }

    @Override
    public Version getRequiredVersion() {
        // Without the key, the required version is the version reported by the running classpath.
        return Version.fromPluginProperties(getClass(), PLUGIN_PROPERTIES, "graylog.version", Version.CURRENT_CLASSPATH);
    }

    @Override
    public Set<ServerStatus.Capability> getRequiredCapabilities() {
        return Collections.emptySet();
    }
}

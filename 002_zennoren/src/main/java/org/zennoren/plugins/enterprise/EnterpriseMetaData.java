/*
 * Supplies the metadata the server reads for the enterprise plug-in, with the EnterprisePlugin
 * class name as its unique id. Both versions come from the plug-in's plugin.properties resource.
 * The plug-in's own version falls back to 0.0.0 "unknown" when it cannot be read there. The
 * required server version falls back to the version found on the class path.
 */
package org.zennoren.plugins.enterprise;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.Version;

public class EnterpriseMetaData implements PluginMetaData {
    private static final String PLUGIN_PROPERTIES = "org.zennoren.plugins.enterprise/plugin.properties";

    @Override
    public String getUniqueId() {
        return EnterprisePlugin.class.getCanonicalName();
    }

    @Override
    public String getName() {
        return "Enterprise";
    }

    @Override
    public String getAuthor() {
        return "Zennoren";
    }

    @Override
    public URI getURL() {
        return URI.create("https://www.zennoren.org/");
    }

    @Override
    public Version getVersion() {
        return Version.fromPluginProperties(getClass(), PLUGIN_PROPERTIES, "version", Version.from(0, 0, 0, "unknown"));
    }

    @Override
    public String getDescription() {
        return "Enterprise features";
    }

    @Override
    public Version getRequiredVersion() {
        return Version.fromPluginProperties(getClass(), PLUGIN_PROPERTIES, "server.version", Version.CURRENT_CLASSPATH);
    }

    @Override
    public Set<ServerStatus.Capability> getRequiredCapabilities() {
        // An empty set places no capability requirement on the server.
        return Collections.emptySet();
    }
}

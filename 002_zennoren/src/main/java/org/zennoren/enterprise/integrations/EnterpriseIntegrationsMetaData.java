/*
 * Describes the plug-in to the host server with a fixed name, author, site and description, and
 * reads its own version and the server version it needs from a properties resource on the
 * classpath.
 */
package org.zennoren.enterprise.integrations;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.Version;

/** Metadata of the enterprise integrations plug-in. */
public class EnterpriseIntegrationsMetaData implements PluginMetaData {
    /**
     * Classpath path of the properties file that both getVersion and getRequiredVersion read,
     * under the keys "version" and "server.version".
     */
    private static final String PLUGIN_PROPERTIES = "org.zennoren.enterprise.integrations/plugin.properties";

    @Override
    public String getUniqueId() {
        // The ID is the plug-in class's fully qualified name, so moving or renaming that class
        // changes it.
        return EnterpriseIntegrationsPlugin.class.getCanonicalName();
    }

    @Override
    public String getName() {
        return "Enterprise Integrations";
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
        return "Enterprise integrations: cloud and security inputs, outputs, lookup data adapters and script notifications";
    }

    @Override
    public Version getRequiredVersion() {
        return Version.fromPluginProperties(getClass(), PLUGIN_PROPERTIES, "server.version", Version.CURRENT_CLASSPATH);
    }

    @Override
    public Set<ServerStatus.Capability> getRequiredCapabilities() {
        return Collections.emptySet();
    }
}

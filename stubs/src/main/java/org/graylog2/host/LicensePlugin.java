// Stand-in for the host server that loads the plug-ins (that server is not part of this project):
// the plug-in that brings the licence part's module into the host example.
package org.graylog2.host;

import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.Version;
import org.zennoren.plugins.license.LicensePluginModule;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class LicensePlugin implements Plugin {
    @Override
    public PluginMetaData metadata() {
        return new PluginMetaData() {
            @Override
            public String getUniqueId() {
                return LicensePlugin.class.getName();
            }

            @Override
            public String getName() {
                return "Licences";
            }

            @Override
            public String getAuthor() {
                return "host example";
            }

            @Override
            public URI getURL() {
                return URI.create("http://127.0.0.1/");
            }

            @Override
            public Version getVersion() {
                return Version.CURRENT_CLASSPATH;
            }

            @Override
            public String getDescription() {
                return "The licence part, loaded by the host example.";
            }

            @Override
            public Version getRequiredVersion() {
                return Version.CURRENT_CLASSPATH;
            }

            @Override
            public Set<ServerStatus.Capability> getRequiredCapabilities() {
                return Set.of();
            }
        };
    }

    @Override
    public Collection<PluginModule> modules() {
        return List.of(new LicensePluginModule());
    }
}

package org.zennoren.enterprise.integrations.configuration;

import com.github.joschi.jadconfig.Parameter;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.graylog2.plugin.PluginConfigBean;

/**
 * Settings of the enterprise integrations: the directory that script alerts and notifications may
 * run scripts from, and the web interface URL that script alerts link to.
 */
public class EnterpriseIntegrationsPluginConfiguration implements PluginConfigBean {
    public static final String SCRIPTS_DIRECTORY = "integrations_scripts_dir";
    public static final String INTERFACE_URL = "http_external_uri";

    @Parameter(value = SCRIPTS_DIRECTORY)
    private Path scriptsDirectory = Paths.get("data", "scripts");

    @Parameter(value = INTERFACE_URL)
    private URI interfaceUrl = URI.create("http://127.0.0.1:9000/");

    public Path getScriptsDirectory() {
        return scriptsDirectory;
    }

    public URI getInterfaceUrl() {
        return interfaceUrl;
    }
}

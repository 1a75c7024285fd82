package org.zennoren.enterprise.integrations;

import com.google.common.collect.ImmutableList;
import jakarta.inject.Inject;

import java.util.Collection;

import org.graylog2.Configuration;
import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.PluginModule;

/**
 * The enterprise integrations plug-in: installs EnterpriseIntegrationsModule. modules() reads the
 * injected server configuration, so it must run after injection.
 */
public class EnterpriseIntegrationsPlugin implements Plugin {
    @Inject
    protected Configuration configuration;

    @Override
    public PluginMetaData metadata() {
        return new EnterpriseIntegrationsMetaData();
    }

    @Override
    public Collection<PluginModule> modules() {
        return ImmutableList.of(new EnterpriseIntegrationsModule(configuration));
    }
}

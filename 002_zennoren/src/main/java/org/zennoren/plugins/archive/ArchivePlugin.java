package org.zennoren.plugins.archive;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Collection;

import org.graylog2.Configuration;
import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.PluginModule;

/**
 * Entry point for the plugin. It supplies the metadata and the only module this plugin
 * contributes; modules() reads the injected configuration, so it runs only after injection.
 */
public class ArchivePlugin implements Plugin {
    @Inject
    private ElasticsearchConfiguration elasticsearchConfiguration;

    @Inject
    private Configuration configuration;

    @Override
    public PluginMetaData metadata() {
        return new ArchivePluginMetaData();
    }

    @Override
    public Collection<PluginModule> modules () {
        return Arrays.<PluginModule>asList(new ArchivePluginModule(elasticsearchConfiguration, configuration));
    }
}

package org.zennoren.plugins.archive;

import java.util.Arrays;
import java.util.Collection;

import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.PluginModule;

/**
 * Entry point for the plugin. It supplies the metadata and the only module this plugin
 * contributes.
 */
public class ArchivePlugin implements Plugin {
    @Override
    public PluginMetaData metadata() {
        return new ArchivePluginMetaData();
    }

    @Override
    public Collection<PluginModule> modules () {
        return Arrays.<PluginModule>asList(new ArchivePluginModule());
    }
}

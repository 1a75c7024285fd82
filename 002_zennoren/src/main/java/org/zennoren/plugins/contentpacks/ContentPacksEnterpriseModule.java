package org.zennoren.plugins.contentpacks;

import org.graylog2.plugin.PluginModule;

/**
 * The content pack module of the enterprise plug-in. The content pack facades of the features are
 * registered by the features' own modules; this one registers nothing.
 */
public class ContentPacksEnterpriseModule extends PluginModule {
    @Override
    protected void configure() {
    }
}

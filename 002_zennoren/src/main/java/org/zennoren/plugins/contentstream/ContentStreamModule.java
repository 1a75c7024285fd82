package org.zennoren.plugins.contentstream;

import org.graylog2.plugin.PluginModule;

/**
 * The content stream module of the enterprise plug-in; it registers nothing.
 */
public class ContentStreamModule extends PluginModule {
    @Override
    protected void configure() {
    }
}

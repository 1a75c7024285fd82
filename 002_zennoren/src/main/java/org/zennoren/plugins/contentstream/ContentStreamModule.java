package org.zennoren.plugins.contentstream;

import org.graylog2.plugin.PluginModule;

/**
 * The content stream module of the enterprise plug-in; the parts hold nothing for it to register.
 */
public class ContentStreamModule extends PluginModule {
    @Override
    protected void configure() {
    }
}

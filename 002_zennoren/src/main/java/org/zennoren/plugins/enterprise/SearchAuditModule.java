package org.zennoren.plugins.enterprise;

import org.graylog2.plugin.PluginModule;

/**
 * The search audit module of the enterprise plug-in. The descriptors of the search audit events
 * are read by the audit log's event formatter; this module registers nothing.
 */
public class SearchAuditModule extends PluginModule {
    @Override
    protected void configure() {
    }
}

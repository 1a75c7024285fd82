package org.zennoren.plugins.enterprise;

import org.graylog2.plugin.PluginModule;

/**
 * The search audit module of the enterprise plug-in. The descriptors of the search audit events
 * are read by the audit log's event formatter; the parts hold nothing more for this module to
 * register.
 */
public class SearchAuditModule extends PluginModule {
    @Override
    protected void configure() {
    }
}

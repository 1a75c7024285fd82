package org.zennoren.plugins.enterprise.search.searchtypes;

import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.enterprise.search.widget.LogViewConfigDTO;

/**
 * Adds the log view: the log list search type and the configuration of its widget, both read and
 * written under the type name "logs".
 */
public class LogViewModule extends PluginModule {
    @Override
    protected void configure() {
        registerJacksonSubtype(LogsList.class, LogsList.NAME);
        registerJacksonSubtype(LogViewConfigDTO.class, LogsList.NAME);
    }
}

/*
 * Registers the widget export pieces with the server: the export request store as an injectable
 * binding and the widget export REST resource.
 */
package org.zennoren.plugins.widgetexport;

import org.zennoren.plugins.widgetexport.db.WidgetExportRequestsService;
import org.zennoren.plugins.widgetexport.rest.WidgetExportResource;
import org.graylog2.plugin.PluginModule;

public class WidgetExportModule extends PluginModule {
    @Override
    protected void configure() {
        bind(WidgetExportRequestsService.class);
        addRestResource(WidgetExportResource.class);
    }
}

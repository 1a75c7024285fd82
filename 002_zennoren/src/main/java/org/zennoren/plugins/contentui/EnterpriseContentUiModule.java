package org.zennoren.plugins.contentui;

import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.contentui.rest.EventTypeCategoryResource;
import org.zennoren.plugins.contentui.rest.ExternalActionResource;
import org.zennoren.plugins.contentui.rest.IndicatorTemplateResource;
import org.zennoren.plugins.contentui.rest.MessageSummaryTemplateResource;

/**
 * Registers the content UI resources (indicator and message summary templates, event type
 * categories, external actions) and their audit event types.
 */
public class EnterpriseContentUiModule extends PluginModule {
    @Override
    protected void configure() {
        addRestResource(IndicatorTemplateResource.class);
        addRestResource(MessageSummaryTemplateResource.class);
        addRestResource(EventTypeCategoryResource.class);
        addRestResource(ExternalActionResource.class);

        addAuditEventTypes(ContentUiAuditEventTypes.class);
    }
}

package org.zennoren.plugins.collections;

import org.graylog2.plugin.PluginModule;

/**
 * Collections of entities: their REST resource, audit event types and GRN types. The handlers
 * that take deleted entities out of collections are registered by EnterpriseSecurityModule.
 */
public class CollectionsModule extends PluginModule {
    @Override
    protected void configure() {
        addRestResource(CollectionsResource.class);
        addAuditEventTypes(CollectionAuditEventTypes.class);
        addGRNTypeProvider(CollectionGRNTypes.class);
    }
}

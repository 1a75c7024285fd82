/*
 * Registers the Sigma rule feature with the host: its configuration bean, audit event types,
 * permissions, REST resource, a periodical, and an event processor type keyed sigma-v1 with its
 * factory, configuration and parameter classes. It builds on ProcessorFunctionsModule rather than
 * PluginModule directly, and its configure method holds only registrations.
 */
package org.zennoren.plugins.securityapp.sigma;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.pipelineprocessor.functions.ProcessorFunctionsModule;
import org.zennoren.plugins.securityapp.sigma.audit.SigmaAuditEventTypes;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessor;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorParameters;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRulePermissions;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleResource;
import org.graylog2.plugin.PluginConfigBean;

public class SigmaModule extends ProcessorFunctionsModule {

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Collections.singleton(new SigmaConfiguration());
    }

    @Override
    protected void configure() {
        addAuditEventTypes(SigmaAuditEventTypes.class);

        addPermissions(SigmaRulePermissions.class);

        addRestResource(SigmaRuleResource.class);

        // event processor
        addEventProcessor("sigma-v1", SigmaEventProcessor.class, SigmaEventProcessor.Factory.class, SigmaEventProcessorConfig.class, SigmaEventProcessorParameters.class);

        // Adds SigmaRuleStatusSyncPeriodical to the host's scheduled tasks; this module does not
        // set when or how often it runs.
        addPeriodical(SigmaRuleStatusSyncPeriodical.class);
    }
}

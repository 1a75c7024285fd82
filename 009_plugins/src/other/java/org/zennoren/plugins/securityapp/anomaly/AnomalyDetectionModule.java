/*
 * Wires anomaly detection into the server: its configuration bean, eager singleton services, an
 * OpenSearch client binding, audit event types, two periodicals, a message codec and a content
 * pack entity facade.
 */
package org.zennoren.plugins.securityapp.anomaly;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.contentpack.VersionConstraintService;
import org.zennoren.plugins.pipelineprocessor.functions.ProcessorFunctionsModule;
import org.zennoren.plugins.securityapp.anomaly.audit.AnomalyDetectionAuditEventTypes;
import org.zennoren.plugins.securityapp.anomaly.contentpack.AdContentPackFacade;
import org.zennoren.plugins.securityapp.anomaly.retrieval.AnomalyRetrievalPeriodical;
import org.zennoren.plugins.securityapp.anomaly.retrieval.codec.AnomalyCodec;
import org.graylog2.plugin.PluginConfigBean;

public class AnomalyDetectionModule extends ProcessorFunctionsModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Collections.singleton(new AnomalyDetectionConfiguration());
    }

    @Override
    protected void configure() {
        // Eager singletons are built when the injector starts rather than on first use.
        bind(DetectorStatusSyncService.class).asEagerSingleton();
        bind(VersionConstraintService.class).asEagerSingleton();
        // Anything injecting the OpenSearchClient interface receives OpenSearchClientImpl.
        bind(OpenSearchClient.class).to(OpenSearchClientImpl.class);

        addAuditEventTypes(AnomalyDetectionAuditEventTypes.class);
        addPeriodical(AnomalyRetrievalPeriodical.class);
        addPeriodical(DetectorStatusSyncPeriodical.class);

        // The codec is registered under the name OpenSearchAnomaly, which inputs use to select it.
        addCodec("OpenSearchAnomaly", AnomalyCodec.class);
        // Content pack entities of the facade's TYPE_V1 are handled by AdContentPackFacade.
        addEntityFacade(AdContentPackFacade.TYPE_V1, AdContentPackFacade.class);
    }
}

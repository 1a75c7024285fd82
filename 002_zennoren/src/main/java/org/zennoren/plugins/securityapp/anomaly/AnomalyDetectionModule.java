/*
 * Wires the anomaly detection plugin into the server by binding its services, exposing the
 * detector REST resource, and registering an event processor type, the plugin's audit event types
 * and three migrations.
 */
package org.zennoren.plugins.securityapp.anomaly;

import org.zennoren.plugins.securityapp.anomaly.contentpack.VersionConstraintService;
import org.zennoren.plugins.migrations.V20230525141700_CreateDetectorEventDefinitions;
import org.zennoren.plugins.migrations.V20260306000000_MigrateAnomalyDetectionV1;
import org.zennoren.plugins.securityapp.anomaly.audit.AnomalyDetectionAuditEventTypes;
import org.zennoren.plugins.securityapp.anomaly.processor.AnomalyEventProcessor;
import org.zennoren.plugins.securityapp.anomaly.processor.AnomalyEventProcessorConfig;
import org.zennoren.plugins.securityapp.anomaly.processor.AnomalyEventProcessorParameters;
import org.zennoren.plugins.securityapp.anomaly.rest.DetectorResource;
import org.zennoren.plugins.securityapp.migrations.V20230420151000_RemoveRepositoryRoles;
import org.graylog2.plugin.PluginModule;

public class AnomalyDetectionModule extends PluginModule {

    @Override
    protected void configure() {
        // As an eager singleton, the constraint service is built when the injector starts rather
        // than on first use.
        bind(VersionConstraintService.class).asEagerSingleton();
        // Each injection of the adapter goes through the provider, so callers get the
        // implementation that matches the detected search version.
        bind(AnomalyClientAdapter.class).toProvider(AnomalyClientAdapterProvider.class);

        addRestResource(DetectorResource.class);

        // Registers the processor under the type name anomaly-v1, together with its factory,
        // config and parameter classes.
        addEventProcessor("anomaly-v1",
                AnomalyEventProcessor.class,
                AnomalyEventProcessor.Factory.class,
                AnomalyEventProcessorConfig.class,
                AnomalyEventProcessorParameters.class
        );

        addAuditEventTypes(AnomalyDetectionAuditEventTypes.class);
        addMigration(V20230420151000_RemoveRepositoryRoles.class);
        addMigration(V20230525141700_CreateDetectorEventDefinitions.class);
        addMigration(V20260306000000_MigrateAnomalyDetectionV1.class);
    }
}

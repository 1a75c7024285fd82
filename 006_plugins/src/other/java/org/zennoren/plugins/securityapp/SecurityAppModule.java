/*
 * Guice plugin module for the security app, wiring anomaly detection and security views into the
 * server. getConfigBeans contributes the anomaly detection configuration bean. configure binds the
 * services and OpenSearch client, then registers the REST resource, migrations, permissions, audit
 * event types, view resolver, periodicals, message codec and content pack facade.
 */
package org.zennoren.plugins.securityapp;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.securityapp.anomaly.AnomalyDetectionConfiguration;
import org.zennoren.plugins.securityapp.anomaly.DetectorStatusSyncPeriodical;
import org.zennoren.plugins.securityapp.anomaly.DetectorStatusSyncService;
import org.zennoren.plugins.securityapp.anomaly.OpenSearchClient;
import org.zennoren.plugins.securityapp.anomaly.OpenSearchClientImpl;
import org.zennoren.plugins.securityapp.anomaly.contentpack.AdContentPackFacade;
import org.zennoren.plugins.securityapp.anomaly.contentpack.VersionConstraintService;
import org.zennoren.plugins.securityapp.anomaly.rest.DetectorResource;
import org.zennoren.plugins.securityapp.anomaly.retrieval.AnomalyRetrievalPeriodical;
import org.zennoren.plugins.securityapp.anomaly.retrieval.codec.AnomalyCodec;
import org.zennoren.plugins.securityapp.dashboards.SecurityViewResolver;
import org.zennoren.plugins.securityapp.dashboards.V20220222140000_InitializeSecurityViews;
import org.zennoren.plugins.securityapp.migrations.V202203281850_CreateSecurityAppRoles;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;

public class SecurityAppModule extends PluginModule {

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // A single new bean instance is the only configuration this module contributes.
        return Collections.singleton(new AnomalyDetectionConfiguration());
    }

    @Override
    protected void configure() {
        // Eager singletons are built when the injector starts, not on first injection, and one
        // instance is shared by every injection point.
        bind(DetectorStatusSyncService.class).asEagerSingleton();
        bind(VersionConstraintService.class).asEagerSingleton();
        // Without a scope, each injection of OpenSearchClient gets a new OpenSearchClientImpl.
        bind(OpenSearchClient.class).to(OpenSearchClientImpl.class);
        addRestResource(DetectorResource.class);
        addMigration(V202203281850_CreateSecurityAppRoles.class);
        addPermissions(SecurityAppPermissions.class);
        addAuditEventTypes(SecurityAppAuditEventTypes.class);
        addMigration(V20220222140000_InitializeSecurityViews.class);
        // Views whose resolver name matches SecurityViewResolver.NAME are looked up through
        // SecurityViewResolver.
        installViewResolver(SecurityViewResolver.NAME, SecurityViewResolver.class);
        addPeriodical(AnomalyRetrievalPeriodical.class);
        addPeriodical(DetectorStatusSyncPeriodical.class);

        // Inputs that refer to the codec name "OpenSearchAnomaly" decode their messages with
        // AnomalyCodec.
        addCodec("OpenSearchAnomaly", AnomalyCodec.class);

        // Content pack entities of type TYPE_V1 are exported and imported through
        // AdContentPackFacade.
        addEntityFacade(AdContentPackFacade.TYPE_V1, AdContentPackFacade.class);
    }
}

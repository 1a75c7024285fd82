/*
 * Registers the security app's anomaly detection parts with the host through PluginModule: its
 * configuration bean, service bindings, REST resource, migrations, permissions, audit event types,
 * a view resolver, two periodicals, a codec and a content pack facade. The configure method only
 * declares these registrations; the host decides when each one runs.
 */
package org.zennoren.plugins.securityapp;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.contentpack.VersionConstraintService;
import org.zennoren.plugins.securityapp.anomaly.AnomalyDetectionConfiguration;
import org.zennoren.plugins.securityapp.anomaly.DetectorStatusSyncPeriodical;
import org.zennoren.plugins.securityapp.anomaly.DetectorStatusSyncService;
import org.zennoren.plugins.securityapp.anomaly.OpenSearchClient;
import org.zennoren.plugins.securityapp.anomaly.OpenSearchClientImpl;
import org.zennoren.plugins.securityapp.anomaly.contentpack.AdContentPackFacade;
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
        // The only configuration bean this module adds, read by the host along with its own
        // settings.
        return Collections.singleton(new AnomalyDetectionConfiguration());
    }

    @Override
    protected void configure() {

        // Guice builds eager singletons when the injector starts rather than on first use, so
        // these services exist even if nothing asks for them.
        bind(DetectorStatusSyncService.class).asEagerSingleton();
        bind(VersionConstraintService.class).asEagerSingleton();
        // Code asking for OpenSearchClient receives OpenSearchClientImpl; the binding has no
        // scope, so Guice creates a new instance per injection.
        bind(OpenSearchClient.class).to(OpenSearchClientImpl.class);

        addRestResource(DetectorResource.class);

        addMigration(V202203281850_CreateSecurityAppRoles.class);

        addPermissions(SecurityAppPermissions.class);
        addAuditEventTypes(SecurityAppAuditEventTypes.class);

        addMigration(V20220222140000_InitializeSecurityViews.class);
        installViewResolver(SecurityViewResolver.NAME, SecurityViewResolver.class);

        addPeriodical(AnomalyRetrievalPeriodical.class);
        addPeriodical(DetectorStatusSyncPeriodical.class);

        // The codec is registered under the name OpenSearchAnomaly.
        addCodec("OpenSearchAnomaly", AnomalyCodec.class);

        addEntityFacade(AdContentPackFacade.TYPE_V1, AdContentPackFacade.class);
    }
}

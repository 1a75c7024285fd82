/*
 * Wires the security app into the server through the views module. It supplies the configuration
 * bean, then configure registers scopes, permissions, migrations, REST resources, audit event
 * types, the risk score modifier, metrics bindings, a search validator and the 429 exception
 * mapper. The threat coverage feature flag is read once in the constructor and decides whether the
 * MITRE resource and service are bound.
 */
package org.zennoren.plugins.securityapp;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.securityapp.dashboards.SecurityViewResolver;
import org.zennoren.plugins.securityapp.dashboards.V20220222140000_InitializeSecurityViews;
import org.zennoren.plugins.securityapp.events.RiskScoreEventModifier;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventAuditEventTypes;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventNotificationAuditEventTypes;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventNotificationResource;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResource;
import org.zennoren.plugins.securityapp.events.searchtype.SecurityEventPermissionsValidator;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexerProvider;
import org.zennoren.plugins.securityapp.metrics.SecurityMetricsInstaller;
import org.zennoren.plugins.securityapp.metrics.SecurityMetricsSearchInstaller;
import org.zennoren.plugins.securityapp.migrations.V20240130141000_UpdateEventsIndexMapping;
import org.zennoren.plugins.securityapp.migrations.V20240410160000_InstallSecurityMetrics;
import org.zennoren.plugins.securityapp.mitre.resource.MitreThreatCoverageResource;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusServiceImpl;
import org.zennoren.plugins.views.ViewsModule;
import org.zennoren.plugins.views.search.db.StaticReferencedSearch;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.plugin.PluginConfigBean;

public class SecurityAppModule extends ViewsModule {

    public static final String FEATURE_FLAG_THREAT_COVERAGE = "threat_coverage";

    private final boolean threatCoverageEnabled;

    @Inject
    public SecurityAppModule(FeatureFlags featureFlags) {
        // Evaluated at construction, before configure runs, so turning the flag on later does not
        // add the MITRE bindings without creating the module again.
        this.threatCoverageEnabled = featureFlags.isOn(FEATURE_FLAG_THREAT_COVERAGE);
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Returns a new SecurityAppConfiguration on each call, wrapped in a one-element immutable
        // set.
        return Collections.singleton(new SecurityAppConfiguration());
    }

    @Override
    protected void configure() {
        addEntityScope(SecurityEventScope.class);
        addPermissions(SecurityAppPermissions.class);
        addMigration(V20220222140000_InitializeSecurityViews.class);
        installViewResolver(SecurityViewResolver.NAME, SecurityViewResolver.class);

        addRestResource(SecurityEventResource.class);
        addRestResource(SecurityEventNotificationResource.class);

        // The resource and the MitreStatusService binding are added or skipped together, keyed on
        // the flag read in the constructor.
        if (threatCoverageEnabled) {
            addRestResource(MitreThreatCoverageResource.class);
            bind(MitreStatusService.class).to(MitreStatusServiceImpl.class);
        }

        addAuditEventTypes(SecurityEventAuditEventTypes.class);
        addAuditEventTypes(SecurityEventNotificationAuditEventTypes.class);

        addMigration(V20240130141000_UpdateEventsIndexMapping.class);

        // Extend security events with risk score
        addEventQuerySearchTypeSupplier(RiskScoreEventModifier.class);
        // The same class is registered both as an event query search type supplier and as an event
        // modifier.
        addEventModifier(RiskScoreEventModifier.class);

        // These allow to store and display the security metrics
        bind(SecurityMetricsInstaller.class).asEagerSingleton();
        // Registers the metrics installation migration alongside the eager installer singleton
        // above, which Guice creates when the injector starts instead of on first use.
        addMigration(V20240410160000_InstallSecurityMetrics.class);
        // loadSearch is called while configure runs, and only the id of the loaded search is kept
        // to mark it as a static referenced search.
        addStaticReferencedSearch(new StaticReferencedSearch(SecurityMetricsSearchInstaller.loadSearch().id()));
        bind(SecurityAppMetricsIndexer.class).toProvider(SecurityAppMetricsIndexerProvider.class);
        registerSearchValidator(SecurityEventPermissionsValidator.class);

        // Lets a TooManyRequestsException thrown from a REST call reach clients as HTTP 429
        // through TooManyRequestsExceptionMapper.
        addJerseyExceptionMapper(TooManyRequestsExceptionMapper.class);
    }
}

/*
 * Guice module that plugs the security application into the server. It supplies the config beans
 * and uses ViewsModule helpers to register REST resources, permissions, audit event types,
 * migrations, event modifiers, exception mappers, GRN types and Jackson subtypes, and it also
 * binds several services. The feature flag is read once in the constructor, and configure() checks
 * that stored value to decide whether the threat coverage resource and its services are bound at
 * all. Event procedure actions all go through addEventAction, which keeps each action's map key
 * and its JSON type name as the same string.
 */
package org.zennoren.plugins.securityapp;

import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;

import jakarta.inject.Inject;

import java.util.Set;

import org.zennoren.events.procedures.Action;
import org.zennoren.events.procedures.ActionConfig;
import org.zennoren.events.procedures.EventProcedureProvider;
import org.zennoren.events.procedures.ExecuteNotification;
import org.zennoren.events.procedures.GoToDashboard;
import org.zennoren.events.procedures.Link;
import org.zennoren.events.procedures.PerformSearch;
import org.zennoren.events.search.SystemEventsSearchService;
import org.zennoren.grn.GRNTypeProvider;
import org.zennoren.plugins.securityapp.dashboards.SecurityViewResolver;
import org.zennoren.plugins.securityapp.dashboards.V20220222140000_InitializeSecurityViews;
import org.zennoren.plugins.securityapp.events.RiskScoreEventModifier;
import org.zennoren.plugins.securityapp.events.SecurityEventConfiguration;
import org.zennoren.plugins.securityapp.events.SecurityEventsTechniquesHistogramAdapter;
import org.zennoren.plugins.securityapp.events.SecurityEventsTechniquesHistogramAdapterProvider;
import org.zennoren.plugins.securityapp.events.ThreatCampaignConfiguration;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureGRNDescriptorProvider;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureGRNTypes;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureService;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedureActionResource;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedureAuditEventTypes;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedurePermissions;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedureResource;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventAuditEventTypes;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventNotificationAuditEventTypes;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventHistogramResource;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventNotificationResource;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResource;
import org.zennoren.plugins.securityapp.exceptions.RequestEntityTooLargeExceptionMapper;
import org.zennoren.plugins.securityapp.exceptions.TooManyRequestsExceptionMapper;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexerProvider;
import org.zennoren.plugins.securityapp.metrics.SecurityMetricsInstaller;
import org.zennoren.plugins.securityapp.metrics.SecurityMetricsSearchInstaller;
import org.zennoren.plugins.securityapp.migrations.V20240130141000_UpdateEventsIndexMapping;
import org.zennoren.plugins.securityapp.migrations.V20240410160000_InstallSecurityMetrics;
import org.zennoren.plugins.securityapp.migrations.V20250505205100_SetEventProcedures;
import org.zennoren.plugins.securityapp.migrations.V20250606154700_DeleteActionTitles;
import org.zennoren.plugins.securityapp.mitre.resource.MitreCategoriesResource;
import org.zennoren.plugins.securityapp.mitre.resource.MitreThreatCoverageResource;
import org.zennoren.plugins.securityapp.mitre.service.EventSourceProductCache;
import org.zennoren.plugins.securityapp.mitre.service.EventSourceProductCacheImpl;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusServiceImpl;
import org.zennoren.plugins.securityapp.mitre.service.ThreatCoverageSystemStateService;
import org.zennoren.plugins.securityapp.mitre.service.ThreatCoverageSystemStateServiceImpl;
import org.zennoren.plugins.securityapp.mitre.service.coverage.ComplexCoverageCalculator;
import org.zennoren.plugins.securityapp.mitre.service.coverage.CoverageCalculator;
import org.zennoren.plugins.securityapp.threatcampaign.ThreatChainStateManager;
import org.zennoren.plugins.securityapp.threatcampaign.rest.ThreatChainResource;
import org.zennoren.plugins.views.ViewsModule;
import org.zennoren.plugins.views.search.db.StaticReferencedSearch;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.quickjump.QuickJumpProvider;

public class SecurityAppModule extends ViewsModule {
    public static final String FEATURE_FLAG_THREAT_COVERAGE = "threat_coverage";

    /**
     * Fixed when the module is constructed; configure() uses this stored value rather than asking
     * FeatureFlags again.
     */
    private final boolean threatCoverageEnabled;

    @Inject
    public SecurityAppModule(FeatureFlags featureFlags) {
        threatCoverageEnabled = featureFlags.isOn(FEATURE_FLAG_THREAT_COVERAGE);
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Each call returns three newly constructed beans that carry their field initializer
        // values.
        return Set.of(new SecurityAppConfiguration(), new SecurityEventConfiguration(), new ThreatCampaignConfiguration());
    }

    @Override
    protected void configure() {
        addEntityScope(SecurityEventScope.class);
        addPermissions(SecurityAppPermissions.class);

        addMigration(V20220222140000_InitializeSecurityViews.class);
        installViewResolver(SecurityViewResolver.NAME, SecurityViewResolver.class);
        addRestResource(SecurityEventResource.class);
        addRestResource(SecurityEventHistogramResource.class);
        addRestResource(SecurityEventNotificationResource.class);
        // Eager singleton: Guice builds it when the injector is created, not on first injection,
        // so problems in its construction show up at startup.
        bind(SystemEventsSearchService.class).asEagerSingleton();
        addRestResource(MitreCategoriesResource.class);
        // With the flag off, the coverage resource is not registered and none of the four
        // interfaces below receive a binding from this module.
        if (threatCoverageEnabled) {
            addRestResource(MitreThreatCoverageResource.class);
            bind(MitreStatusService.class).to(MitreStatusServiceImpl.class);
            bind(ThreatCoverageSystemStateService.class).to(ThreatCoverageSystemStateServiceImpl.class);
            bind(CoverageCalculator.class).to(ComplexCoverageCalculator.class);
            // Eager as well, so the cache object exists from injector creation onward.
            bind(EventSourceProductCache.class).to(EventSourceProductCacheImpl.class).asEagerSingleton();
        }

        addAuditEventTypes(SecurityEventAuditEventTypes.class);
        addAuditEventTypes(SecurityEventNotificationAuditEventTypes.class);

        addMigration(V20240130141000_UpdateEventsIndexMapping.class);

        // The same class is registered twice, once as a search type supplier for event queries and
        // once as an event modifier, so it takes part in both paths.
        addEventQuerySearchTypeSupplier(RiskScoreEventModifier.class);
        addEventModifier(RiskScoreEventModifier.class);

        // setBinding fills the optional binding. Because the binding is unscoped, Guice asks the
        // provider for an adapter on each injection.
        OptionalBinder.newOptionalBinder(binder(), SecurityEventsTechniquesHistogramAdapter.class).setBinding()
                .toProvider(SecurityEventsTechniquesHistogramAdapterProvider.class);

        bind(SecurityMetricsInstaller.class).asEagerSingleton();
        addMigration(V20240410160000_InstallSecurityMetrics.class);
        // loadSearch() runs while configure() executes, so the search definition is read at
        // injector build time and only its id is kept as the static reference.
        addStaticReferencedSearch(new StaticReferencedSearch(SecurityMetricsSearchInstaller.loadSearch().id()));

        // Bound without a scope, so each injection of the indexer calls
        // SecurityAppMetricsIndexerProvider for a new instance.
        bind(SecurityAppMetricsIndexer.class).toProvider(SecurityAppMetricsIndexerProvider.class);

        addJerseyExceptionMapper(TooManyRequestsExceptionMapper.class);
        addJerseyExceptionMapper(RequestEntityTooLargeExceptionMapper.class);

        // event procedures
        addRestResource(EventProcedureResource.class);
        addPermissions(EventProcedurePermissions.class);
        addAuditEventTypes(EventProcedureAuditEventTypes.class);
        // The lambda limits quick-jump results to entities whose id the user may read under
        // "event_procedures:read".
        addQuickJumpProvider(QuickJumpProvider.create("event_procedure", "event_procedures", (id, user) -> user.isPermitted("event_procedures:read", id)));

        // event procedure actions
        addEventAction("execute_notification", ExecuteNotification.class, ExecuteNotification.Factory.class, ExecuteNotification.Config.class);
        addEventAction("go_to_dashboard", GoToDashboard.class, GoToDashboard.Factory.class, GoToDashboard.Config.class);
        addEventAction("perform_search", PerformSearch.class, PerformSearch.Factory.class, PerformSearch.Config.class);
        addEventAction("link", Link.class, Link.Factory.class, Link.Config.class);
        addRestResource(EventProcedureActionResource.class);

        // EventProcedureGRNTypes is added to the set of GRN type providers. The two GRN types
        // registered next both resolve their descriptors through
        // EventProcedureGRNDescriptorProvider.
        Multibinder.newSetBinder(binder(), GRNTypeProvider.class)
                .addBinding().to(EventProcedureGRNTypes.class);
        addGRNType(EventProcedureGRNTypes.EVENT_PROCEDURE, EventProcedureGRNDescriptorProvider.class);
        addGRNType(EventProcedureGRNTypes.EVENT_PROCEDURE_STEP, EventProcedureGRNDescriptorProvider.class);

        addInitializer(ThreatChainStateManager.class);
        addRestResource(ThreatChainResource.class);

        addMigration(V20250606154700_DeleteActionTitles.class);
        addMigration(V20250505205100_SetEventProcedures.class);

        // register welcome start page
        registerJacksonSubtype(SecurityWelcomeStartpage.class, SecurityWelcomeStartpage.TYPE);

        // provide the event procedure service as the optional event procedure provider
        OptionalBinder.newOptionalBinder(binder(), EventProcedureProvider.class).setBinding().to(EventProcedureService.class);
    }

    /**
     * Wires one event procedure action under a single name in three steps. Assisted injection
     * implements factoryClass so that it creates actionClass instances for the Action return type.
     * The factory is then added to the String-keyed action map under name. Finally, configClass is
     * registered as a Jackson subtype with that same name. For example, a stored config whose type
     * is "link" deserializes to Link.Config, and looking up "link" in the map yields Link.Factory.
     * A Guice MapBinder without permitDuplicates fails on a second binding for the same key, so
     * each name can be used only once.
     */
    protected void addEventAction(String name, Class<? extends Action> actionClass, Class<? extends Action.Factory> factoryClass, Class<? extends ActionConfig> configClass) {
        install(new FactoryModuleBuilder().implement(Action.class, actionClass).build(factoryClass));
        eventActionBinder().addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

    /**
     * Guice merges every MapBinder created on the same binder for the same key and value types.
     * Calling this once per action therefore adds to one Map<String, Action.Factory> rather than
     * creating separate maps.
     */
    protected MapBinder<String, Action.Factory> eventActionBinder() {
        return MapBinder.newMapBinder(binder(), String.class, Action.Factory.class);
    }
}

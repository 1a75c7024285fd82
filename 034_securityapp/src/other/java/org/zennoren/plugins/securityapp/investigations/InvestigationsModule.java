/*
 * Wires the investigations feature into the dependency injector and the plugin framework.
 * `configure` registers permissions, audit event types, REST resources and migrations. It also
 * binds an assisted-inject task factory, a singleton background service, optional overrides for
 * permitted streams and the investigations adapter, an index template provider, a notification
 * type, Jackson subtypes and a search validator. `getConfigBeans` supplies the configuration bean
 * that holds the feature's settings.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.google.inject.Scopes;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.OptionalBinder;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.migrations.V20230119151200_CreateInvestigationStatuses;
import org.zennoren.plugins.migrations.V20230124151200_CreateInvestigationPriorities;
import org.zennoren.plugins.securityapp.investigations.audit.InvestigationAuditEventTypes;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationMessageIndexTemplateProvider;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationPermittedStreams;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationsAdapter;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationsAdapterProvider;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotification;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotificationConfig;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotificationConfigEntity;
import org.zennoren.plugins.securityapp.investigations.notification.InvestigationNotificationService;
import org.zennoren.plugins.securityapp.investigations.notification.InvestigationsEmailSenderTask;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationConfigResource;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationPermissions;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationResource;
import org.zennoren.plugins.securityapp.investigations.rest.PriorityResource;
import org.zennoren.plugins.securityapp.investigations.rest.StatusResource;
import org.zennoren.plugins.securityapp.investigations.searchtype.InvestigationsList;
import org.zennoren.plugins.securityapp.investigations.searchtype.InvestigationsListEntity;
import org.zennoren.plugins.securityapp.investigations.searchtype.InvestigationsListPermissionsValidator;
import org.zennoren.plugins.securityapp.investigations.widget.InvestigationsWidgetConfigDTO;
import org.zennoren.plugins.securityapp.migrations.V20230131153000_AddInvestigationsIndexSetsAndStreams;
import org.zennoren.plugins.securityapp.migrations.V20230605205600_ConsolidateInvestigationNotes;
import org.zennoren.plugins.securityapp.migrations.V20240617213300_ApplyInvestigationMessagesIndexMapping;
import org.zennoren.plugins.views.ViewsModule;
import org.zennoren.plugins.views.search.rest.PermittedStreams;
import org.graylog2.indexer.IndexTemplateProvider;
import org.graylog2.plugin.PluginConfigBean;

public class InvestigationsModule extends ViewsModule {

    /**
     * Returns a new `InvestigationsConfiguration` on each call, wrapped in a one-element immutable
     * set.
     */
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Collections.singleton(new InvestigationsConfiguration());
    }

    @Override
    protected void configure() {
        addPermissions(InvestigationPermissions.class);
        addAuditEventTypes(InvestigationAuditEventTypes.class);

        addRestResource(InvestigationResource.class);
        addRestResource(InvestigationConfigResource.class);
        addRestResource(StatusResource.class);
        addRestResource(PriorityResource.class);

        // `FactoryModuleBuilder` generates the implementation of
        // `InvestigationsEmailSenderTask.Factory` at injection time. Task instances can then mix
        // per-call assisted arguments with injected dependencies.
        install(new FactoryModuleBuilder().build(InvestigationsEmailSenderTask.Factory.class));

        // Adding to the service multibinder places the notification service among the other
        // managed services. `SINGLETON` makes every injection point share one instance.
        serviceBinder().addBinding().to(InvestigationNotificationService.class).in(Scopes.SINGLETON);

        // `setBinding` on an `OptionalBinder` takes precedence over any default set with
        // `setDefault`. Injected `PermittedStreams` therefore resolves to
        // `InvestigationPermittedStreams`.
        OptionalBinder.newOptionalBinder(binder(), PermittedStreams.class)
                .setBinding().to(InvestigationPermittedStreams.class);

        // The adapter is obtained from `InvestigationsAdapterProvider` rather than constructed
        // directly by the injector.
        OptionalBinder.newOptionalBinder(binder(), InvestigationsAdapter.class)
                .setBinding().toProvider(InvestigationsAdapterProvider.class);

        // Each call adds a migration class to the migration set; the five classes cover statuses,
        // priorities, index sets and streams, note consolidation and the message index mapping.
        addMigration(V20230119151200_CreateInvestigationStatuses.class);
        addMigration(V20230124151200_CreateInvestigationPriorities.class);
        addMigration(V20230131153000_AddInvestigationsIndexSetsAndStreams.class);
        addMigration(V20230605205600_ConsolidateInvestigationNotes.class);
        addMigration(V20240617213300_ApplyInvestigationMessagesIndexMapping.class);

        // Providers in this map are looked up by string key. The key "investigation_messages" must
        // match the template type that asks for this provider.
        MapBinder<String, IndexTemplateProvider> mapBinder = MapBinder.newMapBinder(binder(), String.class, IndexTemplateProvider.class);
        mapBinder.addBinding("investigation_messages").to(InvestigationMessageIndexTemplateProvider.class);

        // The same identifier string is passed in both name positions, so the config and its
        // entity class are registered under one type name.
        addNotificationType("create-investigation-notification-v1", CreateInvestigationNotificationConfig.class, CreateInvestigationNotification.class,
                CreateInvestigationNotification.Factory.class, "create-investigation-notification-v1", CreateInvestigationNotificationConfigEntity.class);

        // Registering these subtypes lets Jackson deserialize polymorphic search-type, entity and
        // widget-config JSON into these concrete classes.
        registerJacksonSubtype(InvestigationsList.class);
        registerJacksonSubtype(InvestigationsListEntity.class);
        registerJacksonSubtype(InvestigationsWidgetConfigDTO.class);
        // Adds the permissions validator to the set of validators applied to searches.
        registerSearchValidator(InvestigationsListPermissionsValidator.class);
    }
}

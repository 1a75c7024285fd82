/*
 * Guice module that wires the investigations feature into the server through ViewsModule's
 * registration helpers. The constructor reads the AI-summary feature flag once, and configure
 * later uses that stored value to decide whether the summary REST resource and its service binding
 * exist. configure registers permissions, audit event types, REST resources, assisted-injection
 * factories, a managed service, database migrations, an index template provider, a notification
 * type, JSON subtypes, a search validator and a quick-jump provider; getConfigBeans supplies
 * InvestigationsConfiguration.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.google.inject.Scopes;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.zennoren.plugins.migrations.V20230119151200_CreateInvestigationStatuses;
import org.zennoren.plugins.migrations.V20230119151200_RecreateInvestigationClosedStatus;
import org.zennoren.plugins.migrations.V20230124151200_CreateInvestigationPriorities;
import org.zennoren.plugins.securityapp.investigations.ai.config.AIConfigResource;
import org.zennoren.plugins.securityapp.investigations.ai.service.InvestigationSummaryService;
import org.zennoren.plugins.securityapp.investigations.ai.service.InvestigationSummaryServiceImpl;
import org.zennoren.plugins.securityapp.investigations.audit.InvestigationAuditEventTypes;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationMessageIndexTemplateProvider;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotification;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotificationConfig;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotificationConfigEntity;
import org.zennoren.plugins.securityapp.investigations.notification.InvestigationNotificationService;
import org.zennoren.plugins.securityapp.investigations.notification.InvestigationsEmailSenderTask;
import org.zennoren.plugins.securityapp.investigations.procedures.rest.InvestigationProcedureResource;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationConfigResource;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationPermissions;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationResource;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationSummaryResource;
import org.zennoren.plugins.securityapp.investigations.rest.PriorityResource;
import org.zennoren.plugins.securityapp.investigations.rest.StatusResource;
import org.zennoren.plugins.securityapp.investigations.searchtype.InvestigationsList;
import org.zennoren.plugins.securityapp.investigations.searchtype.InvestigationsListEntity;
import org.zennoren.plugins.securityapp.investigations.searchtype.InvestigationsListPermissionsValidator;
import org.zennoren.plugins.securityapp.investigations.widget.InvestigationsWidgetConfigDTO;
import org.zennoren.plugins.securityapp.migrations.V20230131153000_AddInvestigationsIndexSetsAndStreams;
import org.zennoren.plugins.securityapp.migrations.V20230605205600_ConsolidateInvestigationNotes;
import org.zennoren.plugins.securityapp.migrations.V20240617213300_ApplyInvestigationMessagesIndexMapping;
import org.zennoren.plugins.securityapp.migrations.V20250421184900_MigrateInvestigationStreams;
import org.zennoren.plugins.securityapp.migrations.V20260313000000_RenameAIClusterConfigField;
import org.zennoren.plugins.views.ViewsModule;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.indexer.template.IndexTemplateProvider;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.quickjump.QuickJumpProvider;

public class InvestigationsModule extends ViewsModule {
    /**
     * Feature flag name checked at construction; when it is on, the AI investigation summary
     * endpoint and service are wired.
     */
    public static final String FEATURE_FLAG_INVESTIGATION_SUMMARY = "investigation_report_by_ai";

    private final boolean investigationSummaryEnabled;

    @Inject
    public InvestigationsModule(FeatureFlags featureFlags) {
        // Evaluated once, so flipping the flag has no effect on an already-built module.
        this.investigationSummaryEnabled = featureFlags.isOn(FEATURE_FLAG_INVESTIGATION_SUMMARY);
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Each call returns a new InvestigationsConfiguration that starts from its field defaults.
        return Collections.singleton(new InvestigationsConfiguration());
    }

    protected void configure() {
        addPermissions(InvestigationPermissions.class);
        addAuditEventTypes(InvestigationAuditEventTypes.class);

        // These REST resources, and the three after the flag block, are registered whatever the
        // feature flag says.
        addRestResource(InvestigationResource.class);
        addRestResource(InvestigationProcedureResource.class);
        addRestResource(AIConfigResource.class);

        // Without the flag, this module leaves InvestigationSummaryService unbound and exposes no
        // summary resource.
        if (investigationSummaryEnabled) {
            addRestResource(InvestigationSummaryResource.class);

            bind(InvestigationSummaryService.class)
                    .to(InvestigationSummaryServiceImpl.class);
        }

        addRestResource(InvestigationConfigResource.class);
        addRestResource(StatusResource.class);
        addRestResource(PriorityResource.class);

        // Guice generates these Factory implementations, so
        // InvestigationEventsSearchUser.Factory.create receives the SearchUser while the other
        // constructor arguments are injected.
        install(new FactoryModuleBuilder().build(InvestigationsEmailSenderTask.Factory.class));
        install(new FactoryModuleBuilder().build(InvestigationEventsSearchUser.Factory.class));

        // Added to the service set in singleton scope, so one InvestigationNotificationService
        // instance is shared.
        serviceBinder().addBinding().to(InvestigationNotificationService.class).in(Scopes.SINGLETON);


        addMigration(V20230119151200_CreateInvestigationStatuses.class);
        addMigration(V20230124151200_CreateInvestigationPriorities.class);
        addMigration(V20230131153000_AddInvestigationsIndexSetsAndStreams.class);
        addMigration(V20230605205600_ConsolidateInvestigationNotes.class);
        addMigration(V20240617213300_ApplyInvestigationMessagesIndexMapping.class);
        addMigration(V20250421184900_MigrateInvestigationStreams.class);
        addMigration(V20230119151200_RecreateInvestigationClosedStatus.class);
        addMigration(V20260313000000_RenameAIClusterConfigField.class);

        // Contributes to the String-keyed map of IndexTemplateProvider bindings, so a lookup under
        // investigation_messages gets InvestigationMessageIndexTemplateProvider.
        MapBinder.newMapBinder(binder(), String.class, IndexTemplateProvider.class)
                .addBinding("investigation_messages")
                .to(InvestigationMessageIndexTemplateProvider.class);

        // Registers the create-investigation notification with its config, implementation, factory
        // and entity classes, passing the same identifier string in both name positions.
        addNotificationType(
                "create-investigation-notification-v1",
                CreateInvestigationNotificationConfig.class,
                CreateInvestigationNotification.class,
                CreateInvestigationNotification.Factory.class,
                "create-investigation-notification-v1",
                CreateInvestigationNotificationConfigEntity.class);

        // Lets Jackson handle the investigations list search type, its entity, its result and the
        // widget config as registered polymorphic subtypes.
        registerJacksonSubtype(InvestigationsList.class);
        registerJacksonSubtype(InvestigationsListEntity.class);
        registerJacksonSubtype(InvestigationsWidgetConfigDTO.class);
        registerSearchValidator(InvestigationsListPermissionsValidator.class);
        registerJacksonSubtype(InvestigationsList.Result.class);
        // Adds investigations to quick-jump under the key investigation, with name as the only
        // listed field.
        addQuickJumpProvider(QuickJumpProvider.create("investigation", Investigation.class, List.of("name")));
    }
}

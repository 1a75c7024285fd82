/*
 * After an Illuminate upgrade, visits each entity the new content pack installed and looks up the
 * entity it replaced by content-pack model id among the pooled uninstallation objects. For Event
 * Definitions, Sigma rules and Reports it copies user-kept values onto the new entity and saves
 * it. For those types and for dashboards and searches it also records an ILLUMINATE entity source
 * for the new id; other entity types are ignored. New Event Definitions, Sigma rules and Reports
 * are read back from storage, so the call must come after the new pack's entities are persisted.
 */
package org.zennoren.plugins.illuminate.installation;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventDefinitionHandler;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.SearchFilterableConfig;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.contentpack.facet.ReportFacade;
import org.zennoren.plugins.searchfilters.db.SearchFilterService;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.contentpack.SigmaRuleFacade;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.views.search.searchfilters.model.ReferencedSearchFilter;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.graylog2.contentpacks.facades.DashboardFacade;
import org.graylog2.contentpacks.facades.SearchFacade;
import org.graylog2.contentpacks.facades.dashboardV1.DashboardV1Facade;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ContentPackUninstallation;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelTypes;
import org.graylog2.database.entities.source.EntitySource;
import org.graylog2.database.entities.source.EntitySourceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes uninstallation objects from an installed content pack, compares them with the newly installed content pack
 * and maps old values from previously existing entities to the newly installed ones. This preserves user-configured
 * values, such as Notifications assigned to Event Definitions, and updates entity sources to the new entity IDs.
 */
public class PreservedEntityService {
    private static final Logger LOG = LoggerFactory.getLogger(PreservedEntityService.class);

    private final DBEventDefinitionService dbEventDefinitionService;
    private final EventDefinitionHandler eventDefinitionHandler;
    private final DBSigmaRuleService dbSigmaRuleService;
    private final SigmaRuleService sigmaRuleService;
    private final SearchFilterService searchFilterService;
    private final EntitySourceService entitySourceService;
    private final ReportService reportService;

    @Inject
    public PreservedEntityService(final DBEventDefinitionService dbEventDefinitionService,
                                  final EventDefinitionHandler eventDefinitionHandler,
                                  final DBSigmaRuleService dbSigmaRuleService,
                                  final SigmaRuleService sigmaRuleService,
                                  final SearchFilterService searchFilterService,
                                  final EntitySourceService entitySourceService,
                                  final ReportService reportService) {
        this.dbEventDefinitionService = dbEventDefinitionService;
        this.eventDefinitionHandler = eventDefinitionHandler;
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.sigmaRuleService = sigmaRuleService;
        this.searchFilterService = searchFilterService;
        this.entitySourceService = entitySourceService;
        this.reportService = reportService;
    }

    /**
     * Each installed entity is handled on its own. A missing old counterpart usually only skips
     * the value copy, while a missing new record skips both the copy and the entity-source step.
     */
    public void handlePreservedFields(final ContentPackInstallation installation, final List<ContentPackUninstallation> uninstallations) {
        // All uninstallations are pooled first, so an old entity can be found even if it came from
        // an earlier pack than the one just removed.
        final ImmutableMultimap<ModelId, Object> uninstalledEntities = collectUninstalledEntities(uninstallations);

        installation.entities().forEach(e -> {
            final String newEntityId = e.id().id();
            // The content-pack model id stays the same across pack versions, which is what links
            // the new entity to its old counterpart, while the database ids differ.
            final ModelId oldEntityModelId = e.contentPackEntityId();

            if (ModelTypes.EVENT_DEFINITION_V1.equals(e.type())) {
                final Optional<EventDefinitionDto> oldEventDefinition = resolveUninstalledEventDefinition(oldEntityModelId, uninstalledEntities);
                final Optional<EventDefinitionDto> newEventDefinition = dbEventDefinitionService.get(newEntityId);

                if (newEventDefinition.isPresent()) {
                    final EventDefinitionDto newDefinition = newEventDefinition.get();

                    if (oldEventDefinition.isPresent()) {
                        final EventDefinitionDto oldDefinition = oldEventDefinition.get();
                        final var builder = newDefinition.toBuilder();
                        boolean updated = false;

                        // Notifications and their settings are copied together, so when the old
                        // definition had any notifications, its settings replace the new settings
                        // as well.
                        if (!oldDefinition.notifications().isEmpty()) {
                            builder.notifications(oldDefinition.notifications())
                                    .notificationSettings(oldDefinition.notificationSettings());
                            updated = true;
                        }

                        final EventProcessorConfig oldConfig = oldDefinition.config();
                        // Only configs that support search filters and actually have some are
                        // considered. Of those filters, only ones the user can keep survive
                        // resolveUserFilters.
                        if (oldConfig instanceof SearchFilterableConfig existingConfig && !existingConfig.filters().isEmpty()) {
                            final List<UsedSearchFilter> userFilters = resolveUserFilters(existingConfig.filters());
                            if (!userFilters.isEmpty()) {
                                // carry over user-defined Search Filters to the newly installed Event Definition
                                final EventProcessorConfig currentConfig = newDefinition.config();
                                final List<UsedSearchFilter> newFilters = currentConfig instanceof SearchFilterableConfig newConfig
                                        ? newConfig.filters()
                                        : List.of();

                                // The new pack's filters come first and the user's are appended
                                // without de-duplication; for example, new [A] and user [B] give
                                // [A, B].
                                final List<UsedSearchFilter> merged = new ArrayList<>(newFilters);
                                merged.addAll(userFilters);
                                builder.config(newDefinition.config().updateFilters(merged));
                                updated = true;
                            }
                        }

                        // Carry over the old state if it differs from the new one
                        final boolean stateChanged = oldDefinition.state() != newDefinition.state();
                        // The second argument is true only when the old definition was ENABLED, so
                        // the previous enabled state is carried over along with any copied fields.
                        if (updated || stateChanged) {
                            eventDefinitionHandler.update(builder.build(), EventDefinition.State.ENABLED.equals(oldDefinition.state()));
                        }
                        // This message is logged whenever an old definition exists, even when
                        // nothing was copied.
                        LOG.debug("Found existing Event Definition with ID [{}] with Notifications or Search Filters during Illuminate upgrade. They were carried over to the upgraded Event Definition with ID [{}]",
                                oldDefinition.id(), newDefinition.id());
                    }

                    // When no old definition exists the old id is null, which never equals the new
                    // id, so a new entity source is always created for it.
                    handleEntitySource(oldEventDefinition.map(EventDefinitionDto::id).orElse(null), newDefinition.id(), "event_definition");
                }
            } else if (SigmaRuleFacade.TYPE_V1.equals(e.type())) {
                final Optional<SigmaRuleDto> oOldSigma = resolveUninstalledSigmaRule(oldEntityModelId, uninstalledEntities);
                final Optional<SigmaRuleDto> oNewSigma = dbSigmaRuleService.get(newEntityId);

                // Values are copied only when both the old and the new rule exist; the
                // entity-source step below needs only the new rule.
                if (oOldSigma.isPresent() && oNewSigma.isPresent()) {
                    final SigmaRuleDto oldSigma = oOldSigma.get();
                    final SigmaRuleDto newSigma = oNewSigma.get();
                    final SigmaRuleDto.Builder builder = newSigma.toBuilder();
                    boolean updated = false;

                    if (!oldSigma.filters().isEmpty()) {
                        final List<UsedSearchFilter> userFilters = resolveUserFilters(oldSigma.filters());
                        if (!userFilters.isEmpty()) {
                            // carry over user-defined Search Filters to the newly installed Sigma rule
                            final List<UsedSearchFilter> merged = new ArrayList<>(newSigma.filters());
                            merged.addAll(userFilters);
                            builder.filters(merged);
                            updated = true;
                        }
                    }

                    if (!oldSigma.notifications().isEmpty()) {
                        builder.notifications(oldSigma.notifications());
                        updated = true;
                    }

                    // Only an enabled old rule changes the new one; a disabled old rule never
                    // disables a rule the new pack ships enabled.
                    final boolean restoreEnabled = oldSigma.enabled();
                    if (restoreEnabled) {
                        builder.enabled(true);
                    }

                    if (updated || restoreEnabled) {
                        final SigmaRuleDto builtRule = builder.build();
                        // Save the rule first, then update its Event Definition
                        dbSigmaRuleService.save(builtRule);
                        // The old rule's notifications are handed over as an immutable set copy.
                        sigmaRuleService.updateEventDefinition(null, builtRule, ImmutableSet.copyOf(oldSigma.notifications()));
                        LOG.debug("Found existing Sigma rule with ID [{}] with Notifications, Search Filters, or enabled state changes during Illuminate upgrade. They were carried over to the upgraded Sigma Rule with ID [{}]",
                                oldSigma.id(), newSigma.id());
                    }
                }

                // Update entity sources to the newly installed entity IDs
                if (oNewSigma.isPresent()) {
                    // Both the rule id and the id of the Event Definition behind it get entity
                    // sources, because each may change across versions.
                    handleEntitySource(oOldSigma.map(SigmaRuleDto::id).orElse(null), oNewSigma.get().id(), "sigma_rule");
                    handleEntitySource(oOldSigma.map(SigmaRuleDto::eventDefinitionId).orElse(null), oNewSigma.get().eventDefinitionId(), "event_definition");
                }
            } else if (DashboardV1Facade.TYPE_V1.equals(e.type()) || DashboardFacade.TYPE_V2.equals(e.type()) || SearchFacade.TYPE_V1.equals(e.type())) {
                // Dashboards and searches carry over no fields; they only get an entity source for
                // the new id.
                final Optional<ViewDTO> oOldView = resolveUninstalledView(oldEntityModelId, uninstalledEntities);
                // update entity sources to the newly installed entity IDs
                handleEntitySource(oOldView.map(ViewDTO::id).orElse(null), newEntityId, "view");
            } else if (ReportFacade.TYPE.equals(e.type())) {
                final Optional<ReportConfiguration> oOldReport = resolveUninstalledReport(oldEntityModelId, uninstalledEntities);
                // update entity sources
                handleEntitySource(oOldReport.map(ReportConfiguration::id).orElse(null), newEntityId, "report");

                if (oOldReport.isPresent()) {
                    final ReportConfiguration oldReport = oOldReport.get();
                    final ReportConfiguration newReport = reportService.load(newEntityId);
                    if (newReport != null) {
                        final var builder = newReport.toBuilder();
                        boolean updated = false;
                        // Each of the seven fields below is copied from the old report whenever it
                        // differs, so user changes override what the new pack ships; the report is
                        // saved only if at least one field differed.
                        if (!Objects.equals(oldReport.logo(), newReport.logo())) {
                            builder.logo(oldReport.logo());
                            updated = true;
                        }
                        if (!Objects.equals(oldReport.delivery(), newReport.delivery())) {
                            builder.delivery(oldReport.delivery());
                            updated = true;
                        }
                        if (!Objects.equals(oldReport.timezone(), newReport.timezone())) {
                            builder.timezone(oldReport.timezone());
                            updated = true;
                        }
                        if (!Objects.equals(oldReport.layout(), newReport.layout())) {
                            builder.layout(oldReport.layout());
                            updated = true;
                        }
                        if (oldReport.hideWidgetDescription() != newReport.hideWidgetDescription()) {
                            builder.hideWidgetDescription(oldReport.hideWidgetDescription());
                            updated = true;
                        }
                        if (oldReport.hideWidgetQuery() != newReport.hideWidgetQuery()) {
                            builder.hideWidgetQuery(oldReport.hideWidgetQuery());
                            updated = true;
                        }
                        if (!Objects.equals(oldReport.parameterValues(), newReport.parameterValues())) {
                            builder.parameterValues(oldReport.parameterValues());
                            updated = true;
                        }
                        if (updated) {
                            reportService.save(builder.build());
                            LOG.debug("Restored user-modified fields from old Report [{}] onto upgraded Report [{}] during Illuminate upgrade.",
                                    oldReport.id(), newReport.id());
                        }
                    }
                }
            }
        });
    }

    // Creates an Entity Source for the newly installed entity
    private void handleEntitySource(String oldEntityId, String newEntityId, String entityType) {
        // Do nothing when IDs are the same
        if (Objects.equals(oldEntityId, newEntityId)) {
            return;
        }

        // The source always names the new id only; the old id is used just for the equality check
        // above.
        final EntitySource newSource = EntitySource.builder()
                .entityId(newEntityId)
                .source("ILLUMINATE")
                .entityType(entityType)
                .build();
        entitySourceService.create(newSource);
    }

    @VisibleForTesting
    List<UsedSearchFilter> resolveUserFilters(List<UsedSearchFilter> oldFilters) {
        return oldFilters.stream()
                .filter(f -> {
                    if (f instanceof ReferencedSearchFilter ref) {
                        // Keep referenced filters only if they have DEFAULT scope
                        return searchFilterService.get(ref.id())
                                .map(sf -> "DEFAULT".equals(sf.scope()))
                                .orElse(false);
                    }
                    // Keep inline filters
                    return true;
                })
                .toList();
    }

    @VisibleForTesting
    Optional<EventDefinitionDto> resolveUninstalledEventDefinition(final ModelId entityId, final ImmutableMultimap<ModelId, Object> uninstalledEntities) {
        final List<EventDefinitionDto> eventDefinitions = new ArrayList<>();
        for (Object entity : uninstalledEntities.get(entityId)) {
            if (entity instanceof EventDefinitionDto eventDefinition) {
                eventDefinitions.add(eventDefinition);
            }
        }
        // Return the entity with the latest updatedAt date
        return eventDefinitions.stream().max(Comparator.comparing(EventDefinitionDto::updatedAt, Comparator.nullsFirst(Comparator.naturalOrder())));
    }

    /**
     * Picks the same way as for Event Definitions: among matching Sigma rules, the latest
     * updatedAt wins and null dates rank lowest.
     */
    Optional<SigmaRuleDto> resolveUninstalledSigmaRule(final ModelId entityId, final ImmutableMultimap<ModelId, Object> uninstalledEntities) {
        final List<SigmaRuleDto> sigmaRules = new ArrayList<>();
        for (Object entity : uninstalledEntities.get(entityId)) {
            if (entity instanceof SigmaRuleDto eventDefinition) {
                sigmaRules.add(eventDefinition);
            }
        }
        // Return the entity with the latest updatedAt date
        return sigmaRules.stream().max(Comparator.comparing(SigmaRuleDto::updatedAt, Comparator.nullsFirst(Comparator.naturalOrder())));
    }

    /**
     * Views are ranked by lastUpdatedAt with the same null handling.
     */
    Optional<ViewDTO> resolveUninstalledView(final ModelId entityId, final ImmutableMultimap<ModelId, Object> uninstalledEntities) {
        final List<ViewDTO> views = new ArrayList<>();
        for (Object entity : uninstalledEntities.get(entityId)) {
            if (entity instanceof ViewDTO view) {
                views.add(view);
            }
        }
        // Return the entity with the latest lastUpdatedAt date
        return views.stream().max(Comparator.comparing(ViewDTO::lastUpdatedAt, Comparator.nullsFirst(Comparator.naturalOrder())));
    }

    /**
     * Unlike the other resolvers this does not rank candidates: it returns the first
     * ReportConfiguration in the multimap's insertion order, which follows the order of the
     * uninstallations list.
     */
    Optional<ReportConfiguration> resolveUninstalledReport(final ModelId entityId, final ImmutableMultimap<ModelId, Object> uninstalledEntities) {
        for (Object entity : uninstalledEntities.get(entityId)) {
            if (entity instanceof ReportConfiguration rc) {
                return Optional.of(rc);
            }
        }
        return Optional.empty();
    }

    /**
     * The builder keeps duplicate keys and insertion order, so the resolvers can see every object
     * stored under one model id. Guava's immutable builder throws on a null key or value.
     */
    private ImmutableMultimap<ModelId, Object> collectUninstalledEntities(final List<ContentPackUninstallation> uninstallations) {
        // Different entity types are carried over, so the values are kept as plain Objects.
        final ImmutableMultimap.Builder<ModelId, Object> byIdBuilder = ImmutableMultimap.builder();
        for (ContentPackUninstallation uninstallation : uninstallations) {
            // Uninstallations without entity objects are skipped and add no entries.
            if (uninstallation.entityObjects() != null) {
                for (Map.Entry<ModelId, Object> entry : uninstallation.entityObjects().entrySet()) {
                    byIdBuilder.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return byIdBuilder.build();
    }
}

/*
 * Converts report configurations to and from content-pack entities and works out which dashboards
 * each report depends on. Export loads a report through the report service and encodes its
 * widgets, positions and delivery schedule into a ReportEntity of value references. That entity is
 * turned into a JSON tree and wrapped in an EntityV1 tagged with enterprise plugin version
 * constraints. Installation reverses this: the JSON is read back, values are resolved against the
 * pack parameters, and each widget's dashboard reference is looked up among already-installed
 * native entities before the report is saved or updated. The dependency graphs link a report to
 * its dashboards, and decoding throws if a referenced dashboard has not been installed first.
 */
package org.zennoren.plugins.report.contentpack.facet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.ImmutableGraph;
import com.google.common.graph.MutableGraph;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.enterprise.EnterpriseMetaData;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.report.api.ReportWidgetPosition;
import org.zennoren.plugins.report.contentpack.PluginModelType;
import org.zennoren.plugins.report.contentpack.entities.DeliveryConfigurationEntity;
import org.zennoren.plugins.report.contentpack.entities.ReportDeliveryEntity;
import org.zennoren.plugins.report.contentpack.entities.ReportEntity;
import org.zennoren.plugins.report.contentpack.entities.ReportFrequencyConfigurationEntity;
import org.zennoren.plugins.report.contentpack.entities.ReportWidgetEntity;
import org.zennoren.plugins.report.contentpack.entities.ReportWidgetPositionEntity;
import org.zennoren.plugins.report.rest.requests.DeliveryConfiguration;
import org.zennoren.plugins.report.rest.requests.FrequencyTypes;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.report.rest.requests.ReportFrequencyConfiguration;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.exceptions.ContentPackException;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.facades.UpdatableEntityFacade;
import org.graylog2.contentpacks.model.EntityPermissions;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.ModelTypes;
import org.graylog2.contentpacks.model.constraints.Constraint;
import org.graylog2.contentpacks.model.constraints.PluginVersionConstraint;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityExcerpt;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.graylog2.contentpacks.model.entities.TimeRangeEntity;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both first-time installation, which saves a new report, and in-place update of an
 * existing report, which keeps that report's id and scope.
 */
public class ReportFacade implements EntityFacade<ReportConfiguration>, UpdatableEntityFacade<ReportConfiguration> {
    private static final Logger LOG = LoggerFactory.getLogger(ReportFacade.class);
    /**
     * Used as the type of exported entities, created native entities and excerpts alike.
     */
    public static final ModelType TYPE = PluginModelType.REPORT_V1;

    private final ObjectMapper objectMapper;
    /**
     * Read only to build the version constraints attached to exported entities.
     */
    private final Set<PluginMetaData> pluginMetaData;
    private final ReportService reportService;

    @Inject
    public ReportFacade(ObjectMapper objectMapper,
                        Set<PluginMetaData> pluginMetaData,
                        ReportService reportService) {
        this.objectMapper = objectMapper;
        this.pluginMetaData = pluginMetaData;
        this.reportService = reportService;
    }

    /**
     * Reports carry a scope, which buildConfiguration decodes (defaulting to "DEFAULT") and
     * updateNativeEntity carries over from the stored report.
     */
    @Override
    public boolean usesScopedEntities() {
        return true;
    }

    /**
     * Each field is wrapped in a ValueReference so that parameters can replace it on installation.
     * A missing subtitle or logo is written as an empty string, and a missing delivery stays null.
     * Throws from getOrThrow if the report or any referenced dashboard has no descriptor id
     * registered for this export.
     */
    @VisibleForTesting
    Entity exportNativeEntity(ReportConfiguration reportConfiguration, EntityDescriptorIds entityDescriptorIds) {
        final List<ReportWidgetEntity> widgets = reportConfiguration.widgets().stream()
                .map(widget -> encodeWidget(widget, entityDescriptorIds))
                .collect(Collectors.toList());
        final List<ReportWidgetPositionEntity> positions = reportConfiguration.positions().stream()
                .map(this::encodePosition)
                .collect(Collectors.toList());
        // Reports without a delivery schedule export a null delivery rather than an empty one.
        final ReportDeliveryEntity delivery = Optional.ofNullable(reportConfiguration.delivery())
                .map(this::encodeScheduling)
                .orElse(null);
        final ReportEntity reportEntity = ReportEntity.builder()
                .title(ValueReference.of(reportConfiguration.title()))
                .subtitle(ValueReference.of(MoreObjects.firstNonNull(reportConfiguration.subtitle(), "")))
                .logo(MoreObjects.firstNonNull(reportConfiguration.logo(), ""))
                .description(ValueReference.of(reportConfiguration.description()))
                .widgets(widgets)
                .positions(positions)
                .delivery(delivery)
                .timezone(reportConfiguration.timezone())
                .hideWidgetDescription(ValueReference.of(reportConfiguration.hideWidgetDescription()))
                .hideWidgetQuery(ValueReference.of(reportConfiguration.hideWidgetQuery()))
                .build();

        // buildConfiguration and resolveEntityV1 read this tree back into a ReportEntity with the
        // same mapper.
        final JsonNode data = objectMapper.convertValue(reportEntity, JsonNode.class);

        // The entity id is the descriptor id assigned for this export, not the report's own stored
        // id.
        return EntityV1.builder()
                .id(ModelId.of(entityDescriptorIds.getOrThrow(reportConfiguration.id(), PluginModelType.REPORT_V1)))
                .type(TYPE)
                .constraints(versionConstraints())
                .data(data)
                .build();
    }

    /**
     * Keeps only plugin metadata whose runtime class has the canonical name of EnterpriseMetaData,
     * so the set is empty when that plugin is not loaded. Each match becomes a plugin version
     * constraint, and ImmutableSet drops duplicates.
     */
    private ImmutableSet<Constraint> versionConstraints() {
        final String packageName = EnterpriseMetaData.class.getCanonicalName();

        return pluginMetaData.stream()
                .filter(metaData -> packageName.equals(metaData.getClass().getCanonicalName()))
                .map(PluginVersionConstraint::of)
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * The dashboard id is replaced by the dashboard's descriptor id for this export, so the pack
     * refers to the dashboard entity in the pack rather than to a server-local id. decodeWidget
     * maps it back to the installed dashboard's id. Optional title, description and height stay
     * empty when absent.
     */
    private ReportWidgetEntity encodeWidget(ReportWidget widget, EntityDescriptorIds entityDescriptorIds) {
        return ReportWidgetEntity.create(
                ValueReference.of(widget.dashboardWidgetId()),
                ValueReference.of(entityDescriptorIds.getOrThrow(widget.dashboardId(), ModelTypes.DASHBOARD_V2)),
                widget.title().map(ValueReference::of),
                widget.description().map(ValueReference::of),
                widget.height().map(ValueReference::of)
        );
    }

    private ReportWidgetPositionEntity encodePosition(ReportWidgetPosition position) {
        return ReportWidgetPositionEntity.create(
                ValueReference.of(position.dashboardWidgetId()),
                ValueReference.of(position.col()),
                ValueReference.of(position.row())
        );
    }

    /**
     * Email subject and body may be null, so ofNullable is used. Null receiver lists pass through
     * as null.
     */
    private ReportDeliveryEntity encodeScheduling(ReportDelivery scheduling) {
        return ReportDeliveryEntity.create(
                ValueReference.of(scheduling.active()),
                encodeDeliveryConfiguration(scheduling.deliveryConfiguration()),
                ValueReference.ofNullable(scheduling.emailSubject()),
                ValueReference.ofNullable(scheduling.emailBody()),
                encodeReceivers(scheduling.userReceivers()),
                encodeReceivers(scheduling.emailReceivers())
        );
    }

    /**
     * Maps each frequency entry one to one. The list is streamed directly, so it is expected to be
     * non-null.
     */
    private List<DeliveryConfigurationEntity> encodeDeliveryConfiguration(List<DeliveryConfiguration> deliveryConfiguration) {
        return deliveryConfiguration.stream()
                .map(c ->
                        DeliveryConfigurationEntity.create(
                                ValueReference.of(c.frequency()),
                                encodeFrequencyConfiguration(c.frequencyConfiguration())
                        )
                )
                .collect(Collectors.toList());
    }

    /**
     * Time and the override flag use of(), so they are expected to be present. Day of week and day
     * of month may be null. An absent timezone or timerange is written as null.
     */
    private ReportFrequencyConfigurationEntity encodeFrequencyConfiguration(ReportFrequencyConfiguration frequencyConfiguration) {
        return ReportFrequencyConfigurationEntity.create(
                ValueReference.of(frequencyConfiguration.time()),
                ValueReference.ofNullable(frequencyConfiguration.dayOfWeek()),
                ValueReference.ofNullable(frequencyConfiguration.dayOfMonth()),
                frequencyConfiguration.timezone().map(ValueReference::of).orElse(null),
                frequencyConfiguration.timerange().map(TimeRangeEntity::of).orElse(null),
                ValueReference.of(frequencyConfiguration.overrideWidgetsTimerange())

        );
    }

    /**
     * Returns null rather than an empty list for null input, so decodeDelivery can tell "no
     * receivers set" (null) apart from an empty list.
     */
    private List<ValueReference> encodeReceivers(List<String> receivers) {
        if (receivers == null) return null;
        return receivers.stream()
                .map(ValueReference::of)
                .collect(Collectors.toList());
    }

    /**
     * Only EntityV1 is understood. Any other entity class is rejected with
     * IllegalArgumentException before anything is saved.
     */
    @Override
    public NativeEntity<ReportConfiguration> createNativeEntity(Entity entity,
                                                                Map<String, ValueReference> parameters,
                                                                Map<EntityDescriptor, Object> nativeEntities,
                                                                String username) {
        if (entity instanceof EntityV1) {
            return decode((EntityV1) entity, parameters, nativeEntities);
        } else {
            throw new IllegalArgumentException("Unsupported entity version: " + entity.getClass());
        }
    }

    @Override
    public Optional<NativeEntity<ReportConfiguration>> loadNativeEntity(NativeEntityDescriptor nativeEntityDescriptor) {
        // The service's load result is null-checked, so an id with no stored report gives an empty
        // Optional.
        return Optional.ofNullable(reportService.load(nativeEntityDescriptor.id().id()))
                .map(entity -> NativeEntity.create(nativeEntityDescriptor, entity));
    }

    @Override
    public void delete(ReportConfiguration nativeEntity) {
        reportService.delete(nativeEntity.id());
    }

    /**
     * Rebuilds the report from the pack data, then overwrites the id and scope with the stored
     * report's values. This makes the update target the existing report and leaves its scope
     * unchanged whatever the pack says. Entities that are not EntityV1 leave the report untouched
     * and raise no error.
     */
    @Override
    public void updateNativeEntity(Entity entity,
                                   NativeEntity<ReportConfiguration> existingEntity,
                                   Map<String, ValueReference> parameters,
                                   Map<EntityDescriptor, Object> nativeEntities,
                                   String userName) {
        if (entity instanceof EntityV1 entityV1) {
            final var existing = existingEntity.entity();
            final var updated = buildConfiguration(entityV1, parameters, nativeEntities).toBuilder()
                    .id(existing.id())
                    .scope(existing.scope())
                    .build();

            reportService.update(updated);
        }
    }

    /**
     * Persists a new report and uses the id returned by save. The native entity pairs the pack
     * entity id with that stored id and the saved title.
     */
    private NativeEntity<ReportConfiguration> decode(EntityV1 entity,
                                                     Map<String, ValueReference> parameters,
                                                     Map<EntityDescriptor, Object> nativeEntities) {
        var savedConfiguration = reportService.save(buildConfiguration(entity, parameters, nativeEntities));
        return NativeEntity.create(entity.id(), savedConfiguration.id(), TYPE, savedConfiguration.title(), savedConfiguration);
    }

    /**
     * Shared by create and update. The title is resolved once and passed to decodeWidget so that
     * error messages can name the report.
     */
    private ReportConfiguration buildConfiguration(final EntityV1 entity,
                                                   final Map<String, ValueReference> parameters,
                                                   final Map<EntityDescriptor, Object> nativeEntities) {
        final ReportEntity reportEntity = objectMapper.convertValue(entity.data(), ReportEntity.class);
        final var reportTitle = reportEntity.title().asString(parameters);

        return ReportConfiguration.builder()
                .scope(reportEntity.scope() != null ? reportEntity.scope().asString(parameters) : "DEFAULT")
                .title(reportTitle)
                .subtitle(reportEntity.subtitle().asString(parameters))
                .logo(reportEntity.logo())
                .description(reportEntity.description().asString(parameters))
                .widgets(reportEntity.widgets().stream()
                        .map(w -> decodeWidget(w, reportTitle, parameters, nativeEntities))
                        .collect(Collectors.toList())
                )
                .positions(reportEntity.positions().stream()
                        .map(p -> decodePosition(p, parameters))
                        .collect(Collectors.toList())
                )
                .delivery(
                        decodeDelivery(reportEntity.delivery(), parameters)
                )
                .timezone(reportEntity.timezone())
                .hideWidgetDescription(reportEntity.hideWidgetDescription() != null && reportEntity.hideWidgetDescription().asBoolean(parameters))
                .hideWidgetQuery(reportEntity.hideWidgetQuery() != null && reportEntity.hideWidgetQuery().asBoolean(parameters))
                .build();
    }

    /**
     * Resolves the widget's dashboard reference through the parameters and looks up the native
     * entity installed under that descriptor. Example: reference "d1" becomes descriptor (d1,
     * DASHBOARD_V2), which maps to a ViewDTO whose id, say "abc", becomes the widget's
     * dashboardId. The installed id replaces the pack id here.
     */
    private ReportWidget decodeWidget(ReportWidgetEntity widgetEntity,
                                      String reportTitle,
                                      Map<String, ValueReference> parameters,
                                      Map<EntityDescriptor, Object> nativeEntities) {
        final String dashboardReference = widgetEntity.dashboardId().asString(parameters);
        final EntityDescriptor dashboardDescriptor = EntityDescriptor.create(dashboardReference, ModelTypes.DASHBOARD_V2);
        // This works only if the dashboard was installed earlier in the same run. The edges added
        // by resolveForInstallation express that dependency.
        final Object view = nativeEntities.get(dashboardDescriptor);

        // A dashboard missing from the installed entities stops the install of this report with a
        // message naming the report and the descriptor.
        if (view == null) {
            final String msg = "Missing dashboard for report \"" + reportTitle + "\": " + dashboardDescriptor;
            throw new ContentPackException(msg);
        }

        // Anything installed under that descriptor that is not a ViewDTO is also rejected, with
        // its class in the message.
        if (view instanceof ViewDTO) {
            final String dashboardId = ((ViewDTO) view).id();

            return ReportWidget.create(
                    widgetEntity.dashboardWidgetId().asString(parameters),
                    dashboardId,
                    widgetEntity.title().map(title -> title.asString(parameters)),
                    widgetEntity.description().map(description -> description.asString(parameters)),
                    widgetEntity.height().map(height -> height.asInteger(parameters))
            );
        } else {
            final String msg = "Invalid entity type for referenced dashboard " + dashboardDescriptor + " for report \"" + reportTitle + "\": " + view.getClass();
            throw new ContentPackException(msg);
        }
    }

    /**
     * Column and row are resolved as integers, so a parameter supplying a non-numeric value fails
     * here.
     */
    private ReportWidgetPosition decodePosition(ReportWidgetPositionEntity positionEntity, Map<String, ValueReference> parameters) {
        return ReportWidgetPosition.create(positionEntity.dashboardWidgetId().asString(parameters),
                positionEntity.col().asInteger(parameters), positionEntity.row().asInteger(parameters));
    }

    /**
     * Collects delivery configurations from the entity's list first, then appends the single
     * legacy frequency if present. Example: two list entries plus a legacy frequency give three
     * configurations in that order. Only active is required; subject, body and receiver lists stay
     * null when absent.
     */
    private ReportDelivery decodeDelivery(ReportDeliveryEntity schedulingEntity, Map<String, ValueReference> parameters) {
        final List<DeliveryConfiguration> delivery = new ArrayList<>();

        // A missing list is tolerated, since older entities may carry only the legacy single
        // frequency.
        if (schedulingEntity.deliveryConfiguration() != null) {
            schedulingEntity.deliveryConfiguration().stream()
                    .map(e -> {
                        final String frequencyType = e.frequency().asString(parameters);
                        final FrequencyTypes freq = FrequencyTypes.fromString(frequencyType);
                        final ReportFrequencyConfiguration configuration = decodeFrequencyConfiguration(e.frequencyConfiguration(), parameters);
                        return DeliveryConfiguration.create(freq, configuration);
                    })
                    .forEach(delivery::add);
        }

        // Appending after the list keeps list entries ahead of the legacy one in the result.
        decodeOldScheduling(schedulingEntity, parameters)
                .ifPresent(delivery::add);

        final ValueReference emailSubject = schedulingEntity.emailSubject();
        final ValueReference emailBody = schedulingEntity.emailBody();
        final List<ValueReference> userReceivers = schedulingEntity.userReceivers();
        final List<ValueReference> emailReceivers = schedulingEntity.emailReceivers();

        return ReportDelivery.create(schedulingEntity.active().asBoolean(parameters),
                delivery,
                Objects.isNull(emailSubject) ? null : emailSubject.asString(parameters),
                Objects.isNull(emailBody) ? null : emailBody.asString(parameters),
                Objects.isNull(userReceivers) ? null : userReceivers.stream().map(u -> u.asString(parameters)).collect(Collectors.toList()),
                Objects.isNull(emailReceivers) ? null : emailReceivers.stream().map(e -> e.asString(parameters)).collect(Collectors.toList()));
    }

    // Older entities carry a single frequency and its configuration directly on the delivery entity.
    private Optional<DeliveryConfiguration> decodeOldScheduling(ReportDeliveryEntity schedulingEntity, Map<String, ValueReference> parameters) {
        final ValueReference frequency = schedulingEntity.frequency();
        final ReportFrequencyConfigurationEntity frequencyConfiguration = schedulingEntity.frequencyConfiguration();
        // Both the frequency and its configuration must be present. If only one is set, nothing is
        // added and the delivery keeps only its list entries.
        if (frequency != null && frequencyConfiguration != null) {
            final String freqName = frequency.asString(parameters);
            final FrequencyTypes frequencyType = FrequencyTypes.fromString(freqName);
            final ReportFrequencyConfiguration configuration = decodeFrequencyConfiguration(frequencyConfiguration, parameters);
            return Optional.of(DeliveryConfiguration.create(frequencyType, configuration));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Only time is required. Each other field is null-checked and decodes to null when missing,
     * including the override flag, which then becomes a null Boolean rather than false.
     */
    private ReportFrequencyConfiguration decodeFrequencyConfiguration(ReportFrequencyConfigurationEntity frequencyEntity, Map<String, ValueReference> parameters) {
        final ValueReference dayOfWeek = frequencyEntity.dayOfWeek();
        final ValueReference dayOfMonth = frequencyEntity.dayOfMonth();
        final ValueReference timezone = frequencyEntity.timezone();
        final ValueReference overrideWidgetsTimerange = frequencyEntity.overrideWidgetsTimerange();
        final TimeRangeEntity timerange = frequencyEntity.timerange();

        return ReportFrequencyConfiguration.create(frequencyEntity.time().asString(parameters),
                Objects.isNull(dayOfWeek) ? null : dayOfWeek.asString(parameters),
                Objects.isNull(dayOfMonth) ? null : dayOfMonth.asString(parameters),
                Objects.isNull(timezone) ? null : timezone.asString(parameters),
                decodeTimerange(timerange, parameters),
                Objects.isNull(overrideWidgetsTimerange) ? null : overrideWidgetsTimerange.asBoolean(parameters));
    }

    /**
     * A missing timerange decodes to null. Otherwise the entity converts itself using the
     * parameters.
     */
    private TimeRange decodeTimerange(TimeRangeEntity timerange, Map<String, ValueReference> parameters) {
        return Optional.ofNullable(timerange)
                .map(tr -> tr.convert(parameters))
                .orElse(null);
    }

    /**
     * The excerpt uses the report's stored id directly, unlike export, which uses the descriptor
     * id.
     */
    @Override
    public EntityExcerpt createExcerpt(ReportConfiguration reportConfiguration) {
        return EntityExcerpt.builder()
                .id(ModelId.of(reportConfiguration.id()))
                .type(TYPE)
                .title(reportConfiguration.title())
                .build();
    }

    @Override
    public Set<EntityExcerpt> listEntityExcerpts() {
        // Lists every stored report. Duplicates are collapsed by the Set.
        return reportService.list().stream()
                .map(this::createExcerpt)
                .collect(Collectors.toSet());
    }

    /**
     * A report that no longer exists yields an empty Optional with only a debug log, so export
     * does not fail on it.
     */
    @Override
    public Optional<Entity> exportEntity(EntityDescriptor entityDescriptor, EntityDescriptorIds entityDescriptorIds) {
        final ModelId modelId = entityDescriptor.id();
        final ReportConfiguration reportConfiguration = reportService.load(modelId.id());
        if (Objects.isNull(reportConfiguration)) {
            LOG.debug("Couldn't find report {}", entityDescriptor);
            return Optional.empty();
        }
        return Optional.of(exportNativeEntity(reportConfiguration, entityDescriptorIds));
    }

    /**
     * The graph always holds the report node, plus one edge to each dashboard its widgets
     * reference. Several widgets on the same dashboard add one edge, because putEdge on an
     * existing edge changes nothing. An unknown report gives a graph with just that node.
     */
    public Graph<EntityDescriptor> resolveNativeEntity(EntityDescriptor entityDescriptor) {
        final MutableGraph<EntityDescriptor> mutableGraph = GraphBuilder.directed().build();
        mutableGraph.addNode(entityDescriptor);

        final ModelId modelId = entityDescriptor.id();
        final ReportConfiguration reportConfiguration = reportService.load(modelId.id());
        if (Objects.isNull(reportConfiguration)) {
            LOG.debug("Could not find report {}", entityDescriptor);
        } else {
            for (final ReportWidget widget : reportConfiguration.widgets()) {
                final EntityDescriptor dashboardEntityDescriptor = EntityDescriptor.create(widget.dashboardId(), ModelTypes.DASHBOARD_V2);
                mutableGraph.putEdge(entityDescriptor, dashboardEntityDescriptor);
            }
        }

        return ImmutableGraph.copyOf(mutableGraph);
    }

    /**
     * Only EntityV1 is supported, the same rule createNativeEntity applies.
     */
    public Graph<Entity> resolveForInstallation(Entity entity,
                                                Map<String, ValueReference> parameters,
                                                Map<EntityDescriptor, Entity> entities) {

        if (entity instanceof EntityV1) {
            return resolveEntityV1((EntityV1) entity, parameters, entities);
        } else {
            throw new IllegalArgumentException("Unsupported entity version: " + entity.getClass());
        }
    }

    /**
     * Adds an edge only for dashboards found in the supplied entities map. A reference whose
     * resolved id is not in that map is skipped here rather than reported. Example: widgets
     * referencing "d1" and "d2" with only d1 in the map produce one edge, and decodeWidget would
     * later throw for d2 if it is also not installed.
     */
    private Graph<Entity> resolveEntityV1(EntityV1 entity, Map<String, ValueReference> parameters, Map<EntityDescriptor, Entity> entities) {
        final MutableGraph<Entity> mutableGraph = GraphBuilder.directed().build();
        mutableGraph.addNode(entity);

        final ReportEntity reportEntity = objectMapper.convertValue(entity.data(), ReportEntity.class);
        // Null dashboard references are filtered out before resolution, so they cannot cause an
        // error in this graph.
        reportEntity.widgets().stream()
                .map(ReportWidgetEntity::dashboardId)
                .filter(Objects::nonNull)
                .map(valueReference -> valueReference.asString(parameters))
                .map(ModelId::of)
                .map(modelId -> EntityDescriptor.create(modelId, ModelTypes.DASHBOARD_V2))
                .map(entities::get)
                .filter(Objects::nonNull)
                .forEach(dashboard -> mutableGraph.putEdge(entity, dashboard));
        return ImmutableGraph.copyOf(mutableGraph);
    }

    /**
     * The same create permission is required for every report entity, whatever its content.
     */
    @Override
    public Optional<EntityPermissions> getCreatePermissions(Entity entity) {
        return EntityPermissions.of("report:create");
    }
}

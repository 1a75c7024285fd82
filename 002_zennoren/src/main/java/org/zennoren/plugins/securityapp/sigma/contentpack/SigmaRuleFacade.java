/*
 * Converts stored Sigma rules to and from content-pack entities. On export, exportEntity passes
 * the stored DTO through fromDbEntity, which rewrites every stream, filter, notification and
 * event-procedure reference to a content-pack descriptor ID, then serializes the result to JSON.
 * On install or update, the JSON is read back into a SigmaRuleEntity and those references are
 * resolved against the nativeEntities map: streams through connectedStreams, and filters,
 * notifications and the procedure directly. The resolved pieces are then handed to
 * SigmaRuleService. resolveNativeEntity and resolveForInstallation report the same dependencies as
 * directed graphs, so the install methods expect each dependency to be in nativeEntities already.
 */
package org.zennoren.plugins.securityapp.sigma.contentpack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.ImmutableGraph;
import com.google.common.graph.MutableGraph;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.events.contentpack.entities.EventNotificationHandlerConfigEntity;
import org.zennoren.events.notifications.EventNotificationHandler;
import org.zennoren.events.procedures.EventProcedure;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.plugins.securityapp.sigma.SigmaGRNTypes;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleParsingException;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.rest.RuleRequestResponse;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.security.GrantDTO;
import org.zennoren.security.entities.EntityRegistrar;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.exceptions.ContentPackException;
import org.graylog2.contentpacks.exceptions.MissingNativeEntityException;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.facades.StreamReferenceFacade;
import org.graylog2.contentpacks.facades.UpdatableEntityFacade;
import org.graylog2.contentpacks.model.EntityPermissions;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.ModelTypes;
import org.graylog2.contentpacks.model.constraints.GraylogVersionConstraint;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityExcerpt;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.Version;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.shared.users.UserService;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.streams.StreamService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both the plain and the updatable facade contracts, so one instance serves export,
 * first install, reinstall-as-update, deletion, excerpt listing and grant lookup for the
 * sigma_rule model type.
 */
public class SigmaRuleFacade implements EntityFacade<SigmaRuleDto>, UpdatableEntityFacade<SigmaRuleDto> {
    private static final Logger LOG = LoggerFactory.getLogger(SigmaRuleFacade.class);
    /**
     * Model type "sigma_rule" version "1". It is stamped on exported entities, excerpts and native
     * entities built here, and only EntityV1 payloads are accepted on the way back in.
     */
    public static final ModelType TYPE_V1 = ModelType.of("sigma_rule", "1");

    private final ObjectMapper objectMapper;
    /**
     * The two rule services split the work: sigmaRuleService creates, updates, deletes and lists
     * notification IDs, while dbSigmaRuleService only reads, by ID or by streaming all rules.
     */
    private final SigmaRuleService sigmaRuleService;
    private final DBSigmaRuleService dbSigmaRuleService;
    private final StreamService streamService;
    private final DBEventDefinitionService eventDefinitionService;
    private final EntityRegistrar entityRegistrar;
    private final UserService userService;

    @Inject
    public SigmaRuleFacade(ObjectMapper objectMapper,
                           SigmaRuleService sigmaRuleService,
                           DBSigmaRuleService dbSigmaRuleService,
                           StreamService streamService,
                           DBEventDefinitionService eventDefinitionService,
                           EntityRegistrar entityRegistrar,
                           UserService userService) {
        this.objectMapper = objectMapper;
        this.sigmaRuleService = sigmaRuleService;
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.streamService = streamService;
        this.eventDefinitionService = eventDefinitionService;
        this.entityRegistrar = entityRegistrar;
        this.userService = userService;
    }

    /**
     * Yields an empty Optional when no rule is stored under the descriptor's ID. The entity ID is
     * the content-pack descriptor ID, not the database ID, and getOrThrow fails if the rule was
     * never registered in entityDescriptorIds. The constraint requires version 6.0.0 or later.
     */
    @Override
    public Optional<Entity> exportEntity(EntityDescriptor entityDescriptor, EntityDescriptorIds entityDescriptorIds) {
        final ModelId modelId = entityDescriptor.id();
        return dbSigmaRuleService.get(modelId.id())
                .map((sigmaRuleDto) -> {
                    final SigmaRuleEntity sigmaRuleEntity = fromDbEntity(sigmaRuleDto, entityDescriptorIds);
                    final JsonNode data = objectMapper.convertValue(sigmaRuleEntity, JsonNode.class);
                    return EntityV1.builder()
                            .id(ModelId.of(entityDescriptorIds.getOrThrow(sigmaRuleDto.id(), TYPE_V1)))
                            .type(TYPE_V1)
                            .data(data)
                            .constraints(ImmutableSet.of(GraylogVersionConstraint.of(Version.from(6, 0, 0))))
                            .build();
                });
    }

    /**
     * Builds the portable form of a rule in which every database ID is swapped for its descriptor
     * ID. A null event procedure stays null, but a non-null one that was not registered for export
     * raises ContentPackException. A null scope becomes "DEFAULT", and null stream categories
     * become an empty set. Stream IDs go through getStreamEntityIdOrThrow, so an unregistered
     * stream also aborts the export.
     */
    public SigmaRuleEntity fromDbEntity(SigmaRuleDto ruleDto, EntityDescriptorIds entityDescriptorIds) {
        final String procedureDescriptorId = ruleDto.eventProcedureId() == null
                ? null
                : entityDescriptorIds.get(
                        EntityDescriptor.create(ruleDto.eventProcedureId(), ModelTypes.EVENT_PROCEDURE_V1)
                ).orElseThrow(() -> new ContentPackException(
                        StringUtils.f("Unable to find event procedure with ID %s to export",
                                ruleDto.eventProcedureId()))
                );

        final SigmaRuleEntity.Builder builder = SigmaRuleEntity.builder()
                .scope(ruleDto.scope() == null ? ValueReference.of("DEFAULT") : ValueReference.of(ruleDto.scope()))
                .title(ValueReference.ofNullable(ruleDto.title()))
                .ruleSource(ValueReference.of(ruleDto.ruleSource()))
                .remediationSteps(ValueReference.ofNullable(ruleDto.remediationSteps()))
                .streams(ruleDto.streams().stream()
                        .map(stream -> StreamReferenceFacade.getStreamEntityIdOrThrow(stream, entityDescriptorIds))
                        .map(ValueReference::of)
                        .collect(Collectors.toSet()))
                .streamCategories(ruleDto.streamCategories() == null
                        ? Set.of()
                        : ruleDto.streamCategories().stream().map(ValueReference::of).collect(Collectors.toSet()))
                .searchWithinMs(ValueReference.of(ruleDto.searchWithinMs()))
                .executeEveryMs(ValueReference.of(ruleDto.executeEveryMs()))
                .useCronScheduling(ValueReference.of(ruleDto.useCronScheduling()))
                .cronExpression(ValueReference.ofNullable(ruleDto.cronExpression()))
                .cronTimezone(ValueReference.ofNullable(ruleDto.cronTimezone()))
                .filters(ruleDto.filters().stream()
                        .map(filter -> filter.toContentPackEntity(entityDescriptorIds))
                        .toList())
                .eventProcedureId(ValueReference.ofNullable(procedureDescriptorId));

        // Notifications are read from the rule's event definition, not from the rule itself. When
        // that definition is missing, builder.notifications is never called and the built entity
        // carries whatever the builder holds without it.
        Optional<EventDefinitionDto> eventDefinitionDto = eventDefinitionService.get(ruleDto.eventDefinitionId());
        eventDefinitionDto.ifPresent(
            definitionDto -> builder.notifications(definitionDto.notifications().stream()
                    .map((notification -> notification.toContentPackEntity(entityDescriptorIds)))
                    .toList()));

        return builder.build();
    }

    /**
     * Order matters here. The version is checked and the user loaded first; a null user becomes an
     * IllegalStateException. Then the payload is deserialized and streams, filters and the event
     * procedure are resolved, and only after that is the rule saved and registered for the user. A
     * SigmaRuleParsingException from saving is rethrown unchecked, so a bad rule source aborts the
     * install.
     */
    @Override
    public NativeEntity<SigmaRuleDto> createNativeEntity(Entity entity,
                                                         Map<String, ValueReference> parameters,
                                                         Map<EntityDescriptor, Object> nativeEntities,
                                                         String username) {
        if (!(entity instanceof EntityV1)) {
            throw new IllegalArgumentException("Unsupported entity version: " + entity.getClass());
        }

        final User user = Optional.ofNullable(userService.load(username))
                .orElseThrow(() -> new IllegalStateException("Cannot load user <" + username + "> from db"));

        final SigmaRuleEntity sigmaRuleEntity = objectMapper.convertValue(((EntityV1) entity).data(), SigmaRuleEntity.class);

        // Stream references are resolved through the parameters into STREAM_V1 descriptors. The
        // set collapses duplicates, so two references to one stream link it once.
        final Set<EntityDescriptor> streamEntities = sigmaRuleEntity.streams().stream()
                .map(valueReference -> valueReference.asString(parameters))
                .map(streamId -> EntityDescriptor.create(streamId, ModelTypes.STREAM_V1))
                .collect(Collectors.toSet());

        final Set<Stream> streams = connectedStreams(streamEntities, nativeEntities);

        final List<UsedSearchFilter> filterList = sigmaRuleEntity.filters().stream()
                .map(filter -> filter.toNativeEntity(parameters, nativeEntities))
                .toList();

        // The procedure must have been installed earlier and be present in nativeEntities under
        // its EVENT_PROCEDURE_V1 descriptor. If it is absent, MissingNativeEntityException stops
        // the install. With no procedure reference, procedureId stays null.
        String procedureId = null;
        if (sigmaRuleEntity.eventProcedureId() != null) {
            final ModelId procedureDescriptorId =
                    ModelId.of(sigmaRuleEntity.eventProcedureId().asString(parameters));
            final EntityDescriptor procedureDescriptor = EntityDescriptor.create(procedureDescriptorId, ModelTypes.EVENT_PROCEDURE_V1);
            final EventProcedure procedure = (EventProcedure) nativeEntities.getOrDefault(procedureDescriptor, null);
            if (procedure == null) {
                throw new MissingNativeEntityException(procedureDescriptor);
            }
            procedureId = procedure.id();
        }

        final SigmaRuleDto savedRule;
        try {
            // Each notification config entity is turned into a handler config from parameters and
            // already installed notifications, then copied into an immutable list for the service
            // call.
            final ImmutableList<EventNotificationHandler.Config> notificationList = ImmutableList.copyOf(
                    sigmaRuleEntity.notifications().stream()
                            .map((notification -> notification.toNativeEntity(parameters, nativeEntities)))
                            .toList());

            savedRule = sigmaRuleService.createEntity(
                    sigmaRuleEntity,
                    streams,
                    parameters,
                    notificationList,
                    filterList,
                    procedureId);

            // The freshly saved rule ID is registered under SIGMA_RULE for the installing user.
            // resolveGrants later looks grants up by that same type and ID.
            entityRegistrar.registerNewEntity(savedRule.id(), user, SigmaGRNTypes.SIGMA_RULE);

        } catch (SigmaRuleParsingException e) {
            throw new RuntimeException("Failed to parse sigma rule", e);
        }
        // Guards the NativeEntity returned to the caller, which keeps the content-pack entity ID
        // paired with the new database ID and title.
        final String sigmaRuleId = Objects.requireNonNull(savedRule.id(), "Saved sigma rule ID must not be null");
        return NativeEntity.create(entity.id(), sigmaRuleId, TYPE_V1, savedRule.title(), savedRule);
    }

    /**
     * Resolves stream descriptors in two tiers. The first is whatever StreamReferenceFacade finds
     * in nativeEntities. Failing that, a STREAM_V1 descriptor whose ID is among the system stream
     * IDs is loaded from the database. For example, a descriptor absent from the map whose ID is
     * not a system stream throws MissingNativeEntityException, as does a system stream that cannot
     * be loaded. An empty input yields an empty set.
     */
    private Set<Stream> connectedStreams(Set<EntityDescriptor> connectedStreamEntities,
                                         Map<EntityDescriptor, Object> nativeEntities) {
        final ImmutableSet.Builder<Stream> streams = ImmutableSet.builder();
        for (EntityDescriptor descriptor : connectedStreamEntities) {
            final Object streamObject = StreamReferenceFacade.resolveStreamEntityObject(descriptor.id().id(), nativeEntities);

            if (streamObject instanceof Stream) {
                streams.add((Stream) streamObject);
            } else {
                // Not a Stream instance? Just try to use DB default streams
                if (ModelTypes.STREAM_V1.equals(descriptor.type()) && streamService.getSystemStreamIds(true).contains(descriptor.id().id())) {
                    try {
                        streams.add(streamService.load(descriptor.id().id()));
                    } catch (org.graylog2.database.NotFoundException e) {
                        // We cannot continue without this dependency
                        LOG.warn("Default stream {} not found!", descriptor.id().id(), e);
                        throw new MissingNativeEntityException(descriptor);
                    }
                } else {
                    // We cannot continue without this dependency
                    throw new MissingNativeEntityException(descriptor);
                }
            }
        }
        return streams.build();
    }

    /**
     * Always returns at least the rule's own node. If the rule is not stored, NotFoundException is
     * caught, logged at debug level, and the single-node graph is returned. Otherwise edges point
     * to stream references, notifications, filter dependencies added by each filter, and the event
     * procedure.
     */
    @Override
    public Graph<EntityDescriptor> resolveNativeEntity(EntityDescriptor entityDescriptor) {
        final MutableGraph<EntityDescriptor> mutableGraph = GraphBuilder.directed().build();
        mutableGraph.addNode(entityDescriptor);

        final ModelId modelId = entityDescriptor.id();
        try {
            final SigmaRuleDto sigmaDto = dbSigmaRuleService.get(modelId.id())
                    .orElseThrow(org.graylog2.database.NotFoundException::new);

            // Stream is a mandatory dependency; the idea here is to use the stream ref dependency resolution
            // to allow for configurable stream name mappings on installation
            sigmaDto.streams().stream()
                    .map(ModelId::of)
                    .map((id) -> EntityDescriptor.create(id, ModelTypes.STREAM_REF_V1))
                    .forEach(stream -> mutableGraph.putEdge(entityDescriptor, stream));

            // Notification IDs come from the service rather than the DTO, matching fromDbEntity,
            // which also reads notifications through the event definition.
            sigmaRuleService.getNotificationIdsForRule(sigmaDto).forEach((id) -> {
                final EntityDescriptor depNotification = EntityDescriptor.builder()
                        .id(ModelId.of(id))
                        .type(ModelTypes.NOTIFICATION_V1)
                        .build();
                mutableGraph.putEdge(entityDescriptor, depNotification);
            });
            sigmaDto.filters().forEach(filter -> filter.resolveNativeEntity(entityDescriptor, mutableGraph));

            // Both null and empty procedure IDs are treated as "no procedure", so no edge with an
            // empty ID is added.
            if (sigmaDto.eventProcedureId() != null && !sigmaDto.eventProcedureId().isEmpty()) {
                mutableGraph.putEdge(entityDescriptor,
                        EntityDescriptor.create(ModelId.of(sigmaDto.eventProcedureId()),
                                ModelTypes.EVENT_PROCEDURE_V1));
            }
        } catch (org.graylog2.database.NotFoundException e) {
            LOG.debug("Couldn't find sigma rule {}", entityDescriptor, e);
        }

        return ImmutableGraph.copyOf(mutableGraph);
    }

    /**
     * Any entity other than EntityV1 is rejected with IllegalArgumentException, the same outcome
     * as in createNativeEntity.
     */
    @Override
    public Graph<Entity> resolveForInstallation(Entity entity,
                                                Map<String, ValueReference> parameters,
                                                Map<EntityDescriptor, Entity> entities) {
        if (entity instanceof EntityV1) {
            return resolveForInstallationV1((EntityV1) entity, parameters, entities);
        }
        throw new IllegalArgumentException("Unsupported entity version: " + entity.getClass());
    }

    /**
     * Links the entity only to dependencies present in the entities map, and missing ones are
     * skipped without error. The hard failure for an absent stream or procedure comes later, in
     * createNativeEntity.
     */
    private Graph<Entity> resolveForInstallationV1(EntityV1 entity,
                                                   Map<String, ValueReference> parameters,
                                                   Map<EntityDescriptor, Entity> entities) {
        final MutableGraph<Entity> graph = GraphBuilder.directed().build();
        graph.addNode(entity);
        final SigmaRuleEntity sigmaRuleEntity = objectMapper.convertValue(entity.data(), SigmaRuleEntity.class);

        // Stream is a mandatory dependency; the idea here is to use the stream ref dependency resolution
        // to allow for configurable stream name mappings on installation
        sigmaRuleEntity.streams().stream()
                .map((valueReference) -> valueReference.asString(parameters))
                .map(id -> StreamReferenceFacade.resolveStreamEntity(id, entities))
                .filter(Objects::nonNull)
                .forEach(stream -> graph.putEdge(entity, stream));

        // connect notifications
        sigmaRuleEntity.notifications().stream()
                .map(EventNotificationHandlerConfigEntity::notificationId)
                .map((valueReference) -> valueReference.asString(parameters))
                .map((id) -> EntityDescriptor.create(ModelId.of(id), ModelTypes.NOTIFICATION_V1))
                .map(entities::get)
                .filter(Objects::nonNull)
                .forEach(notification -> graph.putEdge(entity, notification));

        // connect filters
        sigmaRuleEntity.filters().stream().forEach(filter -> filter.resolveForInstallation(entity, parameters, entities, graph));

        // The procedure descriptor is built exactly as in createNativeEntity, so the edge added
        // here names the same key that install later looks up in nativeEntities.
        if (sigmaRuleEntity.eventProcedureId() != null) {
            final ModelId procedureDescriptorId =
                    ModelId.of(sigmaRuleEntity.eventProcedureId().asString(parameters));
            final EntityDescriptor procedureDescriptor = EntityDescriptor.create(procedureDescriptorId, ModelTypes.EVENT_PROCEDURE_V1);
            final Entity procedureEntity = entities.get(procedureDescriptor);
            if (procedureEntity != null) {
                graph.putEdge(entity, procedureEntity);
            }
        }

        return ImmutableGraph.copyOf(graph);
    }

    /**
     * Wraps the stored DTO with the caller's descriptor, and gives an empty Optional when no rule
     * has that ID.
     */
    @Override
    public Optional<NativeEntity<SigmaRuleDto>> loadNativeEntity(NativeEntityDescriptor nativeEntityDescriptor) {
        final ModelId modelId = nativeEntityDescriptor.id();
        return dbSigmaRuleService.get(modelId.id())
                .map(entry -> NativeEntity.create(nativeEntityDescriptor, entry));
    }

    /**
     * Unlike createNativeEntity, a non-V1 entity is ignored silently instead of rejected. The
     * payload is resolved the same way as on create, then packed into a RuleRequestResponse and
     * applied to the existing rule's ID. A parsing failure is rethrown unchecked.
     */
    @Override
    public void updateNativeEntity(Entity entity, NativeEntity<SigmaRuleDto> existingEntity,
                                   Map<String, ValueReference> parameters,
                                   Map<EntityDescriptor, Object> nativeEntities,
                                   String username) {
        if (!(entity instanceof EntityV1)) {
            return;
        }

        final SigmaRuleDto existing = existingEntity.entity();
        final User user = Optional.ofNullable(userService.load(username))
                .orElseThrow(() -> new IllegalStateException("Cannot load user <" + username + "> from db"));

        final SigmaRuleEntity sigmaEntity = objectMapper.convertValue(((EntityV1) entity).data(), SigmaRuleEntity.class);

        final Set<EntityDescriptor> streamEntities = sigmaEntity.streams().stream()
                .map(valueReference -> valueReference.asString(parameters))
                .map(streamId -> EntityDescriptor.create(streamId, ModelTypes.STREAM_V1))
                .collect(Collectors.toSet());

        final Set<Stream> streams = connectedStreams(streamEntities, nativeEntities);

        final List<UsedSearchFilter> filterList = sigmaEntity.filters().stream()
                .map(filter -> filter.toNativeEntity(parameters, nativeEntities))
                .toList();

        // Each notification is converted to its native config only to take its notification ID.
        // The set removes repeats.
        final Set<String> notificationIds = sigmaEntity.notifications().stream()
                .map(notification -> notification.toNativeEntity(parameters, nativeEntities))
                .map(EventNotificationHandler.Config::notificationId)
                .collect(Collectors.toSet());

        // The cron flag decides both cron fields below. When it is false, the expression and the
        // time zone are both sent as null. When it is true, a missing expression becomes "" and a
        // missing time zone becomes null.
        final boolean useCron = sigmaEntity.useCronScheduling().asBoolean(parameters);

        // Prepare a RuleRequest with resolved references
        final RuleRequestResponse request = RuleRequestResponse.builder()
                .ruleSource(sigmaEntity.ruleSource().asString())
                .remediationSteps(sigmaEntity.remediationSteps() != null ? sigmaEntity.remediationSteps().asString() : null)
                .streams(streams.stream().map(Stream::getId).collect(Collectors.toSet()))
                .streamCategories(sigmaEntity.streamCategories().stream().map(ValueReference::asString).collect(Collectors.toSet()))
                .notifications(notificationIds)
                .searchWithinMs(sigmaEntity.searchWithinMs().asLong(parameters))
                .executeEveryMs(sigmaEntity.executeEveryMs().asLong(parameters))
                .useCronScheduling(useCron)
                .cronExpression(useCron ? sigmaEntity.cronExpression().orElse(ValueReference.of("")).asString() : null)
                .cronTimezone(useCron
                        ? sigmaEntity.cronTimezone().map(ValueReference::asString).orElse(null)
                        : null)
                .filters(filterList)
                .eventProcedureId(existing.eventProcedureId())
                .eventSummaryTemplate(
                        sigmaEntity.eventSummaryTemplate().map(t -> t.asString(parameters)).orElse(null))
                .build();

        try {
            // Call service to update and compile the Sigma rule
            sigmaRuleService.update(existing.id(), request, user, false);
        } catch (SigmaRuleParsingException e) {
            throw new RuntimeException("Failed to parse sigma rule during update", e);
        }
    }

    /**
     * Deletion goes through SigmaRuleService by database ID, not straight to dbSigmaRuleService.
     */
    @Override
    public void delete(SigmaRuleDto nativeEntity) {
        sigmaRuleService.delete(nativeEntity.id());
    }

    /**
     * The excerpt uses the database ID, not a content-pack descriptor ID, together with the rule's
     * title.
     */
    @Override
    public EntityExcerpt createExcerpt(SigmaRuleDto sigmaEntity) {
        return EntityExcerpt.builder()
                .id(ModelId.of(sigmaEntity.id()))
                .type(TYPE_V1)
                .title(sigmaEntity.title())
                .build();
    }

    /**
     * try-with-resources closes the database-backed stream even if building an excerpt throws.
     * Collecting into a set drops equal excerpts.
     */
    @Override
    public Set<EntityExcerpt> listEntityExcerpts() {
        try (java.util.stream.Stream<SigmaRuleDto> sigmaRuleDtoStream = dbSigmaRuleService.streamAll()) {
            return sigmaRuleDtoStream.map(this::createExcerpt).collect(Collectors.toSet());
        }
    }

    @Override
    public boolean usesScopedEntities() {
        // Always true for Sigma rules, matching the scope field that fromDbEntity writes on every
        // export.
        return true;
    }

    @Override
    public Optional<EntityPermissions> getCreatePermissions(Entity entity) {
        // The same create permission is required whatever the entity's content.
        return EntityPermissions.of("sigma_rules:create");
    }

    @Override
    public List<GrantDTO> resolveGrants(SigmaRuleDto nativeEntity) {
        // Uses the SIGMA_RULE type and the rule's database ID, the same pair createNativeEntity
        // registers after saving.
        return entityRegistrar.getGrantsForTarget(SigmaGRNTypes.SIGMA_RULE, nativeEntity.id());
    }
}

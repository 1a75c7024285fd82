/*
 * Converts anomaly detector settings between four shapes: the DetectorDefinition, the stored
 * DetectorConfig, content pack entities, and BSON documents for feature fields. Export goes
 * through mapDetectorConfigToEntityV1, which wraps each config value in a ValueReference, turns
 * the resulting entity into a JSON tree with the injected ObjectMapper, and attaches version
 * constraints. Import goes through mapEntityToDetectorConfig, which converts that JSON back with
 * the same mapper and unwraps the references. The static mappers use no injected state and copy
 * values field by field.
 */
package org.zennoren.plugins.securityapp.anomaly;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.mongodb.BasicDBObject;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.bson.conversions.Bson;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorDefinition;
import org.zennoren.plugins.securityapp.anomaly.config.FeatureField;
import org.zennoren.plugins.securityapp.anomaly.contentpack.AdContentPackEntity;
import org.zennoren.plugins.securityapp.anomaly.contentpack.AdFeatureFieldEntity;
import org.zennoren.plugins.securityapp.anomaly.contentpack.VersionConstraintService;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.constraints.Constraint;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.contentpacks.model.entities.references.ValueReference;

/**
 * Maps detector definitions to the stored {@link DetectorConfig} form, feature fields to the documents they are
 * stored as, and configs to and from their content pack entities.
 */
public class DetectorMappingService {
    /**
     * Initial status given to every config that mapDetectorToConfig builds.
     */
    public static final String DEFAULT_STATUS = "NOT CREATED";

    private final VersionConstraintService versionConstraintService;
    /**
     * Used in both directions, so the JSON written on export is the same shape that import reads
     * back.
     */
    private final ObjectMapper objectMapper;

    @Inject
    public DetectorMappingService(final VersionConstraintService versionConstraintService,
                                  final ObjectMapper objectMapper) {
        this.versionConstraintService = versionConstraintService;
        this.objectMapper = objectMapper;
    }

    /**
     * Each config value becomes its own ValueReference, each list element separately, and feature
     * fields go through AdFeatureFieldEntity.of.
     */
    public AdContentPackEntity mapToAdContentPackEntity(final DetectorConfig detectorConfig) {

        // The three lists are checked up front, so a null list fails here with a clear message
        // instead of inside a stream below.
        Objects.requireNonNull(detectorConfig.indices(), "Index list must must not be null");
        Objects.requireNonNull(detectorConfig.categoryField(), "Categorical Fields list must not be null");
        Objects.requireNonNull(detectorConfig.featureFields(), "Feature Fields list must not be null");

        final List<ValueReference> indices = detectorConfig.indices().stream()
                .map(ValueReference::of)
                .collect(Collectors.toList());

        final List<ValueReference> categoricalFields = detectorConfig.categoryField().stream()
                .map(ValueReference::of)
                .collect(Collectors.toList());

        final List<AdFeatureFieldEntity> featureFields = detectorConfig.featureFields().stream()
                .map(AdFeatureFieldEntity::of)
                .collect(Collectors.toList());

        return AdContentPackEntity.create(
                ValueReference.of(detectorConfig.name()),
                ValueReference.of(detectorConfig.title()),
                ValueReference.of(detectorConfig.description()),
                ValueReference.of(detectorConfig.timeField()),
                indices,
                categoricalFields,
                featureFields,
                ValueReference.of(detectorConfig.detectorIntervalMinutes()),
                ValueReference.of(detectorConfig.windowDelayMinutes()),
                ValueReference.of(detectorConfig.shingleSize())
        );
    }

    /**
     * Export entry point: builds the content pack entity, then wraps it with id, type and
     * constraints. The config must have an id that is registered in descriptorIds.
     */
    public EntityV1 mapDetectorConfigToEntityV1(final DetectorConfig config, final EntityDescriptorIds descriptorIds) {
        final AdContentPackEntity entity = mapToAdContentPackEntity(config);

        return mapAdContentPackEntityToEntityV1(config, descriptorIds, entity);
    }

    private EntityV1 mapAdContentPackEntityToEntityV1(final DetectorConfig config,
                                                      final EntityDescriptorIds entityDescriptorIds,
                                                      final AdContentPackEntity entity) {
        Objects.requireNonNull(config, "DetectorConfig must not be null");
        // A config without an id has no key for the descriptor lookup below, so it is rejected
        // here.
        Objects.requireNonNull(config.id(), "Cannot convert DetectorConfig to EntityV1 null with DetectorConfig ID");

        // The entity is stored as a Jackson tree; mapEntityToDetectorConfig reverses this with
        // convertValue into AdContentPackEntity.
        final JsonNode data = objectMapper.convertValue(entity, JsonNode.class);
        // Constraints are looked up by the runtime class of the config, not by the entity class.
        final Set<Constraint> constraints = versionConstraintService.findVersionConstraints(config.getClass());
        final ModelType type = ModelType.of("anomaly_detector", "1"); // AdContentPackFacade.TYPE_V1

        // getOrThrow fails if no descriptor exists for this config id and type. The exported id is
        // therefore the descriptor id, not the stored config id.
        return EntityV1.builder()
                .id(ModelId.of(entityDescriptorIds.getOrThrow(config.id(), type)))
                .type(type)
                .data(data)
                .constraints(ImmutableSet.copyOf(constraints))
                .build();
    }

    /**
     * Inverse of mapToAdContentPackEntity. The result gets no id and is marked disabled and not
     * created, so an imported detector starts out as a new one.
     */
    public DetectorConfig mapEntityToDetectorConfig(EntityV1 entity) {
        // Reads the JSON tree written by mapAdContentPackEntityToEntityV1 back into the entity
        // class.
        final AdContentPackEntity adEntity = objectMapper.convertValue(entity.data(), AdContentPackEntity.class);

        final List<String> indices = adEntity.indices().stream()
                .map(ValueReference::asString)
                .collect(Collectors.toList());

        final List<String> categoricalFields = adEntity.categoricalFields().stream()
                .map(ValueReference::asString)
                .collect(Collectors.toList());

        final List<FeatureField> featureFields = mapFeatureFields(adEntity.featureFields());

        // The numeric values are resolved with an empty parameter map, so they resolve only when
        // the references hold literal values.
        return DetectorConfig.Builder.builder()
                .name(adEntity.name().asString())
                .title(adEntity.title().asString())
                .timeField(adEntity.timeField().asString())
                .description(adEntity.description().asString())
                .indices(indices)
                .categoryField(categoricalFields)
                .featureFields(featureFields)
                .detectorIntervalMinutes(adEntity.detectorIntervalMinutes().asInteger(Collections.emptyMap()))
                .windowDelayMinutes(adEntity.windowDelayMinutes().asInteger(Collections.emptyMap()))
                .shingleSize(adEntity.shingleSize().asInteger(Collections.emptyMap()))
                .wasCreated(false)
                .enabled(false)
                .build();
    }

    /**
     * Keeps the list order: the nth entity becomes the nth feature field.
     */
    private List<FeatureField> mapFeatureFields(List<AdFeatureFieldEntity> entities) {
        return entities.stream().map(DetectorMappingService::toFeatureField).collect(Collectors.toList());
    }


    /**
     * A config built from a definition starts disabled, not yet created, and with the default
     * status. The event definition link is taken over from the definition.
     */
    public static DetectorConfig mapDetectorToConfig(DetectorDefinition definition) {
        // Event definition id and enabled flag come from the definition. Enabled and wasCreated
        // are both false, and the status is DEFAULT_STATUS, whatever the definition holds.
        return DetectorConfig.builder()
                .name(definition.name())
                .title(definition.title())
                .description(definition.description())
                .remediationSteps(definition.remediationSteps())
                .timeField(definition.timeField())
                .indices(definition.indices())
                .featureFields(definition.featureFields())
                .categoryField(definition.categoryField())
                .detectorIntervalMinutes(definition.detectorIntervalMinutes())
                .windowDelayMinutes(definition.windowDelayMinutes())
                .shingleSize(definition.shingleSize())
                .eventDefinitionId(definition.eventDefinitionId())
                .eventDefinitionEnabled(definition.eventDefinitionEnabled())
                .enabled(false)
                .currentStatus(DEFAULT_STATUS)
                .wasCreated(false)
                .build();
    }

    /**
     * Copies only name, title, description, time field, indices, category field and feature
     * fields. Interval, window delay, shingle size, remediation steps and event definition
     * settings are not set on the result.
     */
    public static DetectorDefinition mapConfigToDefinition(DetectorConfig savedConfig) {
        return DetectorDefinition.Builder.builder()
                .name(savedConfig.name())
                .title(savedConfig.title())
                .description(savedConfig.description())
                .timeField(savedConfig.timeField())
                .indices(savedConfig.indices())
                .categoryField(savedConfig.categoryField())
                .featureFields(savedConfig.featureFields())
                .build();
    }

    /**
     * One document per feature field, in the same order as the input list.
     */
    public static List<Bson> toBson(List<FeatureField> fields) {
        return fields.stream().map(DetectorMappingService::toBson).collect(Collectors.toList());
    }

    /**
     * The snake_case keys set here fix the layout of each stored feature field document. Its three
     * values are copied as they are, with no null checks.
     */
    public static Bson toBson(FeatureField featureField) {
        return new BasicDBObject("feature_name", featureField.featureName())
                .append("field_name", featureField.fieldName())
                .append("operation", featureField.operation());
    }

    /**
     * Used only on import. Each of the three references is read with asString.
     */
    private static FeatureField toFeatureField(AdFeatureFieldEntity adEntity) {
        return FeatureField.Builder.builder()
                .featureName(adEntity.featureName().asString())
                .fieldName(adEntity.fieldName().asString())
                .operation(adEntity.operation().asString())
                .build();
    }

}

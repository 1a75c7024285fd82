package org.zennoren.plugins.securityapp.anomaly;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorDefinition;
import org.zennoren.plugins.securityapp.anomaly.config.FeatureField;

/**
 * Maps detector definitions to the stored {@link DetectorConfig} form and feature fields to the
 * documents they are stored as.
 */
public class DetectorMappingService {
    /**
     * Status of a config whose detector has not been created on the search server.
     */
    public static final String DEFAULT_STATUS = "NOT CREATED";

    /**
     * A config built from a definition starts disabled, not yet created, and with the default
     * status. The event definition link is taken over from the definition.
     */
    public static DetectorConfig mapDetectorToConfig(DetectorDefinition definition) {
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

    public static List<Bson> toBson(List<FeatureField> fields) {
        return fields.stream().map(DetectorMappingService::toBson).toList();
    }

    /**
     * These keys are the stored document's field names, the ones FeatureField reads back.
     */
    public static Bson toBson(FeatureField featureField) {
        return new Document(FeatureField.FIELD_FEATURE_NAME, featureField.featureName())
                .append(FeatureField.FIELD_FIELD_NAME, featureField.fieldName())
                .append(FeatureField.FIELD_OPERATION, featureField.operation());
    }
}

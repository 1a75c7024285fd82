/*
 * Models a stored anomaly detector configuration as an immutable value that Jackson reads and
 * writes under the MongoDB key names declared as constants. It combines the detector definition
 * (name, title, time field, indices, feature fields, interval settings) with state kept beside it:
 * enabled and was-created flags, current status, error, the opensearch_detector_id, last result
 * retrieval time, and the linked event definition and procedure. Deserialization runs through
 * Builder, whose static builder() seeds defaults. toBuilder() copies an existing value so selected
 * fields can be changed, and withDefinition() uses it to swap in a new definition while keeping
 * the stored state.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.graylog2.database.entities.DefaultEntityScope;
import org.graylog2.database.entities.ScopedEntity;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Unknown keys are skipped instead of failing. Because Jackson builds instances through Builder,
 * every property needs a builder setter with the same JSON name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = DetectorConfig.Builder.class)
@AutoValue
public abstract class DetectorConfig implements MongoEntity, ScopedEntity {
    // MongoDB collection fields
    public static final String FIELD_ID = "id";
    public static final String FIELD_SCOPE = "_scope";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_REMEDIATION_STEPS = "remediation_steps";
    public static final String FIELD_QUEUE_PLACE = "queue_place";
    public static final String FIELD_EVENT_DEFINITION_ID = "event_definition_id";
    public static final String FIELD_EVENT_DEFINITION_ENABLED = "event_definition_enabled";
    public static final String FIELD_EVENT_PROCEDURE_ID = "event_procedure_id";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_WAS_CREATED = "was_created";
    public static final String FIELD_CURRENT_STATUS = "current_status";
    public static final String FIELD_TIME_FIELD = "time_field";
    public static final String FIELD_INDICES = "indices";
    public static final String FIELD_FEATURE_FIELDS = "feature_fields";
    public static final String FIELD_CATEGORY_FIELD = "category_field";
    public static final String FIELD_DETECTOR_INTERVAL_MINUTES = "detector_interval_minutes";
    public static final String FIELD_WINDOW_DELAY_MINUTES = "window_delay_minutes";
    public static final String FIELD_SHINGLE_SIZE = "shingle_size";
    /**
     * The Java name and the stored key differ: error() is written as error_message.
     */
    public static final String FIELD_ERROR = "error_message";

    public static final String FIELD_OPENSEARCH_ID = "opensearch_detector_id";
    public static final String FIELD_LAST_RESULTS_RETRIEVED = "last_anomaly_results_retrieved";

    /**
     * DetectorConfigService.enabledAndRunningDetectors() compares current_status against this
     * value.
     */
    public static final String STATE_RUNNING = "RUNNING";

    /**
     * Null until the record is stored. NON_NULL keeps a null id out of the written JSON, so a new
     * document has no id key when it is inserted.
     */
    @JsonProperty(FIELD_ID)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable
    @Override
    public abstract String id();

    @JsonProperty(FIELD_SCOPE)
    @Override
    public abstract String scope();

    @JsonProperty(FIELD_NAME)
    public abstract String name();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @JsonProperty(FIELD_REMEDIATION_STEPS)
    @Nullable
    public abstract String remediationSteps();

    /**
     * Primitive and not defaulted in builder(), so a document lacking enabled or was_created, or
     * any of the three int settings, fails to build with a missing-property error.
     */
    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();

    @JsonProperty(FIELD_WAS_CREATED)
    public abstract boolean wasCreated();

    @JsonProperty(FIELD_CURRENT_STATUS)
    @Nullable
    public abstract String currentStatus();

    @JsonProperty(FIELD_QUEUE_PLACE)
    @Nullable
    public abstract Integer queuePlace();

    /**
     * The time field and the three lists are nullable here, although the DetectorDefinition
     * builder requires them, so a config can exist without them.
     */
    @JsonProperty(FIELD_TIME_FIELD)
    @Nullable
    public abstract String timeField();

    @JsonProperty(FIELD_INDICES)
    @Nullable
    public abstract List<String> indices();

    @JsonProperty(FIELD_FEATURE_FIELDS)
    @Nullable
    public abstract List<FeatureField> featureFields();

    @JsonProperty(FIELD_CATEGORY_FIELD)
    @Nullable
    public abstract List<String> categoryField();

    @JsonProperty(FIELD_DETECTOR_INTERVAL_MINUTES)
    public abstract int detectorIntervalMinutes();

    @JsonProperty(FIELD_WINDOW_DELAY_MINUTES)
    public abstract int windowDelayMinutes();

    @JsonProperty(FIELD_SHINGLE_SIZE)
    public abstract int shingleSize();

    /**
     * error and openSearchId are left out of written JSON when null.
     */
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(FIELD_ERROR)
    public abstract String error();

    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(FIELD_OPENSEARCH_ID)
    public abstract String openSearchId();

    @Nullable
    @JsonProperty(FIELD_LAST_RESULTS_RETRIEVED)
    public abstract DateTime lastAnomalyResultsRetrieved();

    @Nullable
    @JsonProperty(FIELD_EVENT_DEFINITION_ID)
    public abstract String eventDefinitionId();

    @JsonProperty(FIELD_EVENT_DEFINITION_ENABLED)
    public abstract boolean eventDefinitionEnabled();

    @Nullable
    @JsonProperty(FIELD_EVENT_PROCEDURE_ID)
    public abstract String eventProcedureId();

    /**
     * Replaces the eleven definition fields with those of definition and keeps everything else
     * from this config, including id, enabled, status, and the event definition id, flag and
     * procedure. The definition's own event definition values are not copied. Lists are taken as
     * the definition holds them.
     */
    public DetectorConfig withDefinition(DetectorDefinition definition) {
        return toBuilder()
                .name(definition.name())
                .title(definition.title())
                .description(definition.description())
                .remediationSteps(definition.remediationSteps())
                .timeField(definition.timeField())
                .indices(definition.indices())
                .categoryField(definition.categoryField())
                .featureFields(definition.featureFields())
                .detectorIntervalMinutes(definition.detectorIntervalMinutes())
                .windowDelayMinutes(definition.windowDelayMinutes())
                .shingleSize(definition.shingleSize())
                .build();
    }

    /**
     * Copies all 23 properties, so this config's values overwrite the builder's defaults for scope
     * and eventDefinitionEnabled. A property added to the class must also be added here; otherwise
     * copies lose it, and a required one would make build() fail.
     */
    public Builder toBuilder() {
        return Builder.builder()
                .id(id())
                .scope(scope())
                .name(name())
                .remediationSteps(remediationSteps())
                .queuePlace(queuePlace())
                .eventDefinitionId(eventDefinitionId())
                .eventDefinitionEnabled(eventDefinitionEnabled())
                .eventProcedureId(eventProcedureId())
                .description(description())
                .timeField(timeField())
                .indices(indices())
                .featureFields(featureFields())
                .detectorIntervalMinutes(detectorIntervalMinutes())
                .windowDelayMinutes(windowDelayMinutes())
                .shingleSize(shingleSize())
                .categoryField(categoryField())
                .enabled(enabled())
                .currentStatus(currentStatus())
                .error(error())
                .title(title())
                .openSearchId(openSearchId())
                .lastAnomalyResultsRetrieved(lastAnomalyResultsRetrieved())
                .wasCreated(wasCreated());
    }

    /**
     * Delegates to Builder.builder(), so callers get the same defaults without naming the nested
     * class.
     */
    public static Builder builder() {
        return Builder.builder();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        /**
         * The mongojack annotations mark this as the document id held as an ObjectId, which
         * matches how DetectorConfigService queries it with new ObjectId(...).
         */
        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_SCOPE)
        public abstract Builder scope(String scope);

        @JsonProperty(FIELD_REMEDIATION_STEPS)
        public abstract Builder remediationSteps(String remediationSteps);

        @JsonProperty(FIELD_QUEUE_PLACE)
        public abstract Builder queuePlace(Integer queuePlace);

        /**
         * Stored as an ObjectId too, though it is read back through a String.
         */
        @ObjectId
        @JsonProperty(FIELD_EVENT_DEFINITION_ID)
        public abstract Builder eventDefinitionId(String eventDefinitionId);

        @JsonProperty(FIELD_EVENT_DEFINITION_ENABLED)
        public abstract Builder eventDefinitionEnabled(boolean eventDefinitionEnabled);

        @JsonProperty(FIELD_EVENT_PROCEDURE_ID)
        public abstract Builder eventProcedureId(String eventProcedureId);

        @JsonProperty(FIELD_NAME)
        public abstract Builder name(String name);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_TIME_FIELD)
        public abstract Builder timeField(String timeField);

        @JsonProperty(FIELD_INDICES)
        public abstract Builder indices(List<String> indices);

        @JsonProperty(FIELD_FEATURE_FIELDS)
        public abstract Builder featureFields(List<FeatureField> featureFields);

        @JsonProperty(FIELD_CATEGORY_FIELD)
        public abstract Builder categoryField(List<String> categoryField);

        @JsonProperty(FIELD_DETECTOR_INTERVAL_MINUTES)
        public abstract Builder detectorIntervalMinutes(int detectorIntervalMinutes);

        @JsonProperty(FIELD_WINDOW_DELAY_MINUTES)
        public abstract Builder windowDelayMinutes(int windowDelayMinutes);

        @JsonProperty(FIELD_SHINGLE_SIZE)
        public abstract Builder shingleSize(int shingleSize);

        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(FIELD_WAS_CREATED)
        public abstract Builder wasCreated(boolean wasCreated);

        @JsonProperty(FIELD_CURRENT_STATUS)
        public abstract Builder currentStatus(String currentStatus);

        @JsonProperty(FIELD_ERROR)
        public abstract Builder error(String error);

        @JsonProperty(FIELD_OPENSEARCH_ID)
        public abstract Builder openSearchId(String openSearchId);

        @JsonProperty(FIELD_LAST_RESULTS_RETRIEVED)
        public abstract Builder lastAnomalyResultsRetrieved(DateTime lastAnomalyResultsRetrieved);

        /**
         * Fails if any non-nullable property is unset; only scope and eventDefinitionEnabled get
         * defaults from builder().
         */
        public abstract DetectorConfig build();

        /**
         * Jackson creator, so each deserialization starts from a fresh generated builder. A config
         * is in the default entity scope and has no enabled event definition unless told otherwise.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_DetectorConfig.Builder()
                    .scope(DefaultEntityScope.NAME)
                    .eventDefinitionEnabled(false);
        }
    }
}

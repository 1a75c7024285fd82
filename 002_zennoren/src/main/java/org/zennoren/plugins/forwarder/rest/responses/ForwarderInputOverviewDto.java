/*
 * Describes a forwarder input as an immutable value with an abstract Builder and can be handled as
 * a MongoJack entity. Each accessor and builder setter takes its JSON key from one of the string
 * constants. create, the Jackson creator, passes all eleven JSON properties through builder() and
 * build(). builder() presets version to 0, so a builder obtained from it never fails for a missing
 * version, while title, inputProfileId, createdAt, configuration and type must still be set.
 */
package org.zennoren.plugins.forwarder.rest.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

import javax.annotation.Nullable;

import org.graylog2.database.BuildableMongoEntity;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Overview of an input of a Forwarder. Besides the input data it carries:
 * - forwarder_id: the Forwarder the input belongs to
 * - input_profile_id: the input profile the input is assigned to
 * - forwarder_title: the title of that Forwarder
 * - input_state and state_message: the state of the input
 */
@JsonAutoDetect
@AutoValue
public abstract class ForwarderInputOverviewDto implements BuildableMongoEntity<ForwarderInputOverviewDto, ForwarderInputOverviewDto.Builder> {

    /**
     * These keys are shared by the accessors, the builder setters and the create parameters, so
     * reading and writing JSON use the same names; id has no constant and uses "id" directly.
     */
    public static final String TITLE = "title";
    public static final String VERSION = "version";
    public static final String INPUT_PROFILE_ID = "input_profile_id";
    public static final String CREATED_AT = "created_at";
    public static final String CONFIGURATION = "configuration";
    public static final String TYPE = "type";
    public static final String FORWARDER_ID = "forwarder_id";
    public static final String FORWARDER_TITLE = "forwarder_title";
    public static final String INPUT_STATE = "input_state";
    public static final String STATE_MESSAGE = "state_message";

    @JsonProperty(TITLE)
    public abstract String title();

    @JsonProperty(VERSION)
    public abstract int version();

    @JsonProperty(INPUT_PROFILE_ID)
    public abstract String inputProfileId();

    @JsonProperty(CREATED_AT)
    public abstract DateTime createdAt();

    @JsonProperty(CONFIGURATION)
    public abstract Map<String, Object> configuration();

    @JsonProperty(TYPE)
    public abstract String type();

    /**
     * The four nullable properties may be absent, in which case create passes null for them and
     * build() accepts it.
     */
    @Nullable
    @JsonProperty(FORWARDER_ID)
    public abstract String forwarderId();

    @Nullable
    @JsonProperty(FORWARDER_TITLE)
    public abstract String forwarderTitle();

    @Nullable
    @JsonProperty(INPUT_STATE)
    public abstract String inputState();

    @Nullable
    @JsonProperty(STATE_MESSAGE)
    public abstract String stateMessage();

    /**
     * Presetting version(0) sets the builder's version flag, so build() never reports version
     * missing for builders made here, and callers can still override the value.
     */
    public static Builder builder() {
        return new AutoValue_ForwarderInputOverviewDto.Builder()
                .version(0);
    }

    /**
     * Returns a builder preloaded with this instance's values, for making copies with some fields
     * changed.
     */
    @Override
    public abstract Builder toBuilder();

    /**
     * Every value goes through the builder, so a null title, inputProfileId, createdAt,
     * configuration or type makes its setter throw a NullPointerException such as "Null title"
     * before build() runs.
     */
    @JsonCreator
    public static ForwarderInputOverviewDto create(@JsonProperty("id") String id,
                                                   @JsonProperty(TITLE) String title,
                                                   @JsonProperty(VERSION) int version,
                                                   @JsonProperty(INPUT_PROFILE_ID) String inputProfileId,
                                                   @JsonProperty(CREATED_AT) DateTime createdAt,
                                                   @JsonProperty(CONFIGURATION) Map<String, Object> configuration,
                                                   @JsonProperty(TYPE) String type,
                                                   @JsonProperty(FORWARDER_ID) @Nullable String forwarderId,
                                                   @JsonProperty(FORWARDER_TITLE) @Nullable String forwarderTitle,
                                                   @JsonProperty(INPUT_STATE) @Nullable String inputState,
                                                   @JsonProperty(STATE_MESSAGE) @Nullable String stateMessage) {
        return builder()
                .id(id)
                .title(title)
                .version(version)
                .inputProfileId(inputProfileId)
                .createdAt(createdAt)
                .configuration(configuration)
                .type(type)
                .forwarderId(forwarderId)
                .forwarderTitle(forwarderTitle)
                .inputState(inputState)
                .stateMessage(stateMessage)
                .build();
    }

    @AutoValue.Builder
    public static abstract class Builder implements BuildableMongoEntity.Builder<ForwarderInputOverviewDto, Builder> {
        @Override
        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty(TITLE)
        public abstract Builder title(String title);

        @JsonProperty(VERSION)
        public abstract Builder version(int version);

        @JsonProperty(INPUT_PROFILE_ID)
        public abstract Builder inputProfileId(String inputProfileId);

        @JsonProperty(CREATED_AT)
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty(CONFIGURATION)
        public abstract Builder configuration(Map<String, Object> configuration);

        @JsonProperty(TYPE)
        public abstract Builder type(String type);

        @JsonProperty(FORWARDER_ID)
        public abstract Builder forwarderId(@Nullable String forwarderId);

        @JsonProperty(FORWARDER_TITLE)
        public abstract Builder forwarderTitle(@Nullable String forwarderTitle);

        @JsonProperty(INPUT_STATE)
        public abstract Builder inputState(@Nullable String inputState);

        @JsonProperty(STATE_MESSAGE)
        public abstract Builder stateMessage(@Nullable String stateMessage);

        /**
         * Throws IllegalStateException listing every required property that is still unset,
         * including version if its flag was never set.
         */
        @Override
        public abstract ForwarderInputOverviewDto build();
    }
}

/*
 * Models a Sigma rule's detection block as an immutable AutoValue value: a list of condition
 * strings, an optional timeframe, and searches keyed by name. Jackson builds it through
 * Builder.create() and the setters, which carry the same JSON keys as the accessors, so read and
 * written keys match.
 */
package org.zennoren.plugins.securityapp.sigma.rules.detection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

@JsonDeserialize(builder = Detection.Builder.class)
@AutoValue
public abstract class Detection {
    public static final String FIELD_CONDITION = "condition";
    public static final String FIELD_TIMEFRAME = "timeframe";
    public static final String SEARCHES = "searches";

    @JsonProperty(FIELD_CONDITION)
    public abstract List<String> condition();

    @JsonProperty(FIELD_TIMEFRAME)
    @Nullable
    public abstract String timeframe();

    /**
     * Required like condition; each entry maps a search name to its DetectionSearch.
     */
    @JsonProperty(SEARCHES)
    public abstract Map<String, DetectionSearch> searches();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_CONDITION)
        public abstract Builder condition(List<String> condition);

        @JsonProperty(FIELD_TIMEFRAME)
        public abstract Builder timeframe(String timeframe);

        @JsonProperty(SEARCHES)
        public abstract Builder searches(Map<String, DetectionSearch> searches);

        public abstract Detection build();

        @JsonCreator
        public static Builder create() {
            return new AutoValue_Detection.Builder();
        }
    }
}

/*
 * The detection kind of SigmaRule: adds a log source, a detection block, related rules and output
 * fields to the shared rule metadata. Jackson deserializes it by calling Builder.create(), which
 * presets type, then calls the annotated setter for each key it finds. Keys with no setter are
 * skipped because ignoreUnknown is set on both class and builder. build() then requires title,
 * logsource and detection to have come from the input.
 */
package org.zennoren.plugins.securityapp.sigma.rules.detection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.Status;
import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = SigmaDetectionRule.Builder.class)
@AutoValue
public abstract class SigmaDetectionRule implements SigmaRule {
    /**
     * The value create() writes into type. FIELD_DETECTION has the same text but names the JSON
     * key of the detection block.
     */
    public static final String DETECTION_TYPE = "detection";
    public static final String FIELD_LOG_SOURCE = "logsource";
    public static final String FIELD_DETECTION = "detection";
    public static final String FIELD_RELATED = "related";
    public static final String FIELD_FIELDS = "fields";

    @JsonProperty(value = FIELD_LOG_SOURCE)
    public abstract LogSource logSource();

    @JsonProperty(value = FIELD_DETECTION)
    public abstract Detection detection();

    /**
     * Null when the input has no "related" key.
     */
    @Nullable
    @JsonProperty(value = FIELD_RELATED)
    public abstract List<RelatedRule> relatedRules();

    @Nullable
    @JsonProperty(value = FIELD_FIELDS)
    public abstract List<String> fields();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * A "type" key in the input replaces the preset value; an explicit null there makes the
         * setter throw NullPointerException.
         */
        @JsonProperty(value = "type")
        public abstract Builder type(String type);

        @JsonProperty(value = "title")
        public abstract Builder title(String title);

        /**
         * logSource and detection have no default, so input lacking either fails in build() with
         * IllegalStateException.
         */
        @JsonProperty(value = FIELD_LOG_SOURCE)
        public abstract Builder logSource(LogSource logSource);

        @JsonProperty(value = FIELD_DETECTION)
        public abstract Builder detection(Detection detection);

        @JsonProperty(value = "id")
        public abstract Builder id(String id);

        @JsonProperty(value = FIELD_RELATED)
        public abstract Builder relatedRules(List<RelatedRule> relatedRules);

        @JsonProperty(value = "status")
        public abstract Builder status(Status status);

        @JsonProperty(value = "description")
        public abstract Builder description(String description);

        @JsonProperty(value = "author")
        public abstract Builder author(String author);

        @JsonProperty(value = "date")
        public abstract Builder date(DateTime date);

        @JsonProperty(value = "modified")
        public abstract Builder modified(DateTime modified);

        @JsonProperty(value = "references")
        public abstract Builder references(List<String> references);

        @JsonProperty(value = "falsepositives")
        public abstract Builder falsePositives(List<String> falsePositives);

        @JsonProperty(value = "level")
        public abstract Builder level(Level level);

        @JsonProperty(value = "tags")
        public abstract Builder tags(List<String> tags);

        @JsonProperty(value = FIELD_FIELDS)
        public abstract Builder fields(List<String> fields);

        @JsonProperty(value = "name")
        public abstract Builder name(String name);

        public abstract SigmaDetectionRule build();

        /**
         * Both Jackson and builder() start here. Presetting type means callers and input documents
         * need not supply it.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SigmaDetectionRule.Builder()
                    .type(DETECTION_TYPE);
        }
    }
}

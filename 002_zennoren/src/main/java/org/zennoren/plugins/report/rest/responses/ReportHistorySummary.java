/*
 * Immutable JSON value for one past report run: its id, a ReportStatus, an optional message, the
 * time it was generated, whether an asset exists and an optional set of recipients. Jackson reads
 * it through create, whose keys come from the FIELD_ constants. The getters carry @JsonProperty
 * without names, so the keys written out depend on the mapper's naming.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.report.history.ReportStatus;

@JsonAutoDetect
@AutoValue
public abstract class ReportHistorySummary {
    /**
     * Input key names used by create; renaming one changes the JSON this class accepts.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_GENERATED_AT = "generated_at";
    public static final String FIELD_HAS_ASSET = "has_asset";
    public static final String FIELD_RECIPIENTS = "recipients";


    @JsonProperty
    public abstract String id();

    @JsonProperty
    public abstract ReportStatus status();

    @JsonProperty
    public abstract Optional<String> message();

    @JsonProperty
    public abstract ZonedDateTime generatedAt();

    @JsonProperty
    public abstract boolean hasAsset();

    @JsonProperty
    public abstract Optional<Set<String>> recipients();

    /**
     * id, status, generatedAt and both Optionals must be non-null, because the AutoValue
     * constructor rejects null for properties not marked nullable.
     */
    @JsonCreator
    public static ReportHistorySummary create(
            @JsonProperty(FIELD_ID) String id,
            @JsonProperty(FIELD_STATUS) ReportStatus status,
            @JsonProperty(FIELD_MESSAGE) Optional<String> message,
            @JsonProperty(FIELD_GENERATED_AT) ZonedDateTime generatedAt,
            @JsonProperty(FIELD_HAS_ASSET) boolean hasAsset,
            @JsonProperty(FIELD_RECIPIENTS) Optional<Set<String>> recipients
            ) {
        return new AutoValue_ReportHistorySummary(id, status, message, generatedAt, hasAsset, recipients);
    }
}

package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.base.MoreObjects;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.rest.requests.ReportScheduling;
import org.zennoren.plugins.views.search.Parameter;
import org.joda.time.DateTimeZone;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Immutable report definition as stored in the "reports" collection. Instances are changed only by
 * copying through toBuilder().
 */
@JsonAutoDetect
@AutoValue
public abstract class ReportConfiguration {

    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_SUBTITLE = "subtitle";
    public static final String FIELD_LOGO = "logo";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_WIDGETS = "widgets";
    public static final String FIELD_POSITIONS = "positions";
    public static final String FIELD_SCHEDULING = "scheduling";
    public static final String FIELD_TIMEZONE = "timezone";
    public static final String FIELD_LAYOUT = "layout";

    /**
     * Persisted as the MongoDB _id, which is an ObjectId in the database and a hex string in Java.
     */
    @JsonProperty(FIELD_ID)
    @Id
    @ObjectId
    public abstract String id();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_SUBTITLE)
    @Nullable
    public abstract String subtitle();

    @JsonProperty(FIELD_LOGO)
    @Nullable
    public abstract String logo();

    @JsonProperty(FIELD_DESCRIPTION)
    @Nullable
    public abstract String description();

    @JsonProperty(FIELD_WIDGETS)
    public abstract List<ReportWidget> widgets();

    @JsonProperty(FIELD_POSITIONS)
    public abstract List<ReportWidgetPosition> positions();

    @JsonProperty(FIELD_SCHEDULING)
    public abstract ReportScheduling scheduling();

    /**
     * Only this property is an Optional. A null Optional passed to the builder is rejected rather
     * than treated as empty.
     */
    @JsonProperty(FIELD_TIMEZONE)
    public abstract Optional<DateTimeZone> timezone();

    @JsonProperty(FIELD_LAYOUT)
    @Nullable
    public abstract ReportLayout layout();

    /**
     * Never null on instances built through either create() method, which substitute an empty map.
     */
    @JsonProperty("parameter_values")
    public abstract Map<String, Parameter.Binding> parameterValues();

    public static Builder builder() {
        return new AutoValue_ReportConfiguration.Builder();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(String id);

        public abstract Builder title(String title);

        public abstract Builder subtitle(String subtitle);

        public abstract Builder logo(String logo);

        public abstract Builder description(String description);

        public abstract Builder widgets(List<ReportWidget> widgets);

        public abstract Builder positions(List<ReportWidgetPosition> positions);

        public abstract Builder scheduling(ReportScheduling scheduling);

        public abstract Builder layout(@Nullable ReportLayout layout);

        public abstract Builder timezone(Optional<DateTimeZone> timezone);

        public abstract Builder parameterValues(Map<String, Parameter.Binding> parameterValues);

        public abstract ReportConfiguration build();
    }

    /**
     * Jackson entry point. A stored document without parameter_values still loads, because the
     * missing map becomes empty.
     */
    @JsonCreator
    public static ReportConfiguration create(
            @JsonProperty(FIELD_ID) @Id @ObjectId String id,
            @JsonProperty(FIELD_TITLE) String title,
            @JsonProperty(FIELD_SUBTITLE) String subtitle,
            @JsonProperty(FIELD_LOGO) String logo,
            @JsonProperty(FIELD_DESCRIPTION) String description,
            @JsonProperty(FIELD_WIDGETS) List<ReportWidget> widgets,
            @JsonProperty(FIELD_POSITIONS) List<ReportWidgetPosition> positions,
            @JsonProperty(FIELD_SCHEDULING) ReportScheduling scheduling,
            @JsonProperty(FIELD_TIMEZONE) Optional<DateTimeZone> timezone,
            @JsonProperty(FIELD_LAYOUT) @Nullable ReportLayout layout,
            @JsonProperty("parameter_values") @Nullable Map<String, Parameter.Binding> parameterValues
            ) {
        return ReportConfiguration.builder()
                .id(id)
                .title(title)
                .subtitle(subtitle)
                .logo(logo)
                .description(description)
                .widgets(widgets)
                .positions(positions)
                .scheduling(scheduling)
                .timezone(timezone)
                .layout(layout)
                .parameterValues(MoreObjects.firstNonNull(parameterValues, Collections.emptyMap()))
                .build();
    }

    /**
     * Factory for a brand-new report. It generates a fresh ObjectId hex string as id. Null
     * subtitle and description become "", and null widgets and positions become new mutable
     * ArrayLists. A null scheduling becomes a default-built ReportScheduling. Logo, timezone and
     * layout pass through unchanged, and title must be non-null or build() fails.
     */
    public static ReportConfiguration create(
            String title,
            String subtitle,
            String logo,
            String description,
            List<ReportWidget> widgets,
            List<ReportWidgetPosition> positions,
            ReportScheduling scheduling,
            Optional<DateTimeZone> timezone,
            ReportLayout layout,
            Map<String, Parameter.Binding> parameterValues
    ) {
        return create(
                new org.bson.types.ObjectId().toHexString(),
                title,
                MoreObjects.firstNonNull(subtitle, ""),
                logo,
                MoreObjects.firstNonNull(description, ""),
                MoreObjects.firstNonNull(widgets, new ArrayList<>()),
                MoreObjects.firstNonNull(positions, new ArrayList<>()),
                MoreObjects.firstNonNull(scheduling, ReportScheduling.builder().build()),
                timezone,
                layout,
                MoreObjects.firstNonNull(parameterValues, Collections.emptyMap())
        );
    }

    /**
     * Returns a copy in which only scheduling.nextExecution differs. This instance is left
     * untouched, and the copy is not persisted here.
     */
    public ReportConfiguration updateTimestamp(ZonedDateTime nextExecution) {
        final ReportScheduling schedulingToSave = scheduling().toBuilder().nextExecution(nextExecution).build();
        return toBuilder().scheduling(schedulingToSave).build();
    }
}

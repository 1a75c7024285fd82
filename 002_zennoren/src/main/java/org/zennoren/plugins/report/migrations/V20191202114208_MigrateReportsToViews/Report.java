/*
 * Describes a stored report as an immutable value that Jackson reads through create and writes
 * through the annotated accessors. create passes every JSON value into the Builder, whose setters
 * and build() enforce which fields must be present, and AutoValue_Report supplies the concrete
 * fields, equals, hashCode and Builder. widgets and positions hold ReportWidget and
 * ReportWidgetPosition values from the same package.
 */
package org.zennoren.plugins.report.migrations.V20191202114208_MigrateReportsToViews;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonAutoDetect
@AutoValue
public abstract class Report {
    @JsonProperty("id")
    @Id
    @ObjectId
    public abstract String id();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("subtitle")
    @Nullable
    public abstract String subtitle();

    @JsonProperty("logo")
    @Nullable
    public abstract String logo();

    @JsonProperty("description")
    @Nullable
    public abstract String description();

    @JsonProperty("widgets")
    public abstract List<ReportWidget> widgets();

    @JsonProperty("positions")
    public abstract List<ReportWidgetPosition> positions();

    @JsonProperty("scheduling")
    public abstract Map<String, Object> scheduling();

    @JsonProperty("parameter_values")
    public abstract Map<String, Object> parameterValues();

    public static Builder builder() {
        return new AutoValue_Report.Builder();
    }

    /**
     * Returns a Builder holding this report's current values, for making a changed copy.
     */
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

        public abstract Builder scheduling(Map<String, Object> scheduling);

        public abstract Builder parameterValues(Map<String, Object> parameterValues);

        public abstract Report build();
    }

    /**
     * Required keys that are absent or null (id, title, widgets, positions, scheduling) make the
     * matching setter throw NullPointerException, so reading fails; subtitle, logo and description
     * may be absent.
     */
    @JsonCreator
    public static Report create(@JsonProperty("id") @Id @ObjectId String id,
                                @JsonProperty("title") String title,
                                @JsonProperty("subtitle") String subtitle,
                                @JsonProperty("logo") String logo,
                                @JsonProperty("description") String description,
                                @JsonProperty("widgets") List<ReportWidget> widgets,
                                @JsonProperty("positions") List<ReportWidgetPosition> positions,
                                @JsonProperty("scheduling") Map<String, Object> scheduling,
                                @JsonProperty("parameter_values") @Nullable Map<String, Object> parameterValues) {
        // Only parameter_values gets a default: when the key is missing or null, firstNonNull
        // substitutes an empty map so such a document still builds.
        return builder()
                .id(id)
                .title(title)
                .subtitle(subtitle)
                .logo(logo)
                .description(description)
                .widgets(widgets)
                .positions(positions)
                .scheduling(scheduling)
                .parameterValues(MoreObjects.firstNonNull(parameterValues, Collections.emptyMap()))
                .build();
    }
}

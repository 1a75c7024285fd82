/*
 * Immutable report definition stored as a MongoDB document. It holds the texts and logo, the
 * chosen widgets with their grid positions, the schedule and the parameter bindings. The JSON
 * creator rebuilds stored documents. The shorter factory creates new reports by generating an id
 * and filling defaults before calling the creator. updateTimestamp returns a changed copy and does
 * not alter the instance.
 */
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

import javax.annotation.Nullable;

import org.zennoren.plugins.report.rest.requests.ReportScheduling;
import org.zennoren.plugins.views.search.Parameter;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonAutoDetect
@AutoValue
public abstract class ReportConfiguration {
    @Id
    @ObjectId
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("title")
    public abstract String title();

    /**
     * Only subtitle, logo and description may be null; the generated builder requires all other
     * properties.
     */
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
    public abstract ReportScheduling scheduling();

    /**
     * Never null when built through create, which substitutes an empty map.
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

        public abstract Builder parameterValues(Map<String, Parameter.Binding> parameterValues);

        public abstract ReportConfiguration build();
    }

    @JsonCreator
    public static ReportConfiguration create(@JsonProperty("id") @Id @ObjectId String id,
                                             @JsonProperty("title") String title,
                                             @JsonProperty("subtitle") String subtitle,
                                             @JsonProperty("logo") String logo,
                                             @JsonProperty("description") String description,
                                             @JsonProperty("widgets") List<ReportWidget> widgets,
                                             @JsonProperty("positions") List<ReportWidgetPosition> positions,
                                             @JsonProperty("scheduling") ReportScheduling scheduling,
                                             @JsonProperty("parameter_values") @Nullable Map<String, Parameter.Binding> parameterValues) {
        // The generated builder throws on null for every property not marked @Nullable. A document
        // lacking title, widgets, positions or scheduling therefore fails here, while a missing
        // parameter_values is defaulted to an empty map instead.
        return ReportConfiguration.builder()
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

    public static ReportConfiguration create(String title, String subtitle, String logo, String description, List<ReportWidget> widgets, List<ReportWidgetPosition> positions, ReportScheduling scheduling, Map<String, Parameter.Binding> parameterValues) {
        // A fresh ObjectId hex string becomes the id. Null subtitle and description become empty
        // strings, and null widgets and positions become new mutable ArrayLists. A null schedule
        // becomes an empty built schedule, while logo may stay null.
        return create(new org.bson.types.ObjectId().toHexString(),
                title,
                MoreObjects.firstNonNull(subtitle, ""),
                logo,
                MoreObjects.firstNonNull(description, ""),
                MoreObjects.firstNonNull(widgets, new ArrayList<>()),
                MoreObjects.firstNonNull(positions, new ArrayList<>()),
                MoreObjects.firstNonNull(scheduling, ReportScheduling.builder().build()),
                MoreObjects.firstNonNull(parameterValues, Collections.emptyMap()));
    }

    /**
     * Only nextExecution changes. All other scheduling fields and report properties are carried
     * over through toBuilder, and this instance is left as it was.
     */
    public ReportConfiguration updateTimestamp(ZonedDateTime nextExecution) {
        final ReportScheduling schedulingToSave = scheduling().toBuilder()
                .nextExecution(nextExecution)
                .build();

        return toBuilder()
                .scheduling(schedulingToSave)
                .build();
    }

}

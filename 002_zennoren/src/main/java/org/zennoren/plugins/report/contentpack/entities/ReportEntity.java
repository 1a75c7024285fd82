/*
 * Represents a report in a content pack: title, subtitle, logo, description, widgets with their
 * grid positions, delivery settings, an optional timezone and two flags for hiding widget
 * descriptions and queries. Jackson reads it through the Builder named in @JsonDeserialize,
 * starting from Builder.create, so both hide flags default to false when the JSON omits them. The
 * Builder also accepts the older scheduling key and routes it into delivery. build() then produces
 * the immutable entity.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Optional;

import org.graylog2.contentpacks.model.entities.ScopedContentPackEntity;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.joda.time.DateTimeZone;

/**
 * Report content pack entity.
 */
@JsonAutoDetect
@AutoValue
@JsonDeserialize(builder = ReportEntity.Builder.class)
public abstract class ReportEntity extends ScopedContentPackEntity {
    @JsonProperty("title")
    public abstract ValueReference title();

    @JsonProperty("subtitle")
    public abstract ValueReference subtitle();

    @JsonProperty("logo")
    public abstract String logo();

    @JsonProperty("description")
    public abstract ValueReference description();

    /**
     * Widgets and positions are separate lists. ReportWidgetPositionEntity ties a position to a
     * widget through its dashboard widget id.
     */
    @JsonProperty("widgets")
    public abstract List<ReportWidgetEntity> widgets();

    @JsonProperty("positions")
    public abstract List<ReportWidgetPositionEntity> positions();

    @JsonProperty("delivery")
    public abstract ReportDeliveryEntity delivery();

    /**
     * Absence is expressed as an empty Optional, not null.
     */
    @JsonProperty("timezone")
    public abstract Optional<DateTimeZone> timezone();

    @JsonProperty("hide_widget_description")
    public abstract ValueReference hideWidgetDescription();

    @JsonProperty("hide_widget_query")
    public abstract ValueReference hideWidgetQuery();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder extends AbstractBuilder<Builder> {
        /**
         * Jackson calls this to start reading a report. The two defaults are set first, so a
         * hide_widget_* key in the JSON overwrites its default and a missing key leaves it false.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ReportEntity.Builder()
                    .hideWidgetDescription(ValueReference.of(false))
                    .hideWidgetQuery(ValueReference.of(false));
        }

        @JsonProperty("title")
        public abstract Builder title(ValueReference title);

        @JsonProperty("subtitle")
        public abstract Builder subtitle(ValueReference subtitle);

        @JsonProperty("logo")
        public abstract Builder logo(String logo);

        @JsonProperty("description")
        public abstract Builder description(ValueReference description);

        @JsonProperty("widgets")
        public abstract Builder widgets(List<ReportWidgetEntity> widgets);

        @JsonProperty("positions")
        public abstract Builder positions(List<ReportWidgetPositionEntity> positions);

        @JsonProperty("delivery")
        public abstract Builder delivery(ReportDeliveryEntity delivery);

        /**
         * Accepts the older scheduling key as an alias. Both keys end in the same delivery setter,
         * so if the JSON holds both, whichever value is set last wins.
         */
        @Deprecated
        @JsonProperty("scheduling")
        public Builder scheduling(ReportDeliveryEntity scheduling) {
            return delivery(scheduling);
        }

        @JsonProperty("timezone")
        public abstract Builder timezone(Optional<DateTimeZone> timezone);

        @JsonProperty("hide_widget_description")
        public abstract Builder hideWidgetDescription(ValueReference hideWidgetDescription);

        @JsonProperty("hide_widget_query")
        public abstract Builder hideWidgetQuery(ValueReference hideWidgetQuery);

        public abstract ReportEntity build();
    }
}

/*
 * Defines the shape of a report entity: eight abstract, Jackson-named accessors and a @JsonCreator
 * factory. Jackson deserializes through create, which builds the generated AutoValue_ReportEntity.
 * Because that constructor rejects null, any property that reaches create as null makes
 * deserialization fail instead of producing a partial entity.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Optional;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.joda.time.DateTimeZone;

@AutoValue
@JsonAutoDetect
public abstract class ReportEntity {
    @JsonProperty("title")
    public abstract ValueReference title();

    @JsonProperty("subtitle")
    public abstract ValueReference subtitle();

    @JsonProperty("logo")
    public abstract String logo();

    @JsonProperty("description")
    public abstract ValueReference description();

    @JsonProperty("widgets")
    public abstract List<ReportWidgetEntity> widgets();

    @JsonProperty("positions")
    public abstract List<ReportWidgetPositionEntity> positions();

    @JsonProperty("scheduling")
    public abstract ReportSchedulingEntity scheduling();

    /**
     * Optional lets a report carry no timezone, but the value itself must be Optional.empty()
     * rather than null.
     */
    @JsonProperty("timezone")
    public abstract Optional<DateTimeZone> timezone();

    /**
     * The parameter names match the accessor property names, so JSON written from an entity maps
     * field for field back into this factory. Every value is passed straight to the generated
     * constructor, so its null rules apply here too.
     */
    @JsonCreator
    public static ReportEntity create(
            @JsonProperty("title") ValueReference title,
            @JsonProperty("subtitle") ValueReference subtitle,
            @JsonProperty("logo") String logo,
            @JsonProperty("description") ValueReference description,
            @JsonProperty("widgets") List<ReportWidgetEntity> widgets,
            @JsonProperty("positions") List<ReportWidgetPositionEntity> positions,
            @JsonProperty("scheduling") ReportSchedulingEntity scheduling,
            @JsonProperty("timezone") Optional<DateTimeZone> timezone
    ) {
        return new AutoValue_ReportEntity(title, subtitle, logo, description, widgets, positions, scheduling, timezone);
    }
}

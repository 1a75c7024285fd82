/*
 * Provides the final class that ReportEntity.create instantiates. It hands every argument to the
 * parent constructor, which does the null checks, and adds bean-style getX methods. These getters
 * are marked @JsonIgnore so Jackson does not detect them as extra properties beside the annotated
 * accessors.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Optional;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.joda.time.DateTimeZone;

/**
 * Auto Value boilerplate.
 */
final class AutoValue_ReportEntity extends $AutoValue_ReportEntity {

  /**
   * Adds no checks of its own, so validation rests entirely on the parent constructor.
   */
  AutoValue_ReportEntity(
      ValueReference title,
      ValueReference subtitle,
      String logo,
      ValueReference description,
      List<ReportWidgetEntity> widgets,
      List<ReportWidgetPositionEntity> positions,
      ReportSchedulingEntity scheduling,
      Optional<DateTimeZone> timezone) {
    super(title, subtitle, logo, description, widgets, positions, scheduling, timezone);
  }


  /**
   * Each getter only delegates to the matching accessor, so it carries the same non-null
   * guarantee.
   */
  @JsonIgnore public final ValueReference getTitle() { return title(); }

  @JsonIgnore public final ValueReference getSubtitle() { return subtitle(); }

  @JsonIgnore public final String getLogo() { return logo(); }

  @JsonIgnore public final ValueReference getDescription() { return description(); }

  @JsonIgnore public final List<ReportWidgetEntity> getWidgets() { return widgets(); }

  @JsonIgnore public final List<ReportWidgetPositionEntity> getPositions() { return positions(); }

  @JsonIgnore public final ReportSchedulingEntity getScheduling() { return scheduling(); }

  @JsonIgnore public final Optional<DateTimeZone> getTimezone() { return timezone(); }

}

/*
 * Implements the report entity value type by storing its eight properties, rejecting null for each
 * one at construction, and deriving toString, equals and hashCode from all eight. The accessors
 * carry the same Jackson property names that ReportEntity.create reads, so a serialized entity can
 * be read back through that factory. The class is abstract and is instantiated here through its
 * final subclass AutoValue_ReportEntity.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.joda.time.DateTimeZone;

/**
 * Auto Value boilerplate.
 */
abstract class $AutoValue_ReportEntity extends ReportEntity {

  /**
   * All fields are final and assigned once in the constructor. The two lists are kept by
   * reference, not copied, so later changes to the caller's lists show through these accessors.
   */
  private final ValueReference title;
  private final ValueReference subtitle;
  private final String logo;
  private final ValueReference description;
  private final List<ReportWidgetEntity> widgets;
  private final List<ReportWidgetPositionEntity> positions;
  private final ReportSchedulingEntity scheduling;
  private final Optional<DateTimeZone> timezone;

  $AutoValue_ReportEntity(
      ValueReference title,
      ValueReference subtitle,
      String logo,
      ValueReference description,
      List<ReportWidgetEntity> widgets,
      List<ReportWidgetPositionEntity> positions,
      ReportSchedulingEntity scheduling,
      Optional<DateTimeZone> timezone) {
    // Every argument must be non-null, including timezone, where an absent zone has to be passed
    // as Optional.empty(). A null argument throws NullPointerException naming the field, and any
    // checks already passed are simply discarded.
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    if (subtitle == null) {
      throw new NullPointerException("Null subtitle");
    }
    this.subtitle = subtitle;
    if (logo == null) {
      throw new NullPointerException("Null logo");
    }
    this.logo = logo;
    if (description == null) {
      throw new NullPointerException("Null description");
    }
    this.description = description;
    if (widgets == null) {
      throw new NullPointerException("Null widgets");
    }
    this.widgets = widgets;
    if (positions == null) {
      throw new NullPointerException("Null positions");
    }
    this.positions = positions;
    if (scheduling == null) {
      throw new NullPointerException("Null scheduling");
    }
    this.scheduling = scheduling;
    if (timezone == null) {
      throw new NullPointerException("Null timezone");
    }
    this.timezone = timezone;
  }

  @JsonProperty("title")
  @Override
  public ValueReference title() {
    return title;
  }

  @JsonProperty("subtitle")
  @Override
  public ValueReference subtitle() {
    return subtitle;
  }

  @JsonProperty("logo")
  @Override
  public String logo() {
    return logo;
  }

  @JsonProperty("description")
  @Override
  public ValueReference description() {
    return description;
  }

  @JsonProperty("widgets")
  @Override
  public List<ReportWidgetEntity> widgets() {
    return widgets;
  }

  @JsonProperty("positions")
  @Override
  public List<ReportWidgetPositionEntity> positions() {
    return positions;
  }

  @JsonProperty("scheduling")
  @Override
  public ReportSchedulingEntity scheduling() {
    return scheduling;
  }

  @JsonProperty("timezone")
  @Override
  public Optional<DateTimeZone> timezone() {
    return timezone;
  }

  /**
   * Lists all eight properties in declaration order, each rendered with its own toString.
   */
  @Override
  public String toString() {
    return "ReportEntity{"
         + "title=" + title + ", "
         + "subtitle=" + subtitle + ", "
         + "logo=" + logo + ", "
         + "description=" + description + ", "
         + "widgets=" + widgets + ", "
         + "positions=" + positions + ", "
         + "scheduling=" + scheduling + ", "
         + "timezone=" + timezone
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ReportEntity, not only this class, and compares through the other object's
    // accessors. The fields can be dereferenced without null checks because the constructor
    // forbids null.
    if (o instanceof ReportEntity) {
      ReportEntity that = (ReportEntity) o;
      return (this.title.equals(that.title()))
           && (this.subtitle.equals(that.subtitle()))
           && (this.logo.equals(that.logo()))
           && (this.description.equals(that.description()))
           && (this.widgets.equals(that.widgets()))
           && (this.positions.equals(that.positions()))
           && (this.scheduling.equals(that.scheduling()))
           && (this.timezone.equals(that.timezone()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then XORs in
    // that field's hash. After title, for example, h$ is 1000003 ^ title.hashCode(). Int overflow
    // wraps silently, which is harmless here, and because the same eight fields are used as in
    // equals, equal entities hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= subtitle.hashCode();
    h$ *= 1000003;
    h$ ^= logo.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= widgets.hashCode();
    h$ *= 1000003;
    h$ ^= positions.hashCode();
    h$ *= 1000003;
    h$ ^= scheduling.hashCode();
    h$ *= 1000003;
    h$ ^= timezone.hashCode();
    return h$;
  }

}

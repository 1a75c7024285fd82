/*
 * Immutable value describing a whole report for content packs. It holds title, subtitle and
 * description as value references, a plain string logo, the widget list, the position list and a
 * nested ReportSchedulingEntity. All seven fields are required, so the constructor throws
 * NullPointerException on the first null it meets. Jackson writes each field under its own name
 * and nests the widget, position and scheduling values. Equality and hashing walk all seven
 * fields, including the nested values and lists.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

abstract class $AutoValue_ReportEntity extends ReportEntity {

  private final ValueReference title;
  private final ValueReference subtitle;
  /**
   * Unlike the other text fields, logo is a plain String rather than a ValueReference, so it is
   * written and compared as the string itself.
   */
  private final String logo;
  private final ValueReference description;
  private final List<ReportWidgetEntity> widgets;
  private final List<ReportWidgetPositionEntity> positions;
  private final ReportSchedulingEntity scheduling;

  $AutoValue_ReportEntity(
      ValueReference title,
      ValueReference subtitle,
      String logo,
      ValueReference description,
      List<ReportWidgetEntity> widgets,
      List<ReportWidgetPositionEntity> positions,
      ReportSchedulingEntity scheduling) {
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
    // Empty widget or position lists are accepted; only null is rejected.
    if (widgets == null) {
      throw new NullPointerException("Null widgets");
    }
    // The lists are kept as passed, so later changes to them by the caller show through widgets(),
    // positions(), equals and hashCode.
    this.widgets = widgets;
    if (positions == null) {
      throw new NullPointerException("Null positions");
    }
    this.positions = positions;
    if (scheduling == null) {
      throw new NullPointerException("Null scheduling");
    }
    this.scheduling = scheduling;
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

  @Override
  public String toString() {
    return "ReportEntity{"
        + "title=" + title + ", "
        + "subtitle=" + subtitle + ", "
        + "logo=" + logo + ", "
        + "description=" + description + ", "
        + "widgets=" + widgets + ", "
        + "positions=" + positions + ", "
        + "scheduling=" + scheduling
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportEntity) {
      ReportEntity that = (ReportEntity) o;
      // widgets and positions compare element by element in order, through ReportWidgetEntity and
      // ReportWidgetPositionEntity equals, and scheduling compares through ReportSchedulingEntity
      // equals.
      return (this.title.equals(that.title()))
           && (this.subtitle.equals(that.subtitle()))
           && (this.logo.equals(that.logo()))
           && (this.description.equals(that.description()))
           && (this.widgets.equals(that.widgets()))
           && (this.positions.equals(that.positions()))
           && (this.scheduling.equals(that.scheduling()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // List hashes follow List.hashCode, so reordering widgets or positions normally changes the
    // result even when the elements are the same.
    int h = 1;
    h *= 1000003;
    h ^= title.hashCode();
    h *= 1000003;
    h ^= subtitle.hashCode();
    h *= 1000003;
    h ^= logo.hashCode();
    h *= 1000003;
    h ^= description.hashCode();
    h *= 1000003;
    h ^= widgets.hashCode();
    h *= 1000003;
    h ^= positions.hashCode();
    h *= 1000003;
    h ^= scheduling.hashCode();
    return h;
  }

}

/*
 * Immutable value class behind ReportEntity, the content pack form of a report with its widgets,
 * positions, delivery settings and display flags, together with the builder that is the only way
 * to create it. The private constructor accepts its arguments without checks and relies on
 * Builder.build, which refuses to construct unless every required property is set. scope is the
 * one property that may be null, and timezone starts as Optional.empty, so neither needs a setter
 * call. The accessors carry the JSON names, with scope written as _scope.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.joda.time.DateTimeZone;

final class AutoValue_ReportEntity extends ReportEntity {

  @Nullable
  private final ValueReference scope;

  /**
   * Never null once built, because the builder's setter and build both reject a missing title.
   * This lets equals and hashCode call it directly, and the same holds for every field below.
   * timezone is non-null too, since the builder starts it empty and its setter rejects null.
   */
  private final ValueReference title;

  private final ValueReference subtitle;

  /**
   * The only plain string among the properties, so it is stored and compared as literal text
   * rather than as a value reference.
   */
  private final String logo;

  private final ValueReference description;

  private final List<ReportWidgetEntity> widgets;

  private final List<ReportWidgetPositionEntity> positions;

  private final ReportDeliveryEntity delivery;

  /**
   * Compared with Optional.equals: two empty values match, and two present zones match only when
   * the zone objects are equal.
   */
  private final Optional<DateTimeZone> timezone;

  private final ValueReference hideWidgetDescription;

  private final ValueReference hideWidgetQuery;

  /**
   * Private, so only the nested Builder calls it, after build has checked the required properties.
   */
  private AutoValue_ReportEntity(
      @Nullable ValueReference scope,
      ValueReference title,
      ValueReference subtitle,
      String logo,
      ValueReference description,
      List<ReportWidgetEntity> widgets,
      List<ReportWidgetPositionEntity> positions,
      ReportDeliveryEntity delivery,
      Optional<DateTimeZone> timezone,
      ValueReference hideWidgetDescription,
      ValueReference hideWidgetQuery) {
    this.scope = scope;
    this.title = title;
    this.subtitle = subtitle;
    this.logo = logo;
    this.description = description;
    this.widgets = widgets;
    this.positions = positions;
    this.delivery = delivery;
    this.timezone = timezone;
    this.hideWidgetDescription = hideWidgetDescription;
    this.hideWidgetQuery = hideWidgetQuery;
  }

  @JsonProperty(value = "_scope")
  @Nullable
  @Override
  public ValueReference scope() {
    return scope;
  }

  @JsonProperty(value = "title")
  @Override
  public ValueReference title() {
    return title;
  }

  @JsonProperty(value = "subtitle")
  @Override
  public ValueReference subtitle() {
    return subtitle;
  }

  @JsonProperty(value = "logo")
  @Override
  public String logo() {
    return logo;
  }

  @JsonProperty(value = "description")
  @Override
  public ValueReference description() {
    return description;
  }

  @JsonProperty(value = "widgets")
  @Override
  public List<ReportWidgetEntity> widgets() {
    return widgets;
  }

  @JsonProperty(value = "positions")
  @Override
  public List<ReportWidgetPositionEntity> positions() {
    return positions;
  }

  @JsonProperty(value = "delivery")
  @Override
  public ReportDeliveryEntity delivery() {
    return delivery;
  }

  @JsonProperty(value = "timezone")
  @Override
  public Optional<DateTimeZone> timezone() {
    return timezone;
  }

  @JsonProperty(value = "hide_widget_description")
  @Override
  public ValueReference hideWidgetDescription() {
    return hideWidgetDescription;
  }

  @JsonProperty(value = "hide_widget_query")
  @Override
  public ValueReference hideWidgetQuery() {
    return hideWidgetQuery;
  }

  @Override
  public String toString() {
    return "ReportEntity{"
        + "scope=" + scope + ", "
        + "title=" + title + ", "
        + "subtitle=" + subtitle + ", "
        + "logo=" + logo + ", "
        + "description=" + description + ", "
        + "widgets=" + widgets + ", "
        + "positions=" + positions + ", "
        + "delivery=" + delivery + ", "
        + "timezone=" + timezone + ", "
        + "hideWidgetDescription=" + hideWidgetDescription + ", "
        + "hideWidgetQuery=" + hideWidgetQuery
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Only scope needs a null test. Every other field is non-null by the builder's checks, so
    // calling equals on it directly cannot throw.
    if (o instanceof ReportEntity) {
      ReportEntity that = (ReportEntity) o;
      return (this.scope == null ? that.scope() == null : this.scope.equals(that.scope()))
          && this.title.equals(that.title())
          && this.subtitle.equals(that.subtitle())
          && this.logo.equals(that.logo())
          && this.description.equals(that.description())
          && this.widgets.equals(that.widgets())
          && this.positions.equals(that.positions())
          && this.delivery.equals(that.delivery())
          && this.timezone.equals(that.timezone())
          && this.hideWidgetDescription.equals(that.hideWidgetDescription())
          && this.hideWidgetQuery.equals(that.hideWidgetQuery());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the eleven fields in declaration order with the multiply-by-1000003-then-xor step.
    // Only a null scope contributes a literal 0, and an empty timezone contributes 0 as the hash
    // of an empty Optional.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (scope == null) ? 0 : scope.hashCode();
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
    h$ ^= delivery.hashCode();
    h$ *= 1000003;
    h$ ^= timezone.hashCode();
    h$ *= 1000003;
    h$ ^= hideWidgetDescription.hashCode();
    h$ *= 1000003;
    h$ ^= hideWidgetQuery.hashCode();
    return h$;
  }

  /**
   * Mutable builder in which every field starts null except timezone, which starts empty. build
   * reads the fields without resetting them, so calling build twice gives two equal entities that
   * share the same lists.
   */
  static final class Builder extends ReportEntity.Builder {
    /**
     * The only field with no null check in its setter or in build, so an unset scope produces an
     * entity whose scope is null.
     */
    private ValueReference scope;
    private @org.jspecify.annotations.Nullable ValueReference title;
    private @org.jspecify.annotations.Nullable ValueReference subtitle;
    private @org.jspecify.annotations.Nullable String logo;
    private @org.jspecify.annotations.Nullable ValueReference description;
    private @org.jspecify.annotations.Nullable List<ReportWidgetEntity> widgets;
    private @org.jspecify.annotations.Nullable List<ReportWidgetPositionEntity> positions;
    private @org.jspecify.annotations.Nullable ReportDeliveryEntity delivery;
    /**
     * Defaults to empty, so a report without a timezone builds without calling timezone. Passing
     * null to the setter is still rejected.
     */
    private Optional<DateTimeZone> timezone = Optional.empty();
    private @org.jspecify.annotations.Nullable ValueReference hideWidgetDescription;
    private @org.jspecify.annotations.Nullable ValueReference hideWidgetQuery;

    Builder() {
    }

    @Override
    public ReportEntity.Builder scope(ValueReference scope) {
      this.scope = scope;
      return this;
    }

    @Override
    public ReportEntity.Builder title(ValueReference title) {
      // Rejects null at once, so the error points to the call that passed it instead of surfacing
      // later as a missing property in build.
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }

    @Override
    public ReportEntity.Builder subtitle(ValueReference subtitle) {
      if (subtitle == null) {
        throw new NullPointerException("Null subtitle");
      }
      this.subtitle = subtitle;
      return this;
    }

    @Override
    public ReportEntity.Builder logo(String logo) {
      if (logo == null) {
        throw new NullPointerException("Null logo");
      }
      this.logo = logo;
      return this;
    }

    @Override
    public ReportEntity.Builder description(ValueReference description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }

    @Override
    public ReportEntity.Builder widgets(List<ReportWidgetEntity> widgets) {
      if (widgets == null) {
        throw new NullPointerException("Null widgets");
      }
      this.widgets = widgets;
      return this;
    }

    @Override
    public ReportEntity.Builder positions(List<ReportWidgetPositionEntity> positions) {
      if (positions == null) {
        throw new NullPointerException("Null positions");
      }
      this.positions = positions;
      return this;
    }

    @Override
    public ReportEntity.Builder delivery(ReportDeliveryEntity delivery) {
      if (delivery == null) {
        throw new NullPointerException("Null delivery");
      }
      this.delivery = delivery;
      return this;
    }

    @Override
    public ReportEntity.Builder timezone(Optional<DateTimeZone> timezone) {
      if (timezone == null) {
        throw new NullPointerException("Null timezone");
      }
      this.timezone = timezone;
      return this;
    }

    @Override
    public ReportEntity.Builder hideWidgetDescription(ValueReference hideWidgetDescription) {
      if (hideWidgetDescription == null) {
        throw new NullPointerException("Null hideWidgetDescription");
      }
      this.hideWidgetDescription = hideWidgetDescription;
      return this;
    }

    @Override
    public ReportEntity.Builder hideWidgetQuery(ValueReference hideWidgetQuery) {
      if (hideWidgetQuery == null) {
        throw new NullPointerException("Null hideWidgetQuery");
      }
      this.hideWidgetQuery = hideWidgetQuery;
      return this;
    }

    @Override
    public ReportEntity build() {
      // A null here means the setter was never called, because every setter except scope rejects
      // null. scope and timezone are left out of this check.
      if (this.title == null
          || this.subtitle == null
          || this.logo == null
          || this.description == null
          || this.widgets == null
          || this.positions == null
          || this.delivery == null
          || this.hideWidgetDescription == null
          || this.hideWidgetQuery == null) {
        // Collects every missing name, each with a leading space, so one failure reports them all.
        // For example, a builder given only title and subtitle throws "Missing required
        // properties: logo description widgets positions delivery hideWidgetDescription
        // hideWidgetQuery".
        StringBuilder missing = new StringBuilder();
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.subtitle == null) {
          missing.append(" subtitle");
        }
        if (this.logo == null) {
          missing.append(" logo");
        }
        if (this.description == null) {
          missing.append(" description");
        }
        if (this.widgets == null) {
          missing.append(" widgets");
        }
        if (this.positions == null) {
          missing.append(" positions");
        }
        if (this.delivery == null) {
          missing.append(" delivery");
        }
        if (this.hideWidgetDescription == null) {
          missing.append(" hideWidgetDescription");
        }
        if (this.hideWidgetQuery == null) {
          missing.append(" hideWidgetQuery");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The arguments follow the constructor's parameter order, and the builder's lists are passed
      // by reference, not copied.
      return new AutoValue_ReportEntity(
          this.scope,
          this.title,
          this.subtitle,
          this.logo,
          this.description,
          this.widgets,
          this.positions,
          this.delivery,
          this.timezone,
          this.hideWidgetDescription,
          this.hideWidgetQuery);
    }
  }

}

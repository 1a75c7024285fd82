/*
 * Holds one report's configuration as an immutable value, and supplies a builder that checks
 * required properties before creating it. Callers fill a Builder through chained setters, or start
 * from an existing value via toBuilder, then call build. Build throws if a required reference is
 * null or if either hide flag was never set. Otherwise it passes every builder field to the
 * private constructor. Jackson annotations on the accessors give the JSON names, and the id
 * accessor is also marked as the MongoJack document id, stored as an ObjectId. equals, hashCode
 * and toString cover the same sixteen properties, so an added property must be added to all three.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.views.search.Parameter;
import org.graylog2.database.entities.source.EntitySource;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Concrete ReportConfiguration whose constructor is private, so instances come from the nested
 * Builder's build method.
 */
final class AutoValue_ReportConfiguration extends ReportConfiguration {

  private final @Nullable String id;

  private final String scope;

  /**
   * Never null when built through the Builder, because the builder field starts as
   * Optional.empty() and its setter rejects null. Absence is expressed as an empty Optional, and
   * the same holds for timezone.
   */
  private final Optional<EntitySource> entitySource;

  private final String title;

  /**
   * subtitle, logo, description, layout, createdAt and id may be null. equals and hashCode check
   * for null before using these fields.
   */
  private final @javax.annotation.Nullable String subtitle;

  private final @javax.annotation.Nullable String logo;

  private final @javax.annotation.Nullable String description;

  private final List<ReportWidget> widgets;

  private final List<ReportWidgetPosition> positions;

  private final ReportDelivery delivery;

  private final Optional<DateTimeZone> timezone;

  private final @javax.annotation.Nullable ReportLayout layout;

  private final boolean hideWidgetDescription;

  private final boolean hideWidgetQuery;

  private final Map<String, Parameter.Binding> parameterValues;

  private final @javax.annotation.Nullable DateTime createdAt;

  private AutoValue_ReportConfiguration(
      @Nullable String id,
      String scope,
      Optional<EntitySource> entitySource,
      String title,
      @javax.annotation.Nullable String subtitle,
      @javax.annotation.Nullable String logo,
      @javax.annotation.Nullable String description,
      List<ReportWidget> widgets,
      List<ReportWidgetPosition> positions,
      ReportDelivery delivery,
      Optional<DateTimeZone> timezone,
      @javax.annotation.Nullable ReportLayout layout,
      boolean hideWidgetDescription,
      boolean hideWidgetQuery,
      Map<String, Parameter.Binding> parameterValues,
      @javax.annotation.Nullable DateTime createdAt) {
    // References are stored as passed, without copying, so widgets, positions and parameterValues
    // are the same collection objects the builder held.
    this.id = id;
    this.scope = scope;
    this.entitySource = entitySource;
    this.title = title;
    this.subtitle = subtitle;
    this.logo = logo;
    this.description = description;
    this.widgets = widgets;
    this.positions = positions;
    this.delivery = delivery;
    this.timezone = timezone;
    this.layout = layout;
    this.hideWidgetDescription = hideWidgetDescription;
    this.hideWidgetQuery = hideWidgetQuery;
    this.parameterValues = parameterValues;
    this.createdAt = createdAt;
  }

  /**
   * Besides the JSON name, id is the MongoJack document key, with the string mapped to an
   * ObjectId. build does not require it, so a configuration can be built with a null id.
   */
  @JsonProperty("id")
  @Nullable
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("_scope")
  @Override
  public String scope() {
    return scope;
  }

  /**
   * Written to JSON only when the Optional is present (NON_ABSENT). READ_ONLY makes Jackson ignore
   * this property when reading JSON input.
   */
  @JsonInclude(JsonInclude.Include.NON_ABSENT)
  @JsonProperty(value = "_entity_source", access = JsonProperty.Access.READ_ONLY)
  @Override
  public Optional<EntitySource> entitySource() {
    return entitySource;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("subtitle")
  @javax.annotation.Nullable
  @Override
  public String subtitle() {
    return subtitle;
  }

  @JsonProperty("logo")
  @javax.annotation.Nullable
  @Override
  public String logo() {
    return logo;
  }

  @JsonProperty("description")
  @javax.annotation.Nullable
  @Override
  public String description() {
    return description;
  }

  @JsonProperty("widgets")
  @Override
  public List<ReportWidget> widgets() {
    return widgets;
  }

  @JsonProperty("positions")
  @Override
  public List<ReportWidgetPosition> positions() {
    return positions;
  }

  @JsonProperty("delivery")
  @Override
  public ReportDelivery delivery() {
    return delivery;
  }

  @JsonProperty("timezone")
  @Override
  public Optional<DateTimeZone> timezone() {
    return timezone;
  }

  @JsonProperty("layout")
  @javax.annotation.Nullable
  @Override
  public ReportLayout layout() {
    return layout;
  }

  @JsonProperty(value = "hide_widget_description", defaultValue = "false")
  @Override
  public boolean hideWidgetDescription() {
    return hideWidgetDescription;
  }

  @JsonProperty(value = "hide_widget_query", defaultValue = "false")
  @Override
  public boolean hideWidgetQuery() {
    return hideWidgetQuery;
  }

  @JsonProperty("parameter_values")
  @Override
  public Map<String, Parameter.Binding> parameterValues() {
    return parameterValues;
  }

  @JsonProperty("created_at")
  @javax.annotation.Nullable
  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @Override
  public String toString() {
    // String concatenation prints null fields as "null", so nullable properties do not make this
    // throw.
    return "ReportConfiguration{"
        + "id=" + id + ", "
        + "scope=" + scope + ", "
        + "entitySource=" + entitySource + ", "
        + "title=" + title + ", "
        + "subtitle=" + subtitle + ", "
        + "logo=" + logo + ", "
        + "description=" + description + ", "
        + "widgets=" + widgets + ", "
        + "positions=" + positions + ", "
        + "delivery=" + delivery + ", "
        + "timezone=" + timezone + ", "
        + "layout=" + layout + ", "
        + "hideWidgetDescription=" + hideWidgetDescription + ", "
        + "hideWidgetQuery=" + hideWidgetQuery + ", "
        + "parameterValues=" + parameterValues + ", "
        + "createdAt=" + createdAt
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportConfiguration) {
      ReportConfiguration that = (ReportConfiguration) o;
      // Compares against any ReportConfiguration through its accessors, not only this class.
      // Nullable fields are null-checked first, so two null subtitles match. Required fields call
      // equals directly because build guarantees they are non-null.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.scope.equals(that.scope())
          && this.entitySource.equals(that.entitySource())
          && this.title.equals(that.title())
          && (this.subtitle == null ? that.subtitle() == null : this.subtitle.equals(that.subtitle()))
          && (this.logo == null ? that.logo() == null : this.logo.equals(that.logo()))
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && this.widgets.equals(that.widgets())
          && this.positions.equals(that.positions())
          && this.delivery.equals(that.delivery())
          && this.timezone.equals(that.timezone())
          && (this.layout == null ? that.layout() == null : this.layout.equals(that.layout()))
          && this.hideWidgetDescription == that.hideWidgetDescription()
          && this.hideWidgetQuery == that.hideWidgetQuery()
          && this.parameterValues.equals(that.parameterValues())
          && (this.createdAt == null ? that.createdAt() == null : this.createdAt.equals(that.createdAt()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each property in declaration order, multiplies by 1000003 and XORs in
    // that property's hash, letting int overflow wrap. A null contributes 0. Because each step
    // multiplies first, the same value placed in a different field changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= scope.hashCode();
    h$ *= 1000003;
    h$ ^= entitySource.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= (subtitle == null) ? 0 : subtitle.hashCode();
    h$ *= 1000003;
    h$ ^= (logo == null) ? 0 : logo.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : description.hashCode();
    h$ *= 1000003;
    h$ ^= widgets.hashCode();
    h$ *= 1000003;
    h$ ^= positions.hashCode();
    h$ *= 1000003;
    h$ ^= delivery.hashCode();
    h$ *= 1000003;
    h$ ^= timezone.hashCode();
    h$ *= 1000003;
    h$ ^= (layout == null) ? 0 : layout.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h$ ^= hideWidgetDescription ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= hideWidgetQuery ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= parameterValues.hashCode();
    h$ *= 1000003;
    h$ ^= (createdAt == null) ? 0 : createdAt.hashCode();
    return h$;
  }

  @Override
  public ReportConfiguration.Builder toBuilder() {
    // The copy builder starts with every property filled and both flag bits set, so a caller can
    // change a few properties and call build again.
    return new AutoValue_ReportConfiguration.Builder(this);
  }

  /**
   * Mutable holder whose setters return this for chaining; the properties are only checked
   * together when build runs.
   */
  static final class Builder extends ReportConfiguration.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable String scope;
    /**
     * Optional properties default to empty, so build never passes a null Optional even when the
     * setter was never called.
     */
    private Optional<EntitySource> entitySource = Optional.empty();
    private @org.jspecify.annotations.Nullable String title;
    private String subtitle;
    private String logo;
    private String description;
    private @org.jspecify.annotations.Nullable List<ReportWidget> widgets;
    private @org.jspecify.annotations.Nullable List<ReportWidgetPosition> positions;
    private @org.jspecify.annotations.Nullable ReportDelivery delivery;
    private Optional<DateTimeZone> timezone = Optional.empty();
    private ReportLayout layout;
    private boolean hideWidgetDescription;
    private boolean hideWidgetQuery;
    private @org.jspecify.annotations.Nullable Map<String, Parameter.Binding> parameterValues;
    private DateTime createdAt;
    /**
     * Bit 1 records that hideWidgetDescription was set and bit 2 that hideWidgetQuery was set.
     * Primitives cannot be null, so these bits are how build tells whether a flag was supplied.
     */
    private byte set$0;

    Builder() {
    }

    Builder(ReportConfiguration source) {
      this.id = source.id();
      this.scope = source.scope();
      this.entitySource = source.entitySource();
      this.title = source.title();
      this.subtitle = source.subtitle();
      this.logo = source.logo();
      this.description = source.description();
      this.widgets = source.widgets();
      this.positions = source.positions();
      this.delivery = source.delivery();
      this.timezone = source.timezone();
      this.layout = source.layout();
      this.hideWidgetDescription = source.hideWidgetDescription();
      this.hideWidgetQuery = source.hideWidgetQuery();
      this.parameterValues = source.parameterValues();
      this.createdAt = source.createdAt();
      // 3 has both bits set, since both flags were copied from source.
      set$0 = (byte) 3;
    }

    @Override
    public ReportConfiguration.Builder id(String id) {
      this.id = id;
      return this;
    }

    @Override
    public ReportConfiguration.Builder scope(String scope) {
      // Required setters reject null at once with a message naming the property, so the failure
      // surfaces at the caller rather than later in build.
      if (scope == null) {
        throw new NullPointerException("Null scope");
      }
      this.scope = scope;
      return this;
    }

    @Override
    public ReportConfiguration.Builder entitySource(Optional<EntitySource> entitySource) {
      if (entitySource == null) {
        throw new NullPointerException("Null entitySource");
      }
      this.entitySource = entitySource;
      return this;
    }

    @Override
    public ReportConfiguration.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }

    /**
     * subtitle, logo and description accept null and store it unchanged.
     */
    @Override
    public ReportConfiguration.Builder subtitle(String subtitle) {
      this.subtitle = subtitle;
      return this;
    }

    @Override
    public ReportConfiguration.Builder logo(String logo) {
      this.logo = logo;
      return this;
    }

    @Override
    public ReportConfiguration.Builder description(String description) {
      this.description = description;
      return this;
    }

    @Override
    public ReportConfiguration.Builder widgets(List<ReportWidget> widgets) {
      if (widgets == null) {
        throw new NullPointerException("Null widgets");
      }
      this.widgets = widgets;
      return this;
    }

    @Override
    public ReportConfiguration.Builder positions(List<ReportWidgetPosition> positions) {
      if (positions == null) {
        throw new NullPointerException("Null positions");
      }
      this.positions = positions;
      return this;
    }

    @Override
    public ReportConfiguration.Builder delivery(ReportDelivery delivery) {
      if (delivery == null) {
        throw new NullPointerException("Null delivery");
      }
      this.delivery = delivery;
      return this;
    }

    @Override
    public ReportConfiguration.Builder timezone(Optional<DateTimeZone> timezone) {
      if (timezone == null) {
        throw new NullPointerException("Null timezone");
      }
      this.timezone = timezone;
      return this;
    }

    @Override
    public ReportConfiguration.Builder layout(@javax.annotation.Nullable ReportLayout layout) {
      this.layout = layout;
      return this;
    }

    @Override
    public ReportConfiguration.Builder hideWidgetDescription(boolean hideWidgetDescription) {
      this.hideWidgetDescription = hideWidgetDescription;
      // The bit is set even for false, so calling hideWidgetDescription(false) still counts as
      // supplied.
      set$0 |= 1;
      return this;
    }

    @Override
    public ReportConfiguration.Builder hideWidgetQuery(boolean hideWidgetQuery) {
      this.hideWidgetQuery = hideWidgetQuery;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public ReportConfiguration.Builder parameterValues(Map<String, Parameter.Binding> parameterValues) {
      if (parameterValues == null) {
        throw new NullPointerException("Null parameterValues");
      }
      this.parameterValues = parameterValues;
      return this;
    }

    @Override
    public ReportConfiguration.Builder createdAt(@javax.annotation.Nullable DateTime createdAt) {
      this.createdAt = createdAt;
      return this;
    }

    @Override
    public ReportConfiguration build() {
      // Fails if either flag bit is clear or any required reference is still null. id, subtitle,
      // logo, description, layout and createdAt may stay null, and the Optionals are already
      // non-null from their defaults.
      if (set$0 != 3
          || this.scope == null
          || this.title == null
          || this.widgets == null
          || this.positions == null
          || this.delivery == null
          || this.parameterValues == null) {
        // Appends each missing property name after a space, in declaration order. Example: if
        // every reference is set and only hideWidgetDescription(true) was called, set$0 is 1, so
        // the message is "Missing required properties: hideWidgetQuery".
        StringBuilder missing = new StringBuilder();
        if (this.scope == null) {
          missing.append(" scope");
        }
        if (this.title == null) {
          missing.append(" title");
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
        if ((set$0 & 1) == 0) {
          missing.append(" hideWidgetDescription");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" hideWidgetQuery");
        }
        if (this.parameterValues == null) {
          missing.append(" parameterValues");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments follow the constructor's parameter order exactly. Swapping two same-typed ones,
      // such as the String subtitle and logo or the two booleans, would compile but store the
      // values in the wrong fields.
      return new AutoValue_ReportConfiguration(
          this.id,
          this.scope,
          this.entitySource,
          this.title,
          this.subtitle,
          this.logo,
          this.description,
          this.widgets,
          this.positions,
          this.delivery,
          this.timezone,
          this.layout,
          this.hideWidgetDescription,
          this.hideWidgetQuery,
          this.parameterValues,
          this.createdAt);
    }
  }

}

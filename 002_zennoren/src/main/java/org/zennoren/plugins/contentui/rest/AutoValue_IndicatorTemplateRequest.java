/*
 * Holds one immutable set of indicator-template request values and builds it through a nested
 * fluent builder. Callers set fields on Builder, then build() checks that type, title and
 * indicator are present and passes every held value to the private constructor. The accessors then
 * expose those values under the JSON names in their @JsonProperty annotations. equals and hashCode
 * cover all twelve properties, so two requests with the same values are interchangeable as map
 * keys or set members. The builder is mutable and unsynchronized, while the built object only
 * reads its final fields.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Final, and reachable only through Builder because the constructor is private; callers see the
 * abstract parent type.
 */
final class AutoValue_IndicatorTemplateRequest extends IndicatorTemplateRequest {

  private final String type;

  private final String title;

  private final @Nullable String description;

  /**
   * Lists are kept as the same references handed to the builder, with no copy made here, so a
   * caller that later changes its list changes what this object returns and its hash code.
   */
  private final @Nullable List<String> info;

  private final @Nullable List<String> primary;

  private final @Nullable List<String> success;

  private final @Nullable List<String> warning;

  private final @Nullable List<String> danger;

  private final @Nullable List<String> defaultColor;

  private final @Nullable List<String> gray;

  private final String indicator;

  private final @Nullable String defaultIndicator;

  /**
   * Stores arguments without null checks; the required-field checks live in Builder, the only
   * caller.
   */
  private AutoValue_IndicatorTemplateRequest(
      String type,
      String title,
      @Nullable String description,
      @Nullable List<String> info,
      @Nullable List<String> primary,
      @Nullable List<String> success,
      @Nullable List<String> warning,
      @Nullable List<String> danger,
      @Nullable List<String> defaultColor,
      @Nullable List<String> gray,
      String indicator,
      @Nullable String defaultIndicator) {
    this.type = type;
    this.title = title;
    this.description = description;
    this.info = info;
    this.primary = primary;
    this.success = success;
    this.warning = warning;
    this.danger = danger;
    this.defaultColor = defaultColor;
    this.gray = gray;
    this.indicator = indicator;
    this.defaultIndicator = defaultIndicator;
  }

  @JsonProperty(value = "type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(value = "title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty(value = "description")
  @Nullable
  @Override
  public String description() {
    return description;
  }

  @JsonProperty(value = "info")
  @Nullable
  @Override
  public List<String> info() {
    return info;
  }

  @JsonProperty(value = "primary")
  @Nullable
  @Override
  public List<String> primary() {
    return primary;
  }

  @JsonProperty(value = "success")
  @Nullable
  @Override
  public List<String> success() {
    return success;
  }

  @JsonProperty(value = "warning")
  @Nullable
  @Override
  public List<String> warning() {
    return warning;
  }

  @JsonProperty(value = "danger")
  @Nullable
  @Override
  public List<String> danger() {
    return danger;
  }

  /**
   * The Java name defaultColor is written to JSON as "default", which is a reserved word in Java
   * and cannot be a method name.
   */
  @JsonProperty(value = "default")
  @Nullable
  @Override
  public List<String> defaultColor() {
    return defaultColor;
  }

  @JsonProperty(value = "gray")
  @Nullable
  @Override
  public List<String> gray() {
    return gray;
  }

  @JsonProperty(value = "indicator")
  @Override
  public String indicator() {
    return indicator;
  }

  /**
   * Serialized in snake case as "default_indicator", while the response type in this package uses
   * "defaultIndicator" for the same value.
   */
  @JsonProperty(value = "default_indicator")
  @Nullable
  @Override
  public String defaultIndicator() {
    return defaultIndicator;
  }

  /**
   * Nulls print as the text "null", so an unset description appears as description=null.
   */
  @Override
  public String toString() {
    return "IndicatorTemplateRequest{"
        + "type=" + type + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "info=" + info + ", "
        + "primary=" + primary + ", "
        + "success=" + success + ", "
        + "warning=" + warning + ", "
        + "danger=" + danger + ", "
        + "defaultColor=" + defaultColor + ", "
        + "gray=" + gray + ", "
        + "indicator=" + indicator + ", "
        + "defaultIndicator=" + defaultIndicator
        + "}";
  }

  /**
   * Accepts any IndicatorTemplateRequest, not just this class, and reads the other side through
   * its accessors; nullable fields match only when both are null or both are equal, and lists
   * compare element by element in order under List.equals.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof IndicatorTemplateRequest) {
      IndicatorTemplateRequest that = (IndicatorTemplateRequest) o;
      return this.type.equals(that.type())
          && this.title.equals(that.title())
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && (this.info == null ? that.info() == null : this.info.equals(that.info()))
          && (this.primary == null ? that.primary() == null : this.primary.equals(that.primary()))
          && (this.success == null ? that.success() == null : this.success.equals(that.success()))
          && (this.warning == null ? that.warning() == null : this.warning.equals(that.warning()))
          && (this.danger == null ? that.danger() == null : this.danger.equals(that.danger()))
          && (this.defaultColor == null ? that.defaultColor() == null : this.defaultColor.equals(that.defaultColor()))
          && (this.gray == null ? that.gray() == null : this.gray.equals(that.gray()))
          && this.indicator.equals(that.indicator())
          && (this.defaultIndicator == null ? that.defaultIndicator() == null : this.defaultIndicator.equals(that.defaultIndicator()));
    }
    return false;
  }

  /**
   * Folds each field into h in declaration order by multiplying by 1000003 and XOR-ing the field's
   * hash, with null counted as 0; int overflow wraps. As a first step, 1 * 1000003 = 1000003, and
   * with type "a" (hash 97) the result is 1000003 ^ 97 = 999970 before title is mixed in. Because
   * of the fixed order, swapping two field values changes h.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= this.title.hashCode();
    h *= 1000003;
    h ^= (this.description == null) ? 0 : this.description.hashCode();
    h *= 1000003;
    h ^= (this.info == null) ? 0 : this.info.hashCode();
    h *= 1000003;
    h ^= (this.primary == null) ? 0 : this.primary.hashCode();
    h *= 1000003;
    h ^= (this.success == null) ? 0 : this.success.hashCode();
    h *= 1000003;
    h ^= (this.warning == null) ? 0 : this.warning.hashCode();
    h *= 1000003;
    h ^= (this.danger == null) ? 0 : this.danger.hashCode();
    h *= 1000003;
    h ^= (this.defaultColor == null) ? 0 : this.defaultColor.hashCode();
    h *= 1000003;
    h ^= (this.gray == null) ? 0 : this.gray.hashCode();
    h *= 1000003;
    h ^= this.indicator.hashCode();
    h *= 1000003;
    h ^= (this.defaultIndicator == null) ? 0 : this.defaultIndicator.hashCode();
    return h;
  }

  /**
   * Setters return this for chaining and may be called in any order and more than once, with the
   * last value winning; build() can also be called again, and each call makes a new object from
   * the current fields.
   */
  static final class Builder extends IndicatorTemplateRequest.Builder {
    /**
     * Required values start as null, and build() treats null as "not set".
     */
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable String title;
    /**
     * Optional values also start as null and stay null in the built object when never set.
     */
    private String description;
    private List<String> info;
    private List<String> primary;
    private List<String> success;
    private List<String> warning;
    private List<String> danger;
    private List<String> defaultColor;
    private List<String> gray;
    private @org.jspecify.annotations.Nullable String indicator;
    private String defaultIndicator;
    Builder() {
    }
    /**
     * Rejects null at once with NullPointerException, so a required value cannot be cleared back
     * to unset once given; title and indicator behave the same way.
     */
    @Override
    public IndicatorTemplateRequest.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public IndicatorTemplateRequest.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    /**
     * Optional setters accept null, which clears any earlier value.
     */
    @Override
    public IndicatorTemplateRequest.Builder description(String description) {
      this.description = description;
      return this;
    }
    @Override
    public IndicatorTemplateRequest.Builder info(List<String> info) {
      this.info = info;
      return this;
    }
    @Override
    public IndicatorTemplateRequest.Builder primary(List<String> primary) {
      this.primary = primary;
      return this;
    }
    @Override
    public IndicatorTemplateRequest.Builder success(List<String> success) {
      this.success = success;
      return this;
    }
    @Override
    public IndicatorTemplateRequest.Builder warning(List<String> warning) {
      this.warning = warning;
      return this;
    }
    @Override
    public IndicatorTemplateRequest.Builder danger(List<String> danger) {
      this.danger = danger;
      return this;
    }
    @Override
    public IndicatorTemplateRequest.Builder defaultColor(List<String> defaultColor) {
      this.defaultColor = defaultColor;
      return this;
    }
    @Override
    public IndicatorTemplateRequest.Builder gray(List<String> gray) {
      this.gray = gray;
      return this;
    }
    @Override
    public IndicatorTemplateRequest.Builder indicator(String indicator) {
      if (indicator == null) {
        throw new NullPointerException("Null indicator");
      }
      this.indicator = indicator;
      return this;
    }
    @Override
    public IndicatorTemplateRequest.Builder defaultIndicator(String defaultIndicator) {
      this.defaultIndicator = defaultIndicator;
      return this;
    }
    /**
     * Checks all three required fields before constructing, so a partly filled builder never
     * yields an object.
     */
    @Override
    public IndicatorTemplateRequest build() {
      if (this.type == null
          || this.title == null
          || this.indicator == null) {
        // Collects every missing name, each with a leading space, so one exception reports all of
        // them; with only type set, the message is "Missing required properties: title indicator".
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.indicator == null) {
          missing.append(" indicator");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments must follow the constructor's parameter order exactly; several neighbours share
      // the type List<String>, so a swap would still compile.
      return new AutoValue_IndicatorTemplateRequest(
          this.type,
          this.title,
          this.description,
          this.info,
          this.primary,
          this.success,
          this.warning,
          this.danger,
          this.defaultColor,
          this.gray,
          this.indicator,
          this.defaultIndicator);
    }
  }

}

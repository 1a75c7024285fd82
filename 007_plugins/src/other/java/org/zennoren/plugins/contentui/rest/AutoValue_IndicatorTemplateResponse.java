/*
 * An immutable value object for an indicator template response, holding five color-named string
 * lists, a default list, a required indicator and an optional defaultIndicator. A Builder collects
 * the values, and build() checks only that indicator is set before calling the private
 * constructor. Accessor @JsonProperty names control the JSON keys. equals and hashCode cover all
 * eight fields, with the lists compared by their contents.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_IndicatorTemplateResponse extends IndicatorTemplateResponse {

  /**
   * All six lists may be null and are stored as the same objects the Builder received.
   */
  private final List<String> info;

  private final List<String> primary;

  private final List<String> success;

  private final List<String> warning;

  private final List<String> danger;

  private final List<String> defaultColor;

  private final String indicator;

  private final String defaultIndicator;

  /**
   * Only Builder.build() calls this constructor, after indicator has been checked as non-null.
   */
  private AutoValue_IndicatorTemplateResponse(
      @Nullable List<String> info,
      @Nullable List<String> primary,
      @Nullable List<String> success,
      @Nullable List<String> warning,
      @Nullable List<String> danger,
      @Nullable List<String> defaultColor,
      String indicator,
      @Nullable String defaultIndicator) {
    this.info = info;
    this.primary = primary;
    this.success = success;
    this.warning = warning;
    this.danger = danger;
    this.defaultColor = defaultColor;
    this.indicator = indicator;
    this.defaultIndicator = defaultIndicator;
  }

  @JsonProperty(value = "info")
  @Override
  @Nullable
  public List<String> info() {
    return info;
  }

  @JsonProperty(value = "primary")
  @Override
  @Nullable
  public List<String> primary() {
    return primary;
  }

  @JsonProperty(value = "success")
  @Override
  @Nullable
  public List<String> success() {
    return success;
  }

  @JsonProperty(value = "warning")
  @Override
  @Nullable
  public List<String> warning() {
    return warning;
  }

  @JsonProperty(value = "danger")
  @Override
  @Nullable
  public List<String> danger() {
    return danger;
  }

  /**
   * The JSON key is "default", not the accessor name defaultColor.
   */
  @JsonProperty(value = "default")
  @Override
  @Nullable
  public List<String> defaultColor() {
    return defaultColor;
  }

  @JsonProperty(value = "indicator")
  @Override
  public String indicator() {
    return indicator;
  }

  /**
   * Unlike the request classes, this key is written in camel case as "defaultIndicator", so a
   * client reading both needs the two different keys.
   */
  @JsonProperty(value = "defaultIndicator")
  @Override
  @Nullable
  public String defaultIndicator() {
    return defaultIndicator;
  }

  @Override
  public String toString() {
    // Unset lists and an unset defaultIndicator print as "null" rather than throwing.
    return "IndicatorTemplateResponse{"
        + "info=" + info + ", "
        + "primary=" + primary + ", "
        + "success=" + success + ", "
        + "warning=" + warning + ", "
        + "danger=" + danger + ", "
        + "defaultColor=" + defaultColor + ", "
        + "indicator=" + indicator + ", "
        + "defaultIndicator=" + defaultIndicator
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any IndicatorTemplateResponse with equal values matches, whatever its concrete class,
    // because the other side is read through its accessors.
    if (o instanceof IndicatorTemplateResponse) {
      IndicatorTemplateResponse that = (IndicatorTemplateResponse) o;
      // Only indicator is dereferenced directly. A null list matches only a null list, and
      // non-null lists must hold the same elements in the same order.
      return (this.info == null ? that.info() == null : this.info.equals(that.info()))
          && (this.primary == null ? that.primary() == null : this.primary.equals(that.primary()))
          && (this.success == null ? that.success() == null : this.success.equals(that.success()))
          && (this.warning == null ? that.warning() == null : this.warning.equals(that.warning()))
          && (this.danger == null ? that.danger() == null : this.danger.equals(that.danger()))
          && (this.defaultColor == null ? that.defaultColor() == null : this.defaultColor.equals(that.defaultColor()))
          && this.indicator.equals(that.indicator())
          && (this.defaultIndicator == null ? that.defaultIndicator() == null : this.defaultIndicator.equals(that.defaultIndicator()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash starts at 1, and for each field it multiplies by 1000003 and XORs in that field's
    // hash, with 0 for null. After the info step with info unset, for example, h$ is 1000003 ^ 0 =
    // 1000003. The result stays consistent with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (info == null) ? 0 : this.info.hashCode();
    h$ *= 1000003;
    h$ ^= (primary == null) ? 0 : this.primary.hashCode();
    h$ *= 1000003;
    h$ ^= (success == null) ? 0 : this.success.hashCode();
    h$ *= 1000003;
    h$ ^= (warning == null) ? 0 : this.warning.hashCode();
    h$ *= 1000003;
    h$ ^= (danger == null) ? 0 : this.danger.hashCode();
    h$ *= 1000003;
    h$ ^= (defaultColor == null) ? 0 : this.defaultColor.hashCode();
    h$ *= 1000003;
    h$ ^= this.indicator.hashCode();
    h$ *= 1000003;
    h$ ^= (defaultIndicator == null) ? 0 : this.defaultIndicator.hashCode();
    return h$;
  }

  /**
   * A mutable builder whose fields all start as null; setters return the same builder so calls can
   * be chained.
   */
  static final class Builder extends IndicatorTemplateResponse.Builder {
    private List<String> info;
    private List<String> primary;
    private List<String> success;
    private List<String> warning;
    private List<String> danger;
    private List<String> defaultColor;
    private String indicator;
    private String defaultIndicator;
    Builder() {
    }
    @Override
    public IndicatorTemplateResponse.Builder info(List<String> info) {
      this.info = info;
      return this;
    }
    @Override
    public IndicatorTemplateResponse.Builder primary(List<String> primary) {
      this.primary = primary;
      return this;
    }
    @Override
    public IndicatorTemplateResponse.Builder success(List<String> success) {
      this.success = success;
      return this;
    }
    @Override
    public IndicatorTemplateResponse.Builder warning(List<String> warning) {
      this.warning = warning;
      return this;
    }
    @Override
    public IndicatorTemplateResponse.Builder danger(List<String> danger) {
      this.danger = danger;
      return this;
    }
    @Override
    public IndicatorTemplateResponse.Builder defaultColor(List<String> defaultColor) {
      this.defaultColor = defaultColor;
      return this;
    }
    @Override
    public IndicatorTemplateResponse.Builder indicator(String indicator) {
      // A null indicator fails here at once, while every other setter in this builder accepts
      // null.
      if (indicator == null) {
        throw new NullPointerException("Null indicator");
      }
      this.indicator = indicator;
      return this;
    }
    @Override
    public IndicatorTemplateResponse.Builder defaultIndicator(String defaultIndicator) {
      this.defaultIndicator = defaultIndicator;
      return this;
    }
    @Override
    public IndicatorTemplateResponse build() {
      // indicator is the only required field, so the only possible failure message is "Missing
      // required properties: indicator", raised when indicator was never set.
      String missing = "";
      if (this.indicator == null) {
        missing += " indicator";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder passes along its current list references, so the built response and the caller
      // share those list objects.
      return new AutoValue_IndicatorTemplateResponse(
          this.info,
          this.primary,
          this.success,
          this.warning,
          this.danger,
          this.defaultColor,
          this.indicator,
          this.defaultIndicator);
    }
  }

}

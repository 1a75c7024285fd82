/*
 * Holds one immutable set of indicator-template response values, built through a nested Builder.
 * Its build() requires only indicator and passes the other values, which may be null, to the
 * private constructor. The accessors expose the values under their @JsonProperty names for
 * serialization, and equals and hashCode span all nine properties. Compared with the request type
 * in this package, it has no type, title or description, and it names the default-indicator
 * property "defaultIndicator" instead of "default_indicator".
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Only Builder can create instances because the constructor is private; callers work with the
 * abstract IndicatorTemplateResponse.
 */
final class AutoValue_IndicatorTemplateResponse extends IndicatorTemplateResponse {

  /**
   * Color lists are held as passed in, without copying, and are null when the builder never set
   * them.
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
   * Does no validation; Builder.build() has already ensured indicator is non-null.
   */
  private AutoValue_IndicatorTemplateResponse(
      @Nullable List<String> info,
      @Nullable List<String> primary,
      @Nullable List<String> success,
      @Nullable List<String> warning,
      @Nullable List<String> danger,
      @Nullable List<String> defaultColor,
      @Nullable List<String> gray,
      String indicator,
      @Nullable String defaultIndicator) {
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
   * The property defaultColor is written to JSON as "default".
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
   * Uses camel case in JSON, so a client reading this response sees "defaultIndicator", even
   * though the request type names the same value "default_indicator".
   */
  @JsonProperty(value = "defaultIndicator")
  @Nullable
  @Override
  public String defaultIndicator() {
    return defaultIndicator;
  }

  /**
   * Nulls print as "null", for example gray=null when no gray list was set.
   */
  @Override
  public String toString() {
    return "IndicatorTemplateResponse{"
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
   * Works against any IndicatorTemplateResponse through its accessors; each nullable field matches
   * when both sides are null or equal, and indicator is compared directly because it is never null
   * here.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof IndicatorTemplateResponse) {
      IndicatorTemplateResponse that = (IndicatorTemplateResponse) o;
      return (this.info == null ? that.info() == null : this.info.equals(that.info()))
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
   * Uses the same fold as the request type: multiply by 1000003, XOR the field's hash, count null
   * as 0, and let overflow wrap. With info null, h is 1000003 after the first step, and the next
   * multiply wraps before primary is mixed in.
   */
  @Override
  public int hashCode() {
    int h = 1;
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
   * Setters return this for chaining and repeated calls overwrite earlier values; build() can be
   * called again to make another object from the current fields.
   */
  static final class Builder extends IndicatorTemplateResponse.Builder {
    private List<String> info;
    private List<String> primary;
    private List<String> success;
    private List<String> warning;
    private List<String> danger;
    private List<String> defaultColor;
    private List<String> gray;
    private @org.jspecify.annotations.Nullable String indicator;
    /**
     * Of the builder fields, only indicator is checked; every other field may stay null.
     */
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
    public IndicatorTemplateResponse.Builder gray(List<String> gray) {
      this.gray = gray;
      return this;
    }
    /**
     * Throws NullPointerException straight away on null, so indicator cannot be reset to unset.
     */
    @Override
    public IndicatorTemplateResponse.Builder indicator(String indicator) {
      if (indicator == null) {
        throw new NullPointerException("Null indicator");
      }
      this.indicator = indicator;
      return this;
    }
    /**
     * Accepts null, which clears an earlier value.
     */
    @Override
    public IndicatorTemplateResponse.Builder defaultIndicator(String defaultIndicator) {
      this.defaultIndicator = defaultIndicator;
      return this;
    }
    /**
     * indicator is the only required property, so the missing list is a fixed string and the
     * message is always "Missing required properties: indicator".
     */
    @Override
    public IndicatorTemplateResponse build() {
      if (this.indicator == null) {
        String missing = " indicator";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments go in constructor order; the seven List<String> parameters would accept a swap
      // without a compile error.
      return new AutoValue_IndicatorTemplateResponse(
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

/*
 * An immutable value object for an indicator template request, with required type, title and
 * indicator and optional description, defaultIndicator and five color-named string lists plus a
 * default list. Callers fill a Builder and call build(), which checks the three required fields
 * and then calls the private constructor. Accessor @JsonProperty names control the JSON keys.
 * equals and hashCode are defined over all eleven fields, with the lists compared by their
 * contents.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_IndicatorTemplateRequest extends IndicatorTemplateRequest {

  private final String type;

  private final String title;

  private final String description;

  /**
   * The six List fields keep whatever list objects the caller gave the Builder. The built request
   * therefore shares those lists, and later changes the caller makes to them show up here and in
   * equals and hashCode.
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
   * Reached only from Builder.build(), which has already ensured that type, title and indicator
   * are non-null; no checks happen here.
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
  @Override
  @Nullable
  public String description() {
    return description;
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
   * The Java name is defaultColor, but the JSON key is "default".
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
   * Written in snake case as "default_indicator", while the list keys are single words.
   */
  @JsonProperty(value = "default_indicator")
  @Override
  @Nullable
  public String defaultIndicator() {
    return defaultIndicator;
  }

  @Override
  public String toString() {
    // Lists print through their own toString, and unset optional fields appear as "null".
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
        + "indicator=" + indicator + ", "
        + "defaultIndicator=" + defaultIndicator
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The comparison accepts any IndicatorTemplateRequest and reads the other side through its
    // accessors, so equality depends only on values, not on the concrete class.
    if (o instanceof IndicatorTemplateRequest) {
      IndicatorTemplateRequest that = (IndicatorTemplateRequest) o;
      // type, title and indicator are dereferenced directly since they are never null. Each list
      // is compared with List.equals, which needs the same elements in the same order, so
      // ["a","b"] and ["b","a"] are not equal. A null list equals only another null list, not an
      // empty one.
      return this.type.equals(that.type())
          && this.title.equals(that.title())
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && (this.info == null ? that.info() == null : this.info.equals(that.info()))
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
    // The eleven fields are folded in declaration order: each step multiplies by 1000003 and XORs
    // in the field's hash, with 0 for a null field. List.hashCode depends on element order, which
    // keeps the hash consistent with the order-sensitive equals. Overflow wraps in int arithmetic.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : this.description.hashCode();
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
   * A mutable builder in which every field starts as null; one instance may build several
   * requests.
   */
  static final class Builder extends IndicatorTemplateRequest.Builder {
    private String type;
    private String title;
    private String description;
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
    public IndicatorTemplateRequest.Builder type(String type) {
      // Null is rejected at once for each of the three required fields, so the error points to the
      // setter call rather than appearing later in build().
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
    @Override
    public IndicatorTemplateRequest.Builder description(String description) {
      this.description = description;
      return this;
    }
    /**
     * Each list setter stores the reference it is given and accepts null, so the built object
     * keeps the caller's list or leaves the field unset.
     */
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
    @Override
    public IndicatorTemplateRequest build() {
      // The names of unset required fields are collected in declaration order. With nothing set,
      // missing becomes " type title indicator" and the exception message reads "Missing required
      // properties: type title indicator".
      String missing = "";
      if (this.type == null) {
        missing += " type";
      }
      if (this.title == null) {
        missing += " title";
      }
      if (this.indicator == null) {
        missing += " indicator";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The arguments are passed in the constructor's parameter order, so adding a field means
      // keeping this call, the constructor, equals and hashCode in step.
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
          this.indicator,
          this.defaultIndicator);
    }
  }

}

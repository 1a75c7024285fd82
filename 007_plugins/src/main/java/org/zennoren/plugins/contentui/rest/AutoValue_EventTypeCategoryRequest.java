/*
 * An immutable value object for an event-type category request, with required title, category and
 * subCategory and optional description, summaryTemplate, indicatorTemplate and defaultIndicator.
 * Callers fill a Builder and call build(), which checks the required fields and then calls the
 * private constructor. Jackson reads each accessor's @JsonProperty name when writing JSON. equals
 * and hashCode are defined over all seven fields, so two instances with the same values can
 * replace one another in sets and map keys.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_EventTypeCategoryRequest extends EventTypeCategoryRequest {

  /**
   * title, category and subCategory are never null once built, because the Builder rejects null
   * for them; the other four fields may be null.
   */
  private final String title;

  private final String description;

  private final String category;

  private final String subCategory;

  private final String summaryTemplate;

  private final String indicatorTemplate;

  private final String defaultIndicator;

  /**
   * Private, so instances come only from Builder.build(), which has already checked the required
   * fields; the constructor itself does no checking.
   */
  private AutoValue_EventTypeCategoryRequest(
      String title,
      @Nullable String description,
      String category,
      String subCategory,
      @Nullable String summaryTemplate,
      @Nullable String indicatorTemplate,
      @Nullable String defaultIndicator) {
    this.title = title;
    this.description = description;
    this.category = category;
    this.subCategory = subCategory;
    this.summaryTemplate = summaryTemplate;
    this.indicatorTemplate = indicatorTemplate;
    this.defaultIndicator = defaultIndicator;
  }

  /**
   * The JSON name of each property is taken from these annotations rather than from the method
   * name.
   */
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

  @JsonProperty(value = "category")
  @Override
  public String category() {
    return category;
  }

  /**
   * Serialized in snake case as "sub_category", unlike the camel-case Java accessor.
   */
  @JsonProperty(value = "sub_category")
  @Override
  public String subCategory() {
    return subCategory;
  }

  @JsonProperty(value = "summary_template")
  @Override
  @Nullable
  public String summaryTemplate() {
    return summaryTemplate;
  }

  @JsonProperty(value = "indicator_template")
  @Override
  @Nullable
  public String indicatorTemplate() {
    return indicatorTemplate;
  }

  @JsonProperty(value = "default_indicator")
  @Override
  @Nullable
  public String defaultIndicator() {
    return defaultIndicator;
  }

  /**
   * Nullable fields print as "null" through string concatenation, so toString never throws on an
   * optional field that is unset.
   */
  @Override
  public String toString() {
    return "EventTypeCategoryRequest{"
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "category=" + category + ", "
        + "subCategory=" + subCategory + ", "
        + "summaryTemplate=" + summaryTemplate + ", "
        + "indicatorTemplate=" + indicatorTemplate + ", "
        + "defaultIndicator=" + defaultIndicator
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The check is against the parent type and reads the other side through its accessors, so any
    // EventTypeCategoryRequest with the same seven values counts as equal.
    if (o instanceof EventTypeCategoryRequest) {
      EventTypeCategoryRequest that = (EventTypeCategoryRequest) o;
      // title, category and subCategory are dereferenced directly because they cannot be null;
      // each optional field matches only when both sides are null or both are equal.
      return this.title.equals(that.title())
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && this.category.equals(that.category())
          && this.subCategory.equals(that.subCategory())
          && (this.summaryTemplate == null ? that.summaryTemplate() == null : this.summaryTemplate.equals(that.summaryTemplate()))
          && (this.indicatorTemplate == null ? that.indicatorTemplate() == null : this.indicatorTemplate.equals(that.indicatorTemplate()))
          && (this.defaultIndicator == null ? that.defaultIndicator() == null : this.defaultIndicator.equals(that.defaultIndicator()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash is built field by field in declaration order. It starts at 1, multiplies by 1000003
    // and XORs in the next field's hash, with a null field counting as 0. After the title step,
    // for example, h$ equals 1000003 ^ title.hashCode(). int overflow wraps silently, and the
    // result matches equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : this.description.hashCode();
    h$ *= 1000003;
    h$ ^= this.category.hashCode();
    h$ *= 1000003;
    h$ ^= this.subCategory.hashCode();
    h$ *= 1000003;
    h$ ^= (summaryTemplate == null) ? 0 : this.summaryTemplate.hashCode();
    h$ *= 1000003;
    h$ ^= (indicatorTemplate == null) ? 0 : this.indicatorTemplate.hashCode();
    h$ *= 1000003;
    h$ ^= (defaultIndicator == null) ? 0 : this.defaultIndicator.hashCode();
    return h$;
  }

  /**
   * A mutable builder that starts with every field null; it is not meant to be shared across
   * threads.
   */
  static final class Builder extends EventTypeCategoryRequest.Builder {
    private String title;
    private String description;
    private String category;
    private String subCategory;
    private String summaryTemplate;
    private String indicatorTemplate;
    private String defaultIndicator;
    Builder() {
    }
    @Override
    public EventTypeCategoryRequest.Builder title(String title) {
      // A null required value fails here at once, so build() only has to catch fields that were
      // never set.
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    /**
     * Optional setters accept null, so passing null clears a value set earlier.
     */
    @Override
    public EventTypeCategoryRequest.Builder description(String description) {
      this.description = description;
      return this;
    }
    @Override
    public EventTypeCategoryRequest.Builder category(String category) {
      if (category == null) {
        throw new NullPointerException("Null category");
      }
      this.category = category;
      return this;
    }
    @Override
    public EventTypeCategoryRequest.Builder subCategory(String subCategory) {
      if (subCategory == null) {
        throw new NullPointerException("Null subCategory");
      }
      this.subCategory = subCategory;
      return this;
    }
    @Override
    public EventTypeCategoryRequest.Builder summaryTemplate(String summaryTemplate) {
      this.summaryTemplate = summaryTemplate;
      return this;
    }
    @Override
    public EventTypeCategoryRequest.Builder indicatorTemplate(String indicatorTemplate) {
      this.indicatorTemplate = indicatorTemplate;
      return this;
    }
    @Override
    public EventTypeCategoryRequest.Builder defaultIndicator(String defaultIndicator) {
      this.defaultIndicator = defaultIndicator;
      return this;
    }
    @Override
    public EventTypeCategoryRequest build() {
      // The names of unset required fields are collected into one string, so a single exception
      // reports all of them. If only title was set, missing becomes " category subCategory" and
      // the message reads "Missing required properties: category subCategory".
      String missing = "";
      if (this.title == null) {
        missing += " title";
      }
      if (this.category == null) {
        missing += " category";
      }
      if (this.subCategory == null) {
        missing += " subCategory";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder's current values are passed straight through, and the builder can still be
      // changed and built again afterwards.
      return new AutoValue_EventTypeCategoryRequest(
          this.title,
          this.description,
          this.category,
          this.subCategory,
          this.summaryTemplate,
          this.indicatorTemplate,
          this.defaultIndicator);
    }
  }

}

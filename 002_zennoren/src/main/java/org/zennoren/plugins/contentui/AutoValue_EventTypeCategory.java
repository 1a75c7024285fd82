/*
 * Immutable value implementation of EventTypeCategory, with a nested builder. Instances are made
 * only through Builder.build, which checks that title, category and subCategory are set. toBuilder
 * copies every field back into a fresh Builder so that a changed copy can be built. The accessors
 * carry the same JSON property names as the abstract type, so the object serializes under those
 * names. equals and hashCode compare all eight fields and treat two nulls as equal.
 */
package org.zennoren.plugins.contentui;

import com.fasterxml.jackson.annotation.JsonProperty;
import javax.annotation.Nullable;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_EventTypeCategory extends EventTypeCategory {

  /**
   * May be null because the builder lets id stay unset, so equals and hashCode check it for null
   * before use.
   */
  private final String id;

  private final String title;

  private final String description;

  private final String category;

  private final String subCategory;

  private final String summaryTemplate;

  private final String indicatorTemplate;

  private final String defaultIndicator;

  /**
   * Private, so only Builder.build reaches it, and only after the required fields have been
   * checked for null.
   */
  private AutoValue_EventTypeCategory(
      @Nullable String id,
      String title,
      @Nullable String description,
      String category,
      String subCategory,
      @Nullable String summaryTemplate,
      @Nullable String indicatorTemplate,
      @Nullable String defaultIndicator) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.category = category;
    this.subCategory = subCategory;
    this.summaryTemplate = summaryTemplate;
    this.indicatorTemplate = indicatorTemplate;
    this.defaultIndicator = defaultIndicator;
  }

  @Id
  @ObjectId
  @JsonProperty(EventTypeCategory.FLD_ID)
  @Nullable
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(EventTypeCategory.FLD_TITLE)
  @Override
  public String title() {
    return title;
  }

  @JsonProperty(EventTypeCategory.FLD_DESCRIPTION)
  @Nullable
  @Override
  public String description() {
    return description;
  }

  @JsonProperty(EventTypeCategory.FLD_CATEGORY)
  @Override
  public String category() {
    return category;
  }

  @JsonProperty(EventTypeCategory.FLD_SUB_CATEGORY)
  @Override
  public String subCategory() {
    return subCategory;
  }

  @JsonProperty(EventTypeCategory.FLD_SUMMARY_TEMPLATE)
  @Nullable
  @Override
  public String summaryTemplate() {
    return summaryTemplate;
  }

  @JsonProperty(EventTypeCategory.FLD_INDICATOR_TEMPLATE)
  @Nullable
  @Override
  public String indicatorTemplate() {
    return indicatorTemplate;
  }

  @JsonProperty(EventTypeCategory.FLD_DEFAULT_INDICATOR)
  @Nullable
  @Override
  public String defaultIndicator() {
    return defaultIndicator;
  }

  /**
   * Prints the fields in declaration order, and a null field appears as the text null.
   */
  @Override
  public String toString() {
    return "EventTypeCategory{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "category=" + category + ", "
        + "subCategory=" + subCategory + ", "
        + "summaryTemplate=" + summaryTemplate + ", "
        + "indicatorTemplate=" + indicatorTemplate + ", "
        + "defaultIndicator=" + defaultIndicator
        + "}";
  }

  /**
   * Accepts any EventTypeCategory, not only this class, and reads the other side through its
   * accessors. Required fields are compared with equals directly because build keeps them
   * non-null. Nullable fields match when both sides are null.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof EventTypeCategory) {
      EventTypeCategory that = (EventTypeCategory) o;
      return ((this.id == null) ? (that.id() == null) : this.id.equals(that.id()))
          && this.title.equals(that.title())
          && ((this.description == null) ? (that.description() == null) : this.description.equals(that.description()))
          && this.category.equals(that.category())
          && this.subCategory.equals(that.subCategory())
          && ((this.summaryTemplate == null) ? (that.summaryTemplate() == null) : this.summaryTemplate.equals(that.summaryTemplate()))
          && ((this.indicatorTemplate == null) ? (that.indicatorTemplate() == null) : this.indicatorTemplate.equals(that.indicatorTemplate()))
          && ((this.defaultIndicator == null) ? (that.defaultIndicator() == null) : this.defaultIndicator.equals(that.defaultIndicator()));
    }
    return false;
  }

  /**
   * Starts at 1, then for each field in order multiplies by 1000003 and XORs in the field's hash,
   * using 0 for a null field. For example, a null id first gives 1 * 1000003 ^ 0 = 1000003. It
   * uses the same eight fields as equals, so equal objects get equal hashes.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : this.id.hashCode();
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
   * Returns a builder preloaded with this object's values, so changing one setter and calling
   * build yields a modified copy while this instance stays unchanged.
   */
  @Override
  public EventTypeCategory.Builder toBuilder() {
    return new AutoValue_EventTypeCategory.Builder(this);
  }

  /**
   * Mutable staging area in which every field starts null. Required fields are checked twice: the
   * setters reject null at once, and build reports any that were never set.
   */
  static final class Builder extends EventTypeCategory.Builder {
    private String id;
    private String title;
    private String description;
    private String category;
    private String subCategory;
    private String summaryTemplate;
    private String indicatorTemplate;
    private String defaultIndicator;
    Builder() {
    }
    /**
     * Copies the source's values through its accessors, and toBuilder uses it for that.
     */
    Builder(EventTypeCategory source) {
      this.id = source.id();
      this.title = source.title();
      this.description = source.description();
      this.category = source.category();
      this.subCategory = source.subCategory();
      this.summaryTemplate = source.summaryTemplate();
      this.indicatorTemplate = source.indicatorTemplate();
      this.defaultIndicator = source.defaultIndicator();
    }
    @Override
    public EventTypeCategory.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public EventTypeCategory.Builder title(String title) {
      // Fails at the call that passes null rather than later in build; the optional setters such
      // as description have no such check.
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public EventTypeCategory.Builder description(String description) {
      this.description = description;
      return this;
    }
    @Override
    public EventTypeCategory.Builder category(String category) {
      if (category == null) {
        throw new NullPointerException("Null category");
      }
      this.category = category;
      return this;
    }
    @Override
    public EventTypeCategory.Builder subCategory(String subCategory) {
      if (subCategory == null) {
        throw new NullPointerException("Null subCategory");
      }
      this.subCategory = subCategory;
      return this;
    }
    @Override
    public EventTypeCategory.Builder summaryTemplate(String summaryTemplate) {
      this.summaryTemplate = summaryTemplate;
      return this;
    }
    @Override
    public EventTypeCategory.Builder indicatorTemplate(String indicatorTemplate) {
      this.indicatorTemplate = indicatorTemplate;
      return this;
    }
    @Override
    public EventTypeCategory.Builder defaultIndicator(String defaultIndicator) {
      this.defaultIndicator = defaultIndicator;
      return this;
    }
    /**
     * Collects every unset required field before failing, so one exception names all of them. With
     * title and subCategory unset, the message is "Missing required properties: title
     * subCategory".
     */
    @Override
    public EventTypeCategory build() {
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
      return new AutoValue_EventTypeCategory(
          this.id,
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

/*
 * An immutable implementation of IndicatorTemplate whose values are set once through the private
 * constructor, which only the nested Builder's build() calls after checking that type, title and
 * indicator are present. The accessors carry the Jackson and MongoJack annotations, so reading and
 * writing a template uses the shared field-name constants and maps id to the database's ObjectId
 * key. equals and hashCode cover every stored property, and toBuilder copies an instance back into
 * a mutable Builder so callers can derive a changed copy.
 */
package org.zennoren.plugins.contentui;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Each instance comes from Builder.build(), so type, title and indicator are never null here,
 * while every other property may be null.
 */
final class AutoValue_IndicatorTemplate extends IndicatorTemplate {

  /**
   * Null is allowed; equals and hashCode treat two null ids as equal and a null id as contributing
   * 0 to the hash.
   */
  private final String id;

  private final String type;

  private final String title;

  private final String description;

  /**
   * The list fields keep the references passed in and are not copied, so changing a list after
   * building also changes what the accessors, equals and hashCode see.
   */
  private final List<String> info;

  private final List<String> primary;

  private final List<String> success;

  private final List<String> warning;

  private final List<String> danger;

  private final List<String> defaultColor;

  private final List<String> gray;

  private final String indicator;

  private final String defaultIndicator;

  /**
   * No null checks happen here; the required-property checks live in Builder.build(), the only
   * caller.
   */
  private AutoValue_IndicatorTemplate(
      @Nullable String id,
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
    this.id = id;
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

  @Id
  @ObjectId
  @JsonProperty(IndicatorTemplate.FLD_ID)
  @Nullable
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(IndicatorTemplate.FLD_TYPE)
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(IndicatorTemplate.FLD_TITLE)
  @Override
  public String title() {
    return title;
  }

  @JsonProperty(IndicatorTemplate.FLD_DESCRIPTION)
  @Nullable
  @Override
  public String description() {
    return description;
  }

  @JsonProperty(IndicatorTemplate.FLD_INFO)
  @Nullable
  @Override
  public List<String> info() {
    return info;
  }

  @JsonProperty(IndicatorTemplate.FLD_PRIMARY)
  @Nullable
  @Override
  public List<String> primary() {
    return primary;
  }

  @JsonProperty(IndicatorTemplate.FLD_SUCCESS)
  @Nullable
  @Override
  public List<String> success() {
    return success;
  }

  @JsonProperty(IndicatorTemplate.FLD_WARNING)
  @Nullable
  @Override
  public List<String> warning() {
    return warning;
  }

  @JsonProperty(IndicatorTemplate.FLD_DANGER)
  @Nullable
  @Override
  public List<String> danger() {
    return danger;
  }

  @JsonProperty(IndicatorTemplate.FLD_DEFAULT_COLOR)
  @Nullable
  @Override
  public List<String> defaultColor() {
    return defaultColor;
  }

  @JsonProperty(IndicatorTemplate.FLD_GRAY)
  @Nullable
  @Override
  public List<String> gray() {
    return gray;
  }

  @JsonProperty(IndicatorTemplate.FLD_INDICATOR)
  @Override
  public String indicator() {
    return indicator;
  }

  @Nullable
  @JsonProperty(IndicatorTemplate.FLD_DEFAULT_INDICATOR)
  @Override
  public String defaultIndicator() {
    return defaultIndicator;
  }

  @Override
  public String toString() {
    // Every property is printed, with lists shown by their own toString and null values printed as
    // "null".
    return "IndicatorTemplate{"
        + "id=" + id + ", "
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

  @Override
  public boolean equals(Object o) {
    // Identity shortcut that skips the field-by-field comparison.
    if (o == this) {
      return true;
    }
    // Any IndicatorTemplate is accepted and compared through its accessors, not only this class.
    if (o instanceof IndicatorTemplate) {
      IndicatorTemplate that = (IndicatorTemplate) o;
      // type, title and indicator are compared without null checks because build() guarantees
      // them; the optional properties use the null-safe ternary so two nulls match and a null
      // never equals a non-null.
      return ((this.id == null) ? (that.id() == null) : this.id.equals(that.id()))
           && this.type.equals(that.type())
           && this.title.equals(that.title())
           && ((this.description == null) ? (that.description() == null) : this.description.equals(that.description()))
           && ((this.info == null) ? (that.info() == null) : this.info.equals(that.info()))
           && ((this.primary == null) ? (that.primary() == null) : this.primary.equals(that.primary()))
           && ((this.success == null) ? (that.success() == null) : this.success.equals(that.success()))
           && ((this.warning == null) ? (that.warning() == null) : this.warning.equals(that.warning()))
           && ((this.danger == null) ? (that.danger() == null) : this.danger.equals(that.danger()))
           && ((this.defaultColor == null) ? (that.defaultColor() == null) : this.defaultColor.equals(that.defaultColor()))
           && ((this.gray == null) ? (that.gray() == null) : this.gray.equals(that.gray()))
           && this.indicator.equals(that.indicator())
           && ((this.defaultIndicator == null) ? (that.defaultIndicator() == null) : this.defaultIndicator.equals(that.defaultIndicator()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each property in the same order as equals, multiplies by 1000003 and
    // XORs in that property's hash, with null counting as 0; for a null id the value after the
    // first property is 1 × 1000003 = 1000003. Later multiplications overflow and wrap around
    // under Java int arithmetic, which a hash tolerates; equal objects still hash alike because
    // both use the same properties.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : this.id.hashCode();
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
    h$ ^= (gray == null) ? 0 : this.gray.hashCode();
    h$ *= 1000003;
    h$ ^= this.indicator.hashCode();
    h$ *= 1000003;
    h$ ^= (defaultIndicator == null) ? 0 : this.defaultIndicator.hashCode();
    return h$;
  }

  @Override
  public IndicatorTemplate.Builder toBuilder() {
    // Returns a builder preloaded with this instance's values; the lists are shared with the new
    // builder, not copied.
    return new AutoValue_IndicatorTemplate.Builder(this);
  }

  /**
   * Mutable staging area: each setter returns this for chaining and all values start as null.
   */
  static final class Builder extends IndicatorTemplate.Builder {
    private String id;
    private String type;
    private String title;
    private String description;
    private List<String> info;
    private List<String> primary;
    private List<String> success;
    private List<String> warning;
    private List<String> danger;
    private List<String> defaultColor;
    private List<String> gray;
    private String indicator;
    private String defaultIndicator;
    /**
     * An empty builder cannot build until type, title and indicator have all been set.
     */
    Builder() {
    }
    /**
     * Copies each property from any IndicatorTemplate; since the source's required values are
     * non-null, build() succeeds without further setters.
     */
    Builder(IndicatorTemplate source) {
      this.id = source.id();
      this.type = source.type();
      this.title = source.title();
      this.description = source.description();
      this.info = source.info();
      this.primary = source.primary();
      this.success = source.success();
      this.warning = source.warning();
      this.danger = source.danger();
      this.defaultColor = source.defaultColor();
      this.gray = source.gray();
      this.indicator = source.indicator();
      this.defaultIndicator = source.defaultIndicator();
    }
    @Override
    public IndicatorTemplate.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public IndicatorTemplate.Builder type(String type) {
      // Required setters reject null at once with NullPointerException instead of waiting for
      // build(); the optional setters accept null to clear a value.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public IndicatorTemplate.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public IndicatorTemplate.Builder description(String description) {
      this.description = description;
      return this;
    }
    @Override
    public IndicatorTemplate.Builder info(List<String> info) {
      this.info = info;
      return this;
    }
    @Override
    public IndicatorTemplate.Builder primary(List<String> primary) {
      this.primary = primary;
      return this;
    }
    @Override
    public IndicatorTemplate.Builder success(List<String> success) {
      this.success = success;
      return this;
    }
    @Override
    public IndicatorTemplate.Builder warning(List<String> warning) {
      this.warning = warning;
      return this;
    }
    @Override
    public IndicatorTemplate.Builder danger(List<String> danger) {
      this.danger = danger;
      return this;
    }
    @Override
    public IndicatorTemplate.Builder defaultColor(List<String> defaultColor) {
      this.defaultColor = defaultColor;
      return this;
    }
    @Override
    public IndicatorTemplate.Builder gray(List<String> gray) {
      this.gray = gray;
      return this;
    }
    @Override
    public IndicatorTemplate.Builder indicator(String indicator) {
      if (indicator == null) {
        throw new NullPointerException("Null indicator");
      }
      this.indicator = indicator;
      return this;
    }
    @Override
    public IndicatorTemplate.Builder defaultIndicator(String defaultIndicator) {
      this.defaultIndicator = defaultIndicator;
      return this;
    }
    @Override
    public IndicatorTemplate build() {
      // All missing required names are gathered first so one exception reports each of them; for
      // example, with only title set the message is "Missing required properties: type indicator".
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
      // The builder keeps its state after building, so it can be changed and built again without
      // affecting the returned instance.
      return new AutoValue_IndicatorTemplate(
          this.id,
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

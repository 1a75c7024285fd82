/*
 * Immutable value implementation of SigmaCorrelationRule. It holds a correlation rule's type,
 * title and Correlation, which are required, and eleven optional descriptive properties. Values
 * enter through the nested Builder, either empty or pre-filled by toBuilder(). Setters for the
 * three required properties throw NullPointerException on null, and build() throws
 * IllegalStateException naming each one still unset. equals, hashCode and toString cover all
 * fourteen properties, and lists and dates are kept as the references passed in.
 */
package org.zennoren.plugins.securityapp.sigma.rules.correlation;

import java.util.List;
import javax.annotation.Nullable;
import org.joda.time.DateTime;
import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.Status;

final class AutoValue_SigmaCorrelationRule extends SigmaCorrelationRule {

  /**
   * A plain String here, unlike Correlation's CorrelationType; nothing in this class checks its
   * content.
   */
  private final String type;

  private final String title;

  private final @Nullable String id;

  private final @Nullable String name;

  private final @Nullable Status status;

  private final @Nullable String description;

  private final @Nullable String author;

  /**
   * Lists are stored by reference, not copied, both here and when toBuilder() moves them into a
   * builder, so changes to a caller's list show through in this value and its hash.
   */
  private final @Nullable List<String> references;

  /**
   * A Joda DateTime, whose equals compares chronology and zone as well as the instant. Two rules
   * whose dates mark the same millisecond in different zones are therefore unequal.
   */
  private final @Nullable DateTime date;

  private final @Nullable DateTime modified;

  private final @Nullable List<String> falsePositives;

  private final @Nullable Level level;

  private final @Nullable List<String> tags;

  /**
   * Required and never null once built; equals and hashCode delegate to it.
   */
  private final Correlation correlation;

  /**
   * Only build() calls this, after its required-property check, so type, title and correlation are
   * non-null here and equals and hashCode can dereference them without null tests.
   */
  private AutoValue_SigmaCorrelationRule(
      String type,
      String title,
      @Nullable String id,
      @Nullable String name,
      @Nullable Status status,
      @Nullable String description,
      @Nullable String author,
      @Nullable List<String> references,
      @Nullable DateTime date,
      @Nullable DateTime modified,
      @Nullable List<String> falsePositives,
      @Nullable Level level,
      @Nullable List<String> tags,
      Correlation correlation) {
    this.type = type;
    this.title = title;
    this.id = id;
    this.name = name;
    this.status = status;
    this.description = description;
    this.author = author;
    this.references = references;
    this.date = date;
    this.modified = modified;
    this.falsePositives = falsePositives;
    this.level = level;
    this.tags = tags;
    this.correlation = correlation;
  }

  @Override
  public String type() {
    return type;
  }

  @Override
  public String title() {
    return title;
  }

  @Override
  public @Nullable String id() {
    return id;
  }

  @Override
  public @Nullable String name() {
    return name;
  }

  @Override
  public @Nullable Status status() {
    return status;
  }

  @Override
  public @Nullable String description() {
    return description;
  }

  @Override
  public @Nullable String author() {
    return author;
  }

  @Override
  public @Nullable List<String> references() {
    return references;
  }

  @Override
  public @Nullable DateTime date() {
    return date;
  }

  @Override
  public @Nullable DateTime modified() {
    return modified;
  }

  @Override
  public @Nullable List<String> falsePositives() {
    return falsePositives;
  }

  @Override
  public @Nullable Level level() {
    return level;
  }

  @Override
  public @Nullable List<String> tags() {
    return tags;
  }

  @Override
  public Correlation correlation() {
    return correlation;
  }

  /**
   * Prints every property in declaration order, nulls as "null", with the nested Correlation
   * rendered through its own toString.
   */
  @Override
  public String toString() {
    return "SigmaCorrelationRule{"
        + "type=" + type + ", "
        + "title=" + title + ", "
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "status=" + status + ", "
        + "description=" + description + ", "
        + "author=" + author + ", "
        + "references=" + references + ", "
        + "date=" + date + ", "
        + "modified=" + modified + ", "
        + "falsePositives=" + falsePositives + ", "
        + "level=" + level + ", "
        + "tags=" + tags + ", "
        + "correlation=" + correlation
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SigmaCorrelationRule and reads the other side through its accessors, so equality
    // does not depend on the implementing class.
    if (o instanceof SigmaCorrelationRule) {
      SigmaCorrelationRule that = (SigmaCorrelationRule) o;
      // Correlation equality is delegated, so two rules are equal only if their Correlation values
      // also compare equal. Lists compare element by element in order.
      return this.type.equals(that.type())
          && this.title.equals(that.title())
          && (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && (this.name == null ? that.name() == null : this.name.equals(that.name()))
          && (this.status == null ? that.status() == null : this.status.equals(that.status()))
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && (this.author == null ? that.author() == null : this.author.equals(that.author()))
          && (this.references == null ? that.references() == null : this.references.equals(that.references()))
          && (this.date == null ? that.date() == null : this.date.equals(that.date()))
          && (this.modified == null ? that.modified() == null : this.modified.equals(that.modified()))
          && (this.falsePositives == null ? that.falsePositives() == null : this.falsePositives.equals(that.falsePositives()))
          && (this.level == null ? that.level() == null : this.level.equals(that.level()))
          && (this.tags == null ? that.tags() == null : this.tags.equals(that.tags()))
          && this.correlation.equals(that.correlation());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // h starts at 1, and for each property in declaration order is multiplied by 1000003 (int
    // overflow wraps) and then xored with the property's hash, using 0 for null. For example,
    // after the first property h is 1000003 ^ type.hashCode().
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= (name == null) ? 0 : name.hashCode();
    h$ *= 1000003;
    h$ ^= (status == null) ? 0 : status.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : description.hashCode();
    h$ *= 1000003;
    h$ ^= (author == null) ? 0 : author.hashCode();
    h$ *= 1000003;
    h$ ^= (references == null) ? 0 : references.hashCode();
    h$ *= 1000003;
    h$ ^= (date == null) ? 0 : date.hashCode();
    h$ *= 1000003;
    h$ ^= (modified == null) ? 0 : modified.hashCode();
    h$ *= 1000003;
    h$ ^= (falsePositives == null) ? 0 : falsePositives.hashCode();
    h$ *= 1000003;
    h$ ^= (level == null) ? 0 : level.hashCode();
    h$ *= 1000003;
    h$ ^= (tags == null) ? 0 : tags.hashCode();
    h$ *= 1000003;
    h$ ^= correlation.hashCode();
    return h$;
  }

  /**
   * Copies the current values into a new builder so a caller can change some properties and build
   * a new rule; this rule is not altered.
   */
  @Override
  public SigmaCorrelationRule.Builder toBuilder() {
    return new AutoValue_SigmaCorrelationRule.Builder(this);
  }

  static final class Builder extends SigmaCorrelationRule.Builder {
    /**
     * Builder fields start null. For type, title and correlation, null means unset, which build()
     * checks.
     */
    private String type;
    private String title;
    private String id;
    private String name;
    private Status status;
    private String description;
    private String author;
    private List<String> references;
    private DateTime date;
    private DateTime modified;
    private List<String> falsePositives;
    private Level level;
    private List<String> tags;
    private Correlation correlation;
    Builder() {
    }
    /**
     * No null checks are needed: a built source already holds its three required properties, and
     * their setters refuse null. A builder from toBuilder() therefore always passes build()'s
     * check.
     */
    private Builder(SigmaCorrelationRule source) {
      this.type = source.type();
      this.title = source.title();
      this.id = source.id();
      this.name = source.name();
      this.status = source.status();
      this.description = source.description();
      this.author = source.author();
      this.references = source.references();
      this.date = source.date();
      this.modified = source.modified();
      this.falsePositives = source.falsePositives();
      this.level = source.level();
      this.tags = source.tags();
      this.correlation = source.correlation();
    }
    @Override
    public SigmaCorrelationRule.Builder type(String type) {
      // Rejects null at the call, so a required property can never be cleared once set.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public SigmaCorrelationRule.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    /**
     * Optional properties accept null, which also clears a value copied in by toBuilder().
     */
    @Override
    public SigmaCorrelationRule.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public SigmaCorrelationRule.Builder name(@Nullable String name) {
      this.name = name;
      return this;
    }
    @Override
    public SigmaCorrelationRule.Builder status(@Nullable Status status) {
      this.status = status;
      return this;
    }
    @Override
    public SigmaCorrelationRule.Builder description(@Nullable String description) {
      this.description = description;
      return this;
    }
    @Override
    public SigmaCorrelationRule.Builder author(@Nullable String author) {
      this.author = author;
      return this;
    }
    @Override
    public SigmaCorrelationRule.Builder references(@Nullable List<String> references) {
      this.references = references;
      return this;
    }
    @Override
    public SigmaCorrelationRule.Builder date(@Nullable DateTime date) {
      this.date = date;
      return this;
    }
    @Override
    public SigmaCorrelationRule.Builder modified(@Nullable DateTime modified) {
      this.modified = modified;
      return this;
    }
    @Override
    public SigmaCorrelationRule.Builder falsePositives(@Nullable List<String> falsePositives) {
      this.falsePositives = falsePositives;
      return this;
    }
    @Override
    public SigmaCorrelationRule.Builder level(@Nullable Level level) {
      this.level = level;
      return this;
    }
    @Override
    public SigmaCorrelationRule.Builder tags(@Nullable List<String> tags) {
      this.tags = tags;
      return this;
    }
    @Override
    public SigmaCorrelationRule.Builder correlation(Correlation correlation) {
      // The Correlation is taken as given; its own builder has already checked type, rules and
      // timespan.
      if (correlation == null) {
        throw new NullPointerException("Null correlation");
      }
      this.correlation = correlation;
      return this;
    }
    @Override
    public SigmaCorrelationRule build() {
      // Collects every missing name before throwing. For example, a builder that received only
      // title fails with "Missing required properties: type correlation".
      String missing = "";
      if (this.type == null) {
        missing += " type";
      }
      if (this.title == null) {
        missing += " title";
      }
      if (this.correlation == null) {
        missing += " correlation";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments must stay in the constructor's parameter order, since several neighbouring
      // properties share a type and a swap would still compile.
      return new AutoValue_SigmaCorrelationRule(
          this.type,
          this.title,
          this.id,
          this.name,
          this.status,
          this.description,
          this.author,
          this.references,
          this.date,
          this.modified,
          this.falsePositives,
          this.level,
          this.tags,
          this.correlation);
    }
  }
}

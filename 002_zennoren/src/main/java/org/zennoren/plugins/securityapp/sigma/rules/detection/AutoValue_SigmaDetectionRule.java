/*
 * Holds one Sigma detection rule as an immutable value with seventeen properties. Four of them are
 * required (type, title, logSource, detection), and the rest may be null. The nested Builder
 * collects values through chained setters and rejects null for the four required ones. Its build()
 * checks that all four are present before calling the private constructor, the only place an
 * instance is made. toBuilder() works the other way, seeding a Builder from an existing rule so a
 * changed copy can be built. equals and hashCode cover every property, treating two nulls as
 * equal.
 */
package org.zennoren.plugins.securityapp.sigma.rules.detection;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.Status;
import org.joda.time.DateTime;

/**
 * Concrete class behind SigmaDetectionRule, made only through Builder.build(). Accessors for type,
 * title, id and the other shared metadata override declarations inherited through SigmaRule.
 * logSource, detection, relatedRules and fields override those declared in SigmaDetectionRule
 * itself.
 */
final class AutoValue_SigmaDetectionRule extends SigmaDetectionRule {

  /**
   * Required: build() refuses a null type, so a built instance always has one.
   */
  private final String type;

  private final String title;

  @Nullable
  private final String id;

  @Nullable
  private final String name;

  @Nullable
  private final Status status;

  @Nullable
  private final String description;

  @Nullable
  private final String author;

  @Nullable
  private final List<String> references;

  @Nullable
  private final DateTime date;

  @Nullable
  private final DateTime modified;

  @Nullable
  private final List<String> falsePositives;

  @Nullable
  private final Level level;

  @Nullable
  private final List<String> tags;

  /**
   * Required like detection below. equals and hashCode call methods on it with no null check,
   * relying on build() having refused null.
   */
  private final LogSource logSource;

  private final Detection detection;

  @Nullable
  private final List<RelatedRule> relatedRules;

  @Nullable
  private final List<String> fields;

  /**
   * Stores each argument as given, with no null checks and no copying of the lists. The
   * required-property checks live in Builder.build(), its only caller.
   */
  private AutoValue_SigmaDetectionRule(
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
      LogSource logSource,
      Detection detection,
      @Nullable List<RelatedRule> relatedRules,
      @Nullable List<String> fields) {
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
    this.logSource = logSource;
    this.detection = detection;
    this.relatedRules = relatedRules;
    this.fields = fields;
  }

  /**
   * Accessors return the stored fields directly, so a returned list is the same object this rule
   * holds.
   */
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

  @JsonProperty(value = "id")
  @Nullable
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(value = "name")
  @Nullable
  @Override
  public String name() {
    return name;
  }

  @JsonProperty(value = "status")
  @Nullable
  @Override
  public Status status() {
    return status;
  }

  @JsonProperty(value = "description")
  @Nullable
  @Override
  public String description() {
    return description;
  }

  @JsonProperty(value = "author")
  @Nullable
  @Override
  public String author() {
    return author;
  }

  @JsonProperty(value = "references")
  @Nullable
  @Override
  public List<String> references() {
    return references;
  }

  @JsonProperty(value = "date")
  @Nullable
  @Override
  public DateTime date() {
    return date;
  }

  @JsonProperty(value = "modified")
  @Nullable
  @Override
  public DateTime modified() {
    return modified;
  }

  /**
   * The JSON key is all lower case while the Java name is camelCase. The key must stay equal to
   * the one on the builder setter for written JSON to read back.
   */
  @JsonProperty(value = "falsepositives")
  @Nullable
  @Override
  public List<String> falsePositives() {
    return falsePositives;
  }

  @JsonProperty(value = "level")
  @Nullable
  @Override
  public Level level() {
    return level;
  }

  @JsonProperty(value = "tags")
  @Nullable
  @Override
  public List<String> tags() {
    return tags;
  }

  /**
   * Written under "logsource", matching the builder setter's key.
   */
  @JsonProperty(value = "logsource")
  @Override
  public LogSource logSource() {
    return logSource;
  }

  @JsonProperty(value = "detection")
  @Override
  public Detection detection() {
    return detection;
  }

  /**
   * Written under "related", not under the Java name.
   */
  @JsonProperty(value = "related")
  @Nullable
  @Override
  public List<RelatedRule> relatedRules() {
    return relatedRules;
  }

  @JsonProperty(value = "fields")
  @Nullable
  @Override
  public List<String> fields() {
    return fields;
  }

  /**
   * Prints every property in declaration order. Unset optional fields print as "null" through
   * string concatenation, and lists and nested objects use their own toString.
   */
  @Override
  public String toString() {
    return "SigmaDetectionRule{"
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
        + "logSource=" + logSource + ", "
        + "detection=" + detection + ", "
        + "relatedRules=" + relatedRules + ", "
        + "fields=" + fields
        + "}";
  }

  /**
   * Accepts any SigmaDetectionRule, not only this class, and reads the other side through its
   * accessors. Required fields are compared directly. An optional field matches when both sides
   * are null or equals holds, so a null list never equals an empty one.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SigmaDetectionRule) {
      SigmaDetectionRule that = (SigmaDetectionRule) o;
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
          && this.logSource.equals(that.logSource())
          && this.detection.equals(that.detection())
          && (this.relatedRules == null ? that.relatedRules() == null : this.relatedRules.equals(that.relatedRules()))
          && (this.fields == null ? that.fields() == null : this.fields.equals(that.fields()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the same seventeen properties that equals compares, in the same order: multiply by
    // 1000003, then XOR in the property's hash. For example, 1 times 1000003 gives 1000003 before
    // type's hash is XORed in. int overflow wraps silently.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    // A null optional field adds 0, consistent with equals treating two nulls as equal.
    h$ ^= (this.id == null) ? 0 : this.id.hashCode();
    h$ *= 1000003;
    h$ ^= (this.name == null) ? 0 : this.name.hashCode();
    h$ *= 1000003;
    h$ ^= (this.status == null) ? 0 : this.status.hashCode();
    h$ *= 1000003;
    h$ ^= (this.description == null) ? 0 : this.description.hashCode();
    h$ *= 1000003;
    h$ ^= (this.author == null) ? 0 : this.author.hashCode();
    h$ *= 1000003;
    h$ ^= (this.references == null) ? 0 : this.references.hashCode();
    h$ *= 1000003;
    h$ ^= (this.date == null) ? 0 : this.date.hashCode();
    h$ *= 1000003;
    h$ ^= (this.modified == null) ? 0 : this.modified.hashCode();
    h$ *= 1000003;
    h$ ^= (this.falsePositives == null) ? 0 : this.falsePositives.hashCode();
    h$ *= 1000003;
    h$ ^= (this.level == null) ? 0 : this.level.hashCode();
    h$ *= 1000003;
    h$ ^= (this.tags == null) ? 0 : this.tags.hashCode();
    h$ *= 1000003;
    h$ ^= this.logSource.hashCode();
    h$ *= 1000003;
    h$ ^= this.detection.hashCode();
    h$ *= 1000003;
    h$ ^= (this.relatedRules == null) ? 0 : this.relatedRules.hashCode();
    h$ *= 1000003;
    h$ ^= (this.fields == null) ? 0 : this.fields.hashCode();
    return h$;
  }

  /**
   * Returns a fresh Builder preloaded from this rule. Building it unchanged yields a rule equal to
   * this one, sharing the same list objects.
   */
  @Override
  public SigmaDetectionRule.Builder toBuilder() {
    return new AutoValue_SigmaDetectionRule.Builder(this);
  }

  /**
   * Mutable holder of values until build(). The required fields are marked nullable here because
   * they stay null until set, and build() turns that into an error. Setters return this for
   * chaining; calling one again replaces the earlier value.
   */
  static final class Builder extends SigmaDetectionRule.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable String title;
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
    private @org.jspecify.annotations.Nullable LogSource logSource;
    private @org.jspecify.annotations.Nullable Detection detection;
    private List<RelatedRule> relatedRules;
    private List<String> fields;
    /**
     * Leaves every field null. SigmaDetectionRule.Builder.create() calls this and then sets type,
     * so title, logSource and detection remain to be supplied.
     */
    Builder() {
    }
    /**
     * Reads each property through source's accessors, so any SigmaDetectionRule can seed it. A
     * null source throws NullPointerException on the first call.
     */
    Builder(SigmaDetectionRule source) {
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
      this.logSource = source.logSource();
      this.detection = source.detection();
      this.relatedRules = source.relatedRules();
      this.fields = source.fields();
    }
    @Override
    public SigmaDetectionRule.Builder type(String type) {
      // Fails at the call site rather than later in build(). Once set, type can be replaced
      // through this setter but not cleared.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public SigmaDetectionRule.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    /**
     * Optional setters accept null, which clears a value set earlier or copied in by toBuilder().
     */
    @Override
    public SigmaDetectionRule.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public SigmaDetectionRule.Builder name(String name) {
      this.name = name;
      return this;
    }
    @Override
    public SigmaDetectionRule.Builder status(Status status) {
      this.status = status;
      return this;
    }
    @Override
    public SigmaDetectionRule.Builder description(String description) {
      this.description = description;
      return this;
    }
    @Override
    public SigmaDetectionRule.Builder author(String author) {
      this.author = author;
      return this;
    }
    @Override
    public SigmaDetectionRule.Builder references(List<String> references) {
      this.references = references;
      return this;
    }
    @Override
    public SigmaDetectionRule.Builder date(DateTime date) {
      this.date = date;
      return this;
    }
    @Override
    public SigmaDetectionRule.Builder modified(DateTime modified) {
      this.modified = modified;
      return this;
    }
    @Override
    public SigmaDetectionRule.Builder falsePositives(List<String> falsePositives) {
      this.falsePositives = falsePositives;
      return this;
    }
    @Override
    public SigmaDetectionRule.Builder level(Level level) {
      this.level = level;
      return this;
    }
    @Override
    public SigmaDetectionRule.Builder tags(List<String> tags) {
      this.tags = tags;
      return this;
    }
    /**
     * Same eager null rejection as type and title.
     */
    @Override
    public SigmaDetectionRule.Builder logSource(LogSource logSource) {
      if (logSource == null) {
        throw new NullPointerException("Null logSource");
      }
      this.logSource = logSource;
      return this;
    }
    @Override
    public SigmaDetectionRule.Builder detection(Detection detection) {
      if (detection == null) {
        throw new NullPointerException("Null detection");
      }
      this.detection = detection;
      return this;
    }
    @Override
    public SigmaDetectionRule.Builder relatedRules(List<RelatedRule> relatedRules) {
      this.relatedRules = relatedRules;
      return this;
    }
    @Override
    public SigmaDetectionRule.Builder fields(List<String> fields) {
      this.fields = fields;
      return this;
    }
    @Override
    public SigmaDetectionRule build() {
      // Checks all four required fields together so one exception names every missing one. Each
      // name is appended with a leading space. For example, a fresh no-arg Builder with only title
      // set fails with "Missing required properties: type logSource detection".
      if (this.type == null
          || this.title == null
          || this.logSource == null
          || this.detection == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.logSource == null) {
          missing.append(" logSource");
        }
        if (this.detection == null) {
          missing.append(" detection");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // All required fields are non-null here; optional fields never set pass through as null.
      return new AutoValue_SigmaDetectionRule(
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
          this.logSource,
          this.detection,
          this.relatedRules,
          this.fields);
    }
  }

}

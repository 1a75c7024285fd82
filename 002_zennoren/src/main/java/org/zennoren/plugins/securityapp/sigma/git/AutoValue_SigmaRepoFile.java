/*
 * Immutable value implementation of SigmaRepoFile, the element type of a GitRepository's files
 * list, with id, name, title, type and path plus optional description, product and tags. The
 * Builder collects values and refuses null for the five required ones, and build() passes them to
 * the private constructor. There is no toBuilder, so a changed copy needs a fresh builder with
 * every value set again. equals and hashCode cover all eight properties and accept any
 * SigmaRepoFile implementation.
 */
package org.zennoren.plugins.securityapp.sigma.git;

import javax.annotation.Nullable;

final class AutoValue_SigmaRepoFile extends SigmaRepoFile {

  private final String id;

  private final String name;

  private final String title;

  private final String type;

  private final String path;

  private final @Nullable String ruleDescription;

  private final @Nullable String product;

  /**
   * Tags is held as one nullable String rather than a collection, so equality compares the whole
   * string.
   */
  private final @Nullable String tags;

  private AutoValue_SigmaRepoFile(
      String id,
      String name,
      String title,
      String type,
      String path,
      @Nullable String ruleDescription,
      @Nullable String product,
      @Nullable String tags) {
    this.id = id;
    this.name = name;
    this.title = title;
    this.type = type;
    this.path = path;
    this.ruleDescription = ruleDescription;
    this.product = product;
    this.tags = tags;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String title() {
    return title;
  }

  @Override
  public String type() {
    return type;
  }

  @Override
  public String path() {
    return path;
  }

  @Override
  public @Nullable String ruleDescription() {
    return ruleDescription;
  }

  @Override
  public @Nullable String product() {
    return product;
  }

  @Override
  public @Nullable String tags() {
    return tags;
  }

  @Override
  public String toString() {
    // All eight properties appear in declaration order; a null value prints as null.
    return "SigmaRepoFile{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "title=" + title + ", "
        + "type=" + type + ", "
        + "path=" + path + ", "
        + "ruleDescription=" + ruleDescription + ", "
        + "product=" + product + ", "
        + "tags=" + tags
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SigmaRepoFile implementation and compares it property by property.
    if (o instanceof SigmaRepoFile) {
      SigmaRepoFile that = (SigmaRepoFile) o;
      // The five required properties compare with equals directly, since build() never lets them
      // be null; the three nullable ones count two nulls as equal.
      return this.id.equals(that.id())
          && this.name.equals(that.name())
          && this.title.equals(that.title())
          && this.type.equals(that.type())
          && this.path.equals(that.path())
          && (this.ruleDescription == null ? that.ruleDescription() == null : this.ruleDescription.equals(that.ruleDescription()))
          && (this.product == null ? that.product() == null : this.product.equals(that.product()))
          && (this.tags == null ? that.tags() == null : this.tags.equals(that.tags()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field in declaration order multiplies by 1000003 and XORs in that
    // field's hash, with 0 for a null field; two files that differ only in tags therefore differ
    // only in the last XOR term.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= path.hashCode();
    h$ *= 1000003;
    h$ ^= (ruleDescription == null) ? 0 : ruleDescription.hashCode();
    h$ *= 1000003;
    h$ ^= (product == null) ? 0 : product.hashCode();
    h$ *= 1000003;
    h$ ^= (tags == null) ? 0 : tags.hashCode();
    return h$;
  }

  static final class Builder extends SigmaRepoFile.Builder {
    private String id;
    private String name;
    private String title;
    private String type;
    private String path;
    private String ruleDescription;
    private String product;
    private String tags;
    /**
     * Unlike GitRepository's builder, this one has no copying constructor, because this type
     * offers no toBuilder.
     */
    Builder() {
    }
    @Override
    public SigmaRepoFile.Builder id(String id) {
      // Null is refused as soon as it is set; a setter that is never called is caught later by
      // build().
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public SigmaRepoFile.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public SigmaRepoFile.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public SigmaRepoFile.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public SigmaRepoFile.Builder path(String path) {
      if (path == null) {
        throw new NullPointerException("Null path");
      }
      this.path = path;
      return this;
    }
    /**
     * The three nullable properties accept null and are never checked in build().
     */
    @Override
    public SigmaRepoFile.Builder ruleDescription(@Nullable String ruleDescription) {
      this.ruleDescription = ruleDescription;
      return this;
    }
    @Override
    public SigmaRepoFile.Builder product(@Nullable String product) {
      this.product = product;
      return this;
    }
    @Override
    public SigmaRepoFile.Builder tags(@Nullable String tags) {
      this.tags = tags;
      return this;
    }
    @Override
    public SigmaRepoFile build() {
      // Missing names accumulate in field order, so unset title and path give "Missing required
      // properties: title path".
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.name == null) {
        missing += " name";
      }
      if (this.title == null) {
        missing += " title";
      }
      if (this.type == null) {
        missing += " type";
      }
      if (this.path == null) {
        missing += " path";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SigmaRepoFile(
          this.id,
          this.name,
          this.title,
          this.type,
          this.path,
          this.ruleDescription,
          this.product,
          this.tags);
    }
  }
}

/*
 * Holds a bundle's id, version, title and description as an immutable value. Instances come only
 * from the nested Builder: its setters reject null as each value arrives, and build() checks that
 * all four were set before calling the private constructor. Equality, hashing and toString use the
 * four strings in the same order.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_BundleMetadata_Bundle extends BundleMetadata.Bundle {

  private final String id;

  private final String version;

  private final String title;

  private final String description;

  /**
   * Has no null checks itself; it depends on build() having confirmed that every argument is
   * non-null.
   */
  private AutoValue_BundleMetadata_Bundle(
      String id,
      String version,
      String title,
      String description) {
    this.id = id;
    this.version = version;
    this.title = title;
    this.description = description;
  }

  @JsonProperty("id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("version")
  @Override
  public String version() {
    return version;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("description")
  @Override
  public String description() {
    return description;
  }

  @Override
  public String toString() {
    return "Bundle{"
        + "id=" + id + ", "
        + "version=" + version + ", "
        + "title=" + title + ", "
        + "description=" + description
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any BundleMetadata.Bundle with the same four strings is equal, whichever class implements
    // it.
    if (o instanceof BundleMetadata.Bundle) {
      BundleMetadata.Bundle that = (BundleMetadata.Bundle) o;
      return this.id.equals(that.id())
          && this.version.equals(that.version())
          && this.title.equals(that.title())
          && this.description.equals(that.description());
    }
    return false;
  }

  /**
   * Each field's hash is xored in after multiplying by 1000003, so the result depends on field
   * order. Overflow wraps silently in int arithmetic.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.version.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.description.hashCode();
    return h$;
  }

  static final class Builder extends BundleMetadata.Bundle.Builder {
    /**
     * These stay null until their setters run, and that null is what build() uses to find missing
     * values.
     */
    private String id;
    private String version;
    private String title;
    private String description;
    Builder() {
    }
    @Override
    public BundleMetadata.Bundle.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public BundleMetadata.Bundle.Builder version(String version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }
    @Override
    public BundleMetadata.Bundle.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public BundleMetadata.Bundle.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    /**
     * Example: with only id set, the three checks after it add their names in order, and the
     * message reads "Missing required properties: version title description".
     */
    @Override
    public BundleMetadata.Bundle build() {
      // Starts empty, so a non-empty string afterwards means at least one value was missing.
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.version == null) {
        missing += " version";
      }
      if (this.title == null) {
        missing += " title";
      }
      if (this.description == null) {
        missing += " description";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BundleMetadata_Bundle(
          this.id,
          this.version,
          this.title,
          this.description);
    }
  }

}

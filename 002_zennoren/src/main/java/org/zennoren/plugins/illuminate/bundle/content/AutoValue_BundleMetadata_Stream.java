/*
 * Holds an immutable description of one stream in bundle metadata: id, title, description, index
 * set, and an optional list of categories. Jackson maps each accessor to a JSON key, with indexSet
 * mapped to index_set. The nested Builder requires the four strings and rejects null for them at
 * the setter, while categories may be left unset or given as null. build() names any missing
 * required string and otherwise calls the private constructor. Equality and hashing treat a null
 * categories list as different from an empty one.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_BundleMetadata_Stream extends BundleMetadata.Stream {

  private final String id;

  private final String title;

  private final String description;

  private final String indexSet;

  /**
   * The only optional value; null means no categories were supplied.
   */
  @Nullable
  private final List<String> categories;

  private AutoValue_BundleMetadata_Stream(
      String id,
      String title,
      String description,
      String indexSet,
      @Nullable List<String> categories) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.indexSet = indexSet;
    this.categories = categories;
  }

  @JsonProperty("id")
  @Override
  public String id() {
    return id;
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

  @JsonProperty("index_set")
  @Override
  public String indexSet() {
    return indexSet;
  }

  @JsonProperty("categories")
  @Nullable
  @Override
  public List<String> categories() {
    return categories;
  }

  @Override
  public String toString() {
    return "Stream{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "indexSet=" + indexSet + ", "
        + "categories=" + categories
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BundleMetadata.Stream) {
      BundleMetadata.Stream that = (BundleMetadata.Stream) o;
      // Categories compare equal when both are null or when both lists hold equal elements in the
      // same order. A null list and an empty list are not equal.
      return this.id.equals(that.id())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.indexSet.equals(that.indexSet())
          && (this.categories == null ? that.categories() == null : this.categories.equals(that.categories()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.description.hashCode();
    h$ *= 1000003;
    h$ ^= this.indexSet.hashCode();
    h$ *= 1000003;
    // An absent list contributes 0, while an empty list contributes its own hash of 1, which keeps
    // hashing consistent with equals.
    h$ ^= (this.categories == null) ? 0 : this.categories.hashCode();
    return h$;
  }

  static final class Builder extends BundleMetadata.Stream.Builder {
    private @org.jspecify.annotations.Nullable String id;
    private @org.jspecify.annotations.Nullable String title;
    private @org.jspecify.annotations.Nullable String description;
    private @org.jspecify.annotations.Nullable String indexSet;
    /**
     * Starts as null and stays null unless the setter is called, which build() accepts.
     */
    private List<String> categories;
    @Override
    public BundleMetadata.Stream.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public BundleMetadata.Stream.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public BundleMetadata.Stream.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    @Override
    public BundleMetadata.Stream.Builder indexSet(String indexSet) {
      if (indexSet == null) {
        throw new NullPointerException("Null indexSet");
      }
      this.indexSet = indexSet;
      return this;
    }
    /**
     * Has no null check, so passing null clears any earlier value and the built stream then has no
     * categories.
     */
    @Override
    public BundleMetadata.Stream.Builder categories(List<String> categories) {
      this.categories = categories;
      return this;
    }
    @Override
    public BundleMetadata.Stream build() {
      // Categories are left out of this check on purpose, since the stream is valid without them.
      // Only the four strings can make build() fail.
      if (this.id == null
          || this.title == null
          || this.description == null
          || this.indexSet == null) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.description == null) {
          missing.append(" description");
        }
        if (this.indexSet == null) {
          missing.append(" indexSet");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BundleMetadata_Stream(
          this.id,
          this.title,
          this.description,
          this.indexSet,
          this.categories);
    }
  }

}

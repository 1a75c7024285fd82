/*
 * Immutable category record with an optional id, mapped by MongoJack to an ObjectId key, and a
 * required category string, created through the nested Builder or copied via toBuilder. The
 * Builder rejects a null category in both its setter and build, while the private constructor
 * checks nothing.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

@SuppressWarnings("Nullness")
final class AutoValue_Category extends Category {

  @Nullable
  private final String id;

  private final String category;

  private AutoValue_Category(
      @Nullable String id, 
      String category) {
    this.id = id;
    this.category = category;
  }

  @JsonProperty(value = "id") @Id @ObjectId @Override public @Nullable String id() { return id; }

  @JsonProperty(value = "category") @Override public String category() { return category; }

  @Override
  public String toString() {
    return "Category{"
        + "id=" + id + ", "
        + "category=" + category
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Category) {
      Category that = (Category) o;
      // A null id on both sides counts as equal, so two unsaved categories with the same text are
      // equal.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
           && this.category.equals(that.category());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= category.hashCode();
    return h$;
  }

  @Override
  public Category.Builder toBuilder() {
    return new AutoValue_Category.Builder(this);
  }

  static final class Builder extends Category.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable String category;
    Builder() {
    }
    /**
     * A copy from an existing Category always passes build, because its category is never null.
     */
    Builder(Category source) {
      this.id = source.id();
      this.category = source.category();
    }
    @Override
    public Category.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public Category.Builder category(String category) {
      if (category == null) {
        throw new NullPointerException("Null category");
      }
      this.category = category;
      return this;
    }
    /**
     * Only category is required, so a builder left empty fails with "Missing required properties:
     * category", while a missing id is allowed.
     */
    @Override
    public Category build() {
      if (category == null) {
        String missing = " category";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Category(
          this.id,
          this.category);
    }
  }

}

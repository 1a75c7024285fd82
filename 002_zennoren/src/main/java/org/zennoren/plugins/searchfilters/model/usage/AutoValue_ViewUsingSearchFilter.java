/*
 * Holds one search-filter usage entry: the id, usage type and title of a view that uses a filter,
 * plus an optional owner and capability. The constructor rejects a null id, type or title and
 * accepts null for the other two. Getters carry Jackson property names, so the object serializes
 * under the field constants of ViewUsingSearchFilter. Equality and hashing cover all five values
 * and treat two nulls as equal.
 */
package org.zennoren.plugins.searchfilters.model.usage;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Immutable; the only constructor is package-private, so instances are made from within this
 * package.
 */
final class AutoValue_ViewUsingSearchFilter extends ViewUsingSearchFilter {
  private final String id;

  private final SearchFilterUsageType type;

  private final String title;

  @Nullable
  private final String owner;

  @Nullable
  private final String capability;

  /**
   * Required values are checked in declaration order, so with both id and type null the exception
   * names id only.
   */
  AutoValue_ViewUsingSearchFilter(
      String id,
      SearchFilterUsageType type,
      String title,
      @Nullable String owner,
      @Nullable String capability) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    // Owner and capability may stay null; equals and hashCode treat null as a value of its own.
    this.owner = owner;
    this.capability = capability;
  }

  @JsonProperty(ID_DOCUMENT_FIELD)
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(TYPE_FIELD)
  @Override
  public SearchFilterUsageType type() {
    return type;
  }

  @JsonProperty(TITLE_FIELD)
  @Override
  public String title() {
    return title;
  }

  @JsonProperty(OWNER_FIELD)
  @Nullable
  @Override
  public String owner() {
    return owner;
  }

  @JsonProperty(CAPABILITY_FIELD)
  @Nullable
  @Override
  public String capability() {
    return capability;
  }

  @Override
  public String toString() {
    // Nulls print as the word "null", e.g. "ViewUsingSearchFilter{id=a, type=..., title=t,
    // owner=null, capability=null}".
    return "ViewUsingSearchFilter{"
        + "id=" + id + ", "
        + "type=" + type + ", "
        + "title=" + title + ", "
        + "owner=" + owner + ", "
        + "capability=" + capability
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the abstract accessors, so any ViewUsingSearchFilter with the same five
    // values is equal, not only instances of this class.
    if (o instanceof ViewUsingSearchFilter) {
      ViewUsingSearchFilter that = (ViewUsingSearchFilter) o;
      return this.id.equals(that.id())
          && this.type.equals(that.type())
          && this.title.equals(that.title())
          && (this.owner == null ? that.owner() == null : this.owner.equals(that.owner()))
          && (this.capability == null ? that.capability() == null : this.capability.equals(that.capability()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each value in declaration order, multiplies by 1000003 and then XORs
    // the value's hash, with 0 for a null owner or capability. Int overflow just wraps, and
    // because the order is fixed, swapping two values changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= (owner == null) ? 0 : owner.hashCode();
    h$ *= 1000003;
    h$ ^= (capability == null) ? 0 : capability.hashCode();
    return h$;
  }
}

/*
 * A tag holding only an optional name, serialized under "name". The nested Builder accepts null or
 * no name at all, and equality and hashing treat a null name as a value of its own.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_Tag extends Tag {

  private final @Nullable String name;

  private AutoValue_Tag(
      @Nullable String name) {
    this.name = name;
  }

  @JsonProperty("name")
  @Override
  public @Nullable String name() {
    return name;
  }

  @Override
  public String toString() {
    return "Tag{"
         + "name=" + name
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Tag) {
      Tag that = (Tag) o;
      // Two tags with null names are equal, and a null name never equals a non-null one.
      return (this.name == null ? that.name() == null : this.name.equals(that.name()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null name contributes 0 after the single multiply step.
    h$ ^= (name == null) ? 0 : name.hashCode();
    return h$;
  }

  /**
   * Build never throws. With no name given, the tag's name is null.
   */
  static final class Builder extends Tag.Builder {
    private String name;
    @Override
    public Tag.Builder name(@Nullable String name) {
      this.name = name;
      return this;
    }
    @Override
    public Tag build() {
      return new AutoValue_Tag(
          this.name);
    }
  }

}

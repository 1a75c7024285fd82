/*
 * Holds an input profile as an immutable MongoJack-mapped record with id, title, description and
 * createdAt under snake_case JSON names. The nested Builder creates new profiles, and toBuilder()
 * copies an existing one so that selected fields can be replaced. Unlike ForwarderDto, description
 * is a plain String that is required: its setter rejects null and build() fails without it. That
 * leaves id as the only field that may stay null.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_ForwarderInputProfileDto extends ForwarderInputProfileDto {

  /**
   * id is the only nullable field, so it is the only one that equals and hashCode check for null.
   */
  @Nullable
  private final String id;

  private final String title;

  private final String description;

  private final DateTime createdAt;

  private AutoValue_ForwarderInputProfileDto(
      @Nullable String id,
      String title,
      String description,
      DateTime createdAt) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.createdAt = createdAt;
  }

  @JsonProperty("id")
  @Id
  @ObjectId
  @Override
  public @Nullable String id() {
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

  @JsonProperty("created_at")
  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @Override
  public String toString() {
    return "ForwarderInputProfileDto{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "createdAt=" + createdAt
        + "}";
  }

  /**
   * Any ForwarderInputProfileDto can be compared, and its values are read through its accessors.
   * title, description and createdAt are compared directly because build() never lets them be
   * null.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ForwarderInputProfileDto) {
      ForwarderInputProfileDto that = (ForwarderInputProfileDto) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.createdAt.equals(that.createdAt());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The running value is multiplied by 1000003 before each field's hash is XORed in, with a null
    // id adding 0. The field order matches equals, so equal profiles always produce the same hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id == null ? 0 : this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.description.hashCode();
    h$ *= 1000003;
    h$ ^= this.createdAt.hashCode();
    return h$;
  }

  /**
   * Returns a builder prefilled with all four fields, so changing one field and calling build()
   * yields a new profile while this one keeps its values.
   */
  @Override
  public ForwarderInputProfileDto.Builder toBuilder() {
    return new AutoValue_ForwarderInputProfileDto.Builder(this);
  }

  static final class Builder extends ForwarderInputProfileDto.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable String title;
    private @org.jspecify.annotations.Nullable String description;
    private @org.jspecify.annotations.Nullable DateTime createdAt;
    Builder() {
    }
    /**
     * Every property is copied from the source, so build() passes its checks unless the source
     * returns null for title, description or createdAt.
     */
    Builder(ForwarderInputProfileDto source) {
      this.id = source.id();
      this.title = source.title();
      this.description = source.description();
      this.createdAt = source.createdAt();
    }
    @Override
    public ForwarderInputProfileDto.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public ForwarderInputProfileDto.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    /**
     * Only null is rejected here; an empty description string is accepted and counts as present in
     * build().
     */
    @Override
    public ForwarderInputProfileDto.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    @Override
    public ForwarderInputProfileDto.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }
    @Override
    public ForwarderInputProfileDto build() {
      // Every missing property is named in the exception before it is thrown. For example, a
      // Builder that only had title() called fails with "Missing required properties: description
      // createdAt".
      if (this.title == null
          || this.description == null
          || this.createdAt == null) {
        StringBuilder missing = new StringBuilder();
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.description == null) {
          missing.append(" description");
        }
        if (this.createdAt == null) {
          missing.append(" createdAt");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The arguments must follow the constructor's order. title and description are both Strings,
      // so swapping them would still compile.
      return new AutoValue_ForwarderInputProfileDto(
          this.id,
          this.title,
          this.description,
          this.createdAt);
    }
  }

}

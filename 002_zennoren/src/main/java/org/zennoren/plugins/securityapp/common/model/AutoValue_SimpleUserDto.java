/*
 * The concrete immutable SimpleUserDto holding a user id and full name, both non-null. It is
 * written to JSON as id and full_name. Instances come only from the nested Builder. Its setters
 * throw NullPointerException on null, and build throws IllegalStateException when a value was
 * never set. Equality and hashing use both values. When the permissions service collects users
 * into a set, two users count as one only if id and full name both match.
 */
package org.zennoren.plugins.securityapp.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

final class AutoValue_SimpleUserDto extends SimpleUserDto {

  private final String id;

  private final String fullName;

  /**
   * Private; only Builder.build calls it, after both values have been checked.
   */
  private AutoValue_SimpleUserDto(
      String id,
      String fullName) {
    this.id = id;
    this.fullName = fullName;
  }

  @JsonProperty(value = "id")
  @Override
  public String id() {
    return id;
  }

  /**
   * The JSON name is snake_case although the accessor is camelCase.
   */
  @JsonProperty(value = "full_name")
  @Override
  public String fullName() {
    return fullName;
  }

  @Override
  public String toString() {
    return "SimpleUserDto{"
        + "id=" + id + ", "
        + "fullName=" + fullName
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SimpleUserDto, not only this class, by comparing through its accessors.
    if (o instanceof SimpleUserDto) {
      SimpleUserDto that = (SimpleUserDto) o;
      return this.id.equals(that.id())
          && this.fullName.equals(that.fullName());
    }
    return false;
  }

  /**
   * Uses the same two values as equals, so equal users hash alike.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= fullName.hashCode();
    return h$;
  }

  @Override
  public SimpleUserDto.Builder toBuilder() {
    return new AutoValue_SimpleUserDto.Builder(this);
  }

  static final class Builder extends SimpleUserDto.Builder {
    private @Nullable String id;
    private @Nullable String fullName;
    Builder() {
    }
    Builder(SimpleUserDto source) {
      this.id = source.id();
      this.fullName = source.fullName();
    }
    @Override
    public SimpleUserDto.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    /**
     * A null full name fails here, during building, so a user record without a full name cannot be
     * turned into this DTO.
     */
    @Override
    public SimpleUserDto.Builder fullName(String fullName) {
      if (fullName == null) {
        throw new NullPointerException("Null fullName");
      }
      this.fullName = fullName;
      return this;
    }
    @Override
    public SimpleUserDto build() {
      // For example builder().fullName("A").build() fails with "Missing required properties: id".
      if (this.id == null
          || this.fullName == null) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if (this.fullName == null) {
          missing.append(" fullName");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SimpleUserDto(this.id, this.fullName);
    }
  }
}

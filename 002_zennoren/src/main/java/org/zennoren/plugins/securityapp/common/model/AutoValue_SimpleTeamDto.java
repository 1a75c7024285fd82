/*
 * The concrete immutable SimpleTeamDto holding a team id and name, both non-null. Instances come
 * only from the nested Builder. Its setters refuse null at once with NullPointerException, and
 * build refuses with IllegalStateException when a value was never set. Equality and hashing go by
 * both values. Because of that, when the permissions service collects teams into a set, entries
 * with the same id and name collapse into one.
 */
package org.zennoren.plugins.securityapp.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

final class AutoValue_SimpleTeamDto extends SimpleTeamDto {

  private final String id;

  private final String name;

  /**
   * Private; only Builder.build calls it, after both values have been checked.
   */
  private AutoValue_SimpleTeamDto(
      String id,
      String name) {
    this.id = id;
    this.name = name;
  }

  @JsonProperty(value = "id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(value = "name")
  @Override
  public String name() {
    return name;
  }

  @Override
  public String toString() {
    return "SimpleTeamDto{"
        + "id=" + id + ", "
        + "name=" + name
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SimpleTeamDto, not only this class, by comparing through its accessors.
    if (o instanceof SimpleTeamDto) {
      SimpleTeamDto that = (SimpleTeamDto) o;
      return this.id.equals(that.id())
          && this.name.equals(that.name());
    }
    return false;
  }

  /**
   * Uses the same two values as equals, so equal teams hash alike.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    return h$;
  }

  @Override
  public SimpleTeamDto.Builder toBuilder() {
    return new AutoValue_SimpleTeamDto.Builder(this);
  }

  /**
   * Starts empty, or filled from an existing team for toBuilder.
   */
  static final class Builder extends SimpleTeamDto.Builder {
    private @Nullable String id;
    private @Nullable String name;
    Builder() {
    }
    Builder(SimpleTeamDto source) {
      this.id = source.id();
      this.name = source.name();
    }
    @Override
    public SimpleTeamDto.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public SimpleTeamDto.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public SimpleTeamDto build() {
      // For example builder().id("t1").build() fails with "Missing required properties: name".
      if (this.id == null
          || this.name == null) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if (this.name == null) {
          missing.append(" name");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SimpleTeamDto(this.id, this.name);
    }
  }
}

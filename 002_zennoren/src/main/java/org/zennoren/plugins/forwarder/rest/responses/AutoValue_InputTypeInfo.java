/*
 * Pairs an input type key with its display name, both non-null, and makes two instances equal when
 * both strings match.
 */
package org.zennoren.plugins.forwarder.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_InputTypeInfo extends InputTypeInfo {
  private final String type;

  private final String name;

  /**
   * Type is validated and stored before name, so when both are null the message names type.
   */
  AutoValue_InputTypeInfo(
      String type,
      String name) {
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
  }

  @JsonProperty("type")
  @Override public String type() {
    return type;
  }

  @JsonProperty("name")
  @Override public String name() {
    return name;
  }

  @Override
  public String toString() {
    return "InputTypeInfo{"
        + "type=" + type + ", "
        + "name=" + name
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InputTypeInfo) {
      InputTypeInfo that = (InputTypeInfo) o;
      return this.type.equals(that.type())
          && this.name.equals(that.name());
    }
    return false;
  }

  /**
   * Computed as ((1000003 ^ type hash) * 1000003) ^ name hash in int arithmetic. It reads the same
   * two fields as equals, so equal instances hash alike.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    return h$;
  }

}

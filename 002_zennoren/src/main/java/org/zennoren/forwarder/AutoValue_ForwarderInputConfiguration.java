/*
 * Immutable value for one forwarder input: id, title, type, version, a configuration map and an
 * optional desired state. The constructor rejects null for every field except the desired state,
 * so only desiredState can return null. The accessors carry the JSON names, with desiredState
 * written as desired_state. equals, hashCode and toString cover all six fields.
 */
package org.zennoren.forwarder;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.jspecify.annotations.Nullable;

final class AutoValue_ForwarderInputConfiguration extends ForwarderInputConfiguration {
  private final String id;

  private final String title;

  private final String type;

  private final int version;

  /**
   * Stored as passed in, without a copy, so later changes to the caller's map show through equals
   * and hashCode.
   */
  private final Map<String, Object> configuration;

  private final @Nullable String desiredState;

  /**
   * Package-private, so instances are created only from within org.zennoren.forwarder.
   */
  AutoValue_ForwarderInputConfiguration(
      String id,
      String title,
      String type,
      int version,
      Map<String, Object> configuration,
      @Nullable String desiredState) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    this.version = version;
    if (configuration == null) {
      throw new NullPointerException("Null configuration");
    }
    this.configuration = configuration;
    this.desiredState = desiredState;
  }

  @JsonProperty("id")
  @Override public String id() {
    return id;
  }

  @JsonProperty("title")
  @Override public String title() {
    return title;
  }

  @JsonProperty("type")
  @Override public String type() {
    return type;
  }

  @JsonProperty("version")
  @Override public int version() {
    return version;
  }

  @JsonProperty("configuration")
  @Override public Map<String, Object> configuration() {
    return configuration;
  }

  @JsonProperty("desired_state")
  @Override public @Nullable String desiredState() {
    return desiredState;
  }

  @Override
  public String toString() {
    return "ForwarderInputConfiguration{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "type=" + type + ", "
        + "version=" + version + ", "
        + "configuration=" + configuration + ", "
        + "desiredState=" + desiredState
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any ForwarderInputConfiguration compares, through its accessors. The version compares as an
    // int, the map by Map.equals, and a null desired state matches only null.
    if (o instanceof ForwarderInputConfiguration) {
      ForwarderInputConfiguration that = (ForwarderInputConfiguration) o;
      return this.id.equals(that.id())
          && this.title.equals(that.title())
          && this.type.equals(that.type())
          && this.version == that.version()
          && this.configuration.equals(that.configuration())
          && (this.desiredState == null ? that.desiredState() == null : this.desiredState.equals(that.desiredState()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    // The int version is mixed in as its own value. Each step is h = h * 1000003 ^ field, wrapping
    // on overflow, and a null desired state adds 0.
    h$ ^= version;
    h$ *= 1000003;
    h$ ^= configuration.hashCode();
    h$ *= 1000003;
    h$ ^= (desiredState == null) ? 0 : desiredState.hashCode();
    return h$;
  }

}

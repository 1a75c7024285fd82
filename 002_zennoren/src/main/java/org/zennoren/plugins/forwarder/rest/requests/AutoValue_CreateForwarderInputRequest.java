/*
 * The immutable CreateForwarderInputRequest with a title, a type and a configuration map, made
 * only through its nested Builder because the constructor is private. The builder rejects null in
 * every setter and will not build while any property is unset, so every built instance has all
 * three, and equals, hashCode and toString use them directly.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.jspecify.annotations.Nullable;

final class AutoValue_CreateForwarderInputRequest extends CreateForwarderInputRequest {
  private final String title;

  private final String type;

  /**
   * Stores the map it is given itself; configuration(), equals and hashCode read that same map.
   */
  private final Map<String, Object> configuration;

  private AutoValue_CreateForwarderInputRequest(
      String title,
      String type,
      Map<String, Object> configuration) {
    this.title = title;
    this.type = type;
    this.configuration = configuration;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("configuration")
  @Override
  public Map<String, Object> configuration() {
    return configuration;
  }

  @Override
  public String toString() {
    return "CreateForwarderInputRequest{"
        + "title=" + title + ", "
        + "type=" + type + ", "
        + "configuration=" + configuration
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CreateForwarderInputRequest) {
      CreateForwarderInputRequest that = (CreateForwarderInputRequest) o;
      // Map equality compares entries, so two requests whose configurations have equal entries are
      // equal even if the maps are of different classes.
      return this.title.equals(that.title())
          && this.type.equals(that.type())
          && this.configuration.equals(that.configuration());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= configuration.hashCode();
    return h$;
  }

  static final class Builder extends CreateForwarderInputRequest.Builder {
    /**
     * Each field stays null until its setter is called; build() treats null as unset.
     */
    private @Nullable String title;
    private @Nullable String type;
    private @Nullable Map<String, Object> configuration;
    Builder() {
    }
    @Override
    public CreateForwarderInputRequest.Builder title(String title) {
      // Null is rejected at once, so a property can only be unset if its setter was never called.
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public CreateForwarderInputRequest.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public CreateForwarderInputRequest.Builder configuration(Map<String, Object> configuration) {
      if (configuration == null) {
        throw new NullPointerException("Null configuration");
      }
      this.configuration = configuration;
      return this;
    }
    @Override
    public CreateForwarderInputRequest build() {
      // Collects every missing name before throwing; for example, a builder given only a title
      // fails with "Missing required properties: type configuration".
      if (this.title == null
          || this.type == null
          || this.configuration == null) {
        StringBuilder missing = new StringBuilder();
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.configuration == null) {
          missing.append(" configuration");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Builder is nested in this class, so it can call the private constructor.
      return new AutoValue_CreateForwarderInputRequest(
          this.title,
          this.type,
          this.configuration);
    }
  }

}

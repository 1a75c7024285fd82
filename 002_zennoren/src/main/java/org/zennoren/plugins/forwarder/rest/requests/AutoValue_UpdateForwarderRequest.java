/*
 * Immutable forwarder-update body built step by step through its nested Builder, which is the only
 * caller of the private constructor. Title is the one required value; description, hostname and
 * input profile id start as Optional.empty() in the builder and may be replaced. build() checks
 * for title and then hands all four values to the constructor, after which equals, hashCode and
 * toString read the same four fields.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_UpdateForwarderRequest extends UpdateForwarderRequest {
  private final String title;

  private final Optional<String> description;

  private final Optional<String> hostname;

  private final Optional<String> inputProfileId;

  /**
   * Performs no null checks of its own. It relies on the Builder, whose setters reject null and
   * whose build() rejects a missing title.
   */
  private AutoValue_UpdateForwarderRequest(
      String title,
      Optional<String> description,
      Optional<String> hostname,
      Optional<String> inputProfileId) {
    this.title = title;
    this.description = description;
    this.hostname = hostname;
    this.inputProfileId = inputProfileId;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("description")
  @Override
  public Optional<String> description() {
    return description;
  }

  @JsonProperty("hostname")
  @Override
  public Optional<String> hostname() {
    return hostname;
  }

  @JsonProperty("input_profile_id")
  @Override
  public Optional<String> inputProfileId() {
    return inputProfileId;
  }

  @Override
  public String toString() {
    return "UpdateForwarderRequest{"
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "hostname=" + hostname + ", "
        + "inputProfileId=" + inputProfileId
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Equality covers all four fields. An empty Optional equals only another empty Optional, so a
    // request without a hostname differs from one whose hostname is present.
    if (o instanceof UpdateForwarderRequest) {
      UpdateForwarderRequest that = (UpdateForwarderRequest) o;
      return this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.hostname.equals(that.hostname())
          && this.inputProfileId.equals(that.inputProfileId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= hostname.hashCode();
    h$ *= 1000003;
    h$ ^= inputProfileId.hashCode();
    return h$;
  }

  static final class Builder extends UpdateForwarderRequest.Builder {
    /**
     * Nullable until set, which lets build() detect a missing title. The Optional fields need no
     * such marker because they default to empty.
     */
    private @Nullable String title;
    private Optional<String> description = Optional.empty();
    private Optional<String> hostname = Optional.empty();
    private Optional<String> inputProfileId = Optional.empty();
    Builder() {
    }
    @Override
    public UpdateForwarderRequest.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    /**
     * Takes an Optional rather than a nullable string: pass Optional.empty() to clear a value,
     * since null throws NullPointerException.
     */
    @Override
    public UpdateForwarderRequest.Builder description(Optional<String> description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    @Override
    public UpdateForwarderRequest.Builder hostname(Optional<String> hostname) {
      if (hostname == null) {
        throw new NullPointerException("Null hostname");
      }
      this.hostname = hostname;
      return this;
    }
    @Override
    public UpdateForwarderRequest.Builder inputProfileId(Optional<String> inputProfileId) {
      if (inputProfileId == null) {
        throw new NullPointerException("Null inputProfileId");
      }
      this.inputProfileId = inputProfileId;
      return this;
    }
    /**
     * Example: a builder given only a hostname fails here with "Missing required properties:
     * title". One given only a title succeeds, with all three Optional fields empty.
     */
    @Override
    public UpdateForwarderRequest build() {
      if (this.title == null) {
        String missing = " title";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UpdateForwarderRequest(
          this.title,
          this.description,
          this.hostname,
          this.inputProfileId);
    }
  }

}

/*
 * Holds the five values of a forwarder-creation request body and gives them value semantics. The
 * constructor rejects nulls, the accessors carry the JSON keys, and equals, hashCode and toString
 * all read the same five fields in the same order. Pass Optional-typed fields as Optional.empty()
 * rather than null, because every argument is null-checked before it is stored.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_CreateForwarderRequest extends CreateForwarderRequest {
  private final String title;

  private final Optional<String> description;

  private final String nodeId;

  private final Optional<String> hostname;

  private final Optional<String> inputProfileId;

  /**
   * Checks run one field at a time in parameter order, so with both title and nodeId null the
   * exception names only title.
   */
  AutoValue_CreateForwarderRequest(
      String title,
      Optional<String> description,
      String nodeId,
      Optional<String> hostname,
      Optional<String> inputProfileId) {
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    if (description == null) {
      throw new NullPointerException("Null description");
    }
    this.description = description;
    if (nodeId == null) {
      throw new NullPointerException("Null nodeId");
    }
    this.nodeId = nodeId;
    if (hostname == null) {
      throw new NullPointerException("Null hostname");
    }
    this.hostname = hostname;
    if (inputProfileId == null) {
      throw new NullPointerException("Null inputProfileId");
    }
    this.inputProfileId = inputProfileId;
  }

  @JsonProperty("title")
  @Override public String title() {
    return title;
  }

  @JsonProperty("description")
  @Override public Optional<String> description() {
    return description;
  }

  @JsonProperty("node_id")
  @Override public String nodeId() {
    return nodeId;
  }

  @JsonProperty("hostname")
  @Override public Optional<String> hostname() {
    return hostname;
  }

  @JsonProperty("input_profile_id")
  @Override public Optional<String> inputProfileId() {
    return inputProfileId;
  }

  @Override
  public String toString() {
    return "CreateForwarderRequest{"
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "nodeId=" + nodeId + ", "
        + "hostname=" + hostname + ", "
        + "inputProfileId=" + inputProfileId
        + "}";
  }

  /**
   * Accepts any CreateForwarderRequest, not just this class, and compares through the other
   * object's accessors. Optional fields are equal when both are empty or both hold equal strings.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CreateForwarderRequest) {
      CreateForwarderRequest that = (CreateForwarderRequest) o;
      return this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.nodeId.equals(that.nodeId())
          && this.hostname.equals(that.hostname())
          && this.inputProfileId.equals(that.inputProfileId());
    }
    return false;
  }

  /**
   * Each step multiplies by 1000003 before xoring in the next field's hash, so field order matters
   * and int overflow simply wraps. Swapping the title and nodeId values usually changes the
   * result.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= nodeId.hashCode();
    h$ *= 1000003;
    h$ ^= hostname.hashCode();
    h$ *= 1000003;
    h$ ^= inputProfileId.hashCode();
    return h$;
  }

}

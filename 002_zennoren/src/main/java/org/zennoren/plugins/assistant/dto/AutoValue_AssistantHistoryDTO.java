/*
 * Concrete, immutable implementation of AssistantHistoryDTO and its builder. Instances are created
 * only through Builder.build, which, together with the null-rejecting setters, ensures that
 * username, timestamp, request and response are non-null while id may stay null. equals, hashCode
 * and toString all rely on that guarantee.
 */
package org.zennoren.plugins.assistant.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.Date;

import org.zennoren.plugins.assistant.models.AssistantRequest;
import org.zennoren.plugins.assistant.models.AssistantResponse;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_AssistantHistoryDTO extends AssistantHistoryDTO {

  private final @Nullable String id;

  private final String username;

  private final Date timestamp;

  private final AssistantRequest<?> request;

  private final AssistantResponse response;

  /**
   * Private, so build() and the builder checks are the only way to create an instance.
   */
  private AutoValue_AssistantHistoryDTO(
      @Nullable String id,
      String username,
      Date timestamp,
      AssistantRequest<?> request,
      AssistantResponse response) {
    this.id = id;
    this.username = username;
    this.timestamp = timestamp;
    this.request = request;
    this.response = response;
  }

  @JsonProperty("id")
  @Override
  public @Nullable @Id @ObjectId String id() {
    return id;
  }

  @JsonProperty("username")
  @Override
  public String username() {
    return username;
  }

  @JsonProperty
  @Override
  public Date timestamp() {
    return timestamp;
  }

  @JsonProperty
  @Override
  public AssistantRequest<?> request() {
    return request;
  }

  @JsonProperty
  @Override
  public AssistantResponse response() {
    return response;
  }

  @Override
  public String toString() {
    return "AssistantHistoryDTO{"
        + "id=" + id + ", "
        + "username=" + username + ", "
        + "timestamp=" + timestamp + ", "
        + "request=" + request + ", "
        + "response=" + response
        + "}";
  }

  /**
   * Accepts any AssistantHistoryDTO and compares through its accessors. id is compared
   * null-safely, while the other fields are dereferenced directly because build() never leaves
   * them null.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AssistantHistoryDTO that) {
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.username.equals(that.username())
          && this.timestamp.equals(that.timestamp())
          && this.request.equals(that.request())
          && this.response.equals(that.response());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in order, multiplies by 1000003 and XORs in that field's
    // hash. A null id adds 0, so equal objects get equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id == null ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= username.hashCode();
    h$ *= 1000003;
    h$ ^= timestamp.hashCode();
    h$ *= 1000003;
    h$ ^= request.hashCode();
    h$ *= 1000003;
    h$ ^= response.hashCode();
    return h$;
  }

  @Override
  public AssistantHistoryDTO.Builder toBuilder() {
    // The copy keeps the same id, so a record rebuilt from it carries that id unless id() is
    // called again.
    return new AutoValue_AssistantHistoryDTO.Builder(this);
  }

  static final class Builder extends AssistantHistoryDTO.Builder {

    /**
     * Only id may stay null through build(); each of the other fields starts null and must be set
     * before build().
     */
    private String id;

    private @org.jspecify.annotations.Nullable String username;

    private @org.jspecify.annotations.Nullable Date timestamp;

    private @org.jspecify.annotations.Nullable AssistantRequest<?> request;

    private @org.jspecify.annotations.Nullable AssistantResponse response;

    Builder() {
    }

    /**
     * Copies all five values, including id, from an existing instance.
     */
    Builder(AssistantHistoryDTO source) {
      this.id = source.id();
      this.username = source.username();
      this.timestamp = source.timestamp();
      this.request = source.request();
      this.response = source.response();
    }

    /**
     * Unlike the other setters, this one accepts null, matching the nullable id.
     */
    @Override
    public AssistantHistoryDTO.Builder id(String id) {
      this.id = id;
      return this;
    }

    @Override
    public AssistantHistoryDTO.Builder username(String username) {
      // Required setters throw NullPointerException at once, so a null is reported at the call
      // that passed it rather than at build().
      if (username == null) {
        throw new NullPointerException("Null username");
      }
      this.username = username;
      return this;
    }

    @Override
    public AssistantHistoryDTO.Builder timestamp(Date timestamp) {
      if (timestamp == null) {
        throw new NullPointerException("Null timestamp");
      }
      this.timestamp = timestamp;
      return this;
    }

    @Override
    public AssistantHistoryDTO.Builder request(AssistantRequest<?> request) {
      if (request == null) {
        throw new NullPointerException("Null request");
      }
      this.request = request;
      return this;
    }

    @Override
    public AssistantHistoryDTO.Builder response(AssistantResponse response) {
      if (response == null) {
        throw new NullPointerException("Null response");
      }
      this.response = response;
      return this;
    }

    @Override
    public AssistantHistoryDTO build() {
      // Checks all required fields together and names each missing one. A builder given only
      // username and request fails with "Missing required properties: timestamp response".
      if (this.username == null
          || this.timestamp == null
          || this.request == null
          || this.response == null) {
        StringBuilder missing = new StringBuilder();
        if (this.username == null) {
          missing.append(" username");
        }
        if (this.timestamp == null) {
          missing.append(" timestamp");
        }
        if (this.request == null) {
          missing.append(" request");
        }
        if (this.response == null) {
          missing.append(" response");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AssistantHistoryDTO(
          this.id,
          this.username,
          this.timestamp,
          this.request,
          this.response);
    }
  }

}

/*
 * Implements the stored record of a SAML authentication request: its database id, the request id,
 * the id of the backend that sent it, when it was created, and when its response came back.
 * Instances come from the Builder; build() requires requestId, authBackendId and createdAt. id may
 * be null, and responseReceivedAt is an Optional that is empty until a time is set.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import java.time.ZonedDateTime;
import java.util.Optional;

import javax.annotation.Nullable;

final class AutoValue_SAMLAuthnRequestDTO extends SAMLAuthnRequestDTO {
  /**
   * Null until the record has a database id.
   */
  private final @Nullable String id;

  private final String requestId;

  private final String authBackendId;

  private final ZonedDateTime createdAt;

  /**
   * Never null: the Builder starts it as Optional.empty() and wraps every value it is given.
   */
  private final Optional<ZonedDateTime> responseReceivedAt;

  /**
   * Private: build() is the only caller, after checking the three required values.
   */
  private AutoValue_SAMLAuthnRequestDTO(
      @Nullable String id,
      String requestId,
      String authBackendId,
      ZonedDateTime createdAt,
      Optional<ZonedDateTime> responseReceivedAt) {
    this.id = id;
    this.requestId = requestId;
    this.authBackendId = authBackendId;
    this.createdAt = createdAt;
    this.responseReceivedAt = responseReceivedAt;
  }

  @Nullable
  @Override
  public String id() {
    return id;
  }

  @Override
  public String requestId() {
    return requestId;
  }

  @Override
  public String authBackendId() {
    return authBackendId;
  }

  @Override
  public ZonedDateTime createdAt() {
    return createdAt;
  }

  @Override
  public Optional<ZonedDateTime> responseReceivedAt() {
    return responseReceivedAt;
  }

  @Override
  public String toString() {
    return "SAMLAuthnRequestDTO{"
        + "id=" + id + ", "
        + "requestId=" + requestId + ", "
        + "authBackendId=" + authBackendId + ", "
        + "createdAt=" + createdAt + ", "
        + "responseReceivedAt=" + responseReceivedAt
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SAMLAuthnRequestDTO) {
      SAMLAuthnRequestDTO that = (SAMLAuthnRequestDTO) o;
      // id is compared null-safely; the other values are non-null after build(), and the Optionals
      // compare by content.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.requestId.equals(that.requestId())
          && this.authBackendId.equals(that.authBackendId())
          && this.createdAt.equals(that.createdAt())
          && this.responseReceivedAt.equals(that.responseReceivedAt());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null id adds 0. The rest follows the multiply-by-1000003-then-XOR pattern in declaration
    // order.
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= requestId.hashCode();
    h$ *= 1000003;
    h$ ^= authBackendId.hashCode();
    h$ *= 1000003;
    h$ ^= createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= responseReceivedAt.hashCode();
    return h$;
  }

  /**
   * Copies every value, so for example a builder from a stored request can set responseReceivedAt
   * and build a new record.
   */
  @Override
  public SAMLAuthnRequestDTO.Builder toBuilder() {
    return new Builder(this);
  }

  static final class Builder extends SAMLAuthnRequestDTO.Builder {
    private @Nullable String id;
    private @Nullable String requestId;
    private @Nullable String authBackendId;
    private @Nullable ZonedDateTime createdAt;
    /**
     * Defaults to empty, so a record built without a response time has Optional.empty() and never
     * null.
     */
    private Optional<ZonedDateTime> responseReceivedAt = Optional.empty();
    Builder() {
    }
    private Builder(SAMLAuthnRequestDTO source) {
      this.id = source.id();
      this.requestId = source.requestId();
      this.authBackendId = source.authBackendId();
      this.createdAt = source.createdAt();
      this.responseReceivedAt = source.responseReceivedAt();
    }
    /**
     * The only setter that accepts null, because an id is not required before the record is
     * stored.
     */
    @Override
    public SAMLAuthnRequestDTO.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public SAMLAuthnRequestDTO.Builder requestId(String requestId) {
      if (requestId == null) {
        throw new NullPointerException("Null requestId");
      }
      this.requestId = requestId;
      return this;
    }
    @Override
    public SAMLAuthnRequestDTO.Builder authBackendId(String authBackendId) {
      if (authBackendId == null) {
        throw new NullPointerException("Null authBackendId");
      }
      this.authBackendId = authBackendId;
      return this;
    }
    @Override
    public SAMLAuthnRequestDTO.Builder createdAt(ZonedDateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }
    /**
     * A null argument turns into Optional.empty(), so passing null clears a response time already
     * set.
     */
    @Override
    public SAMLAuthnRequestDTO.Builder responseReceivedAt(@Nullable ZonedDateTime responseReceivedAt) {
      this.responseReceivedAt = Optional.ofNullable(responseReceivedAt);
      return this;
    }
    /**
     * Reports every missing required value together. For example, a builder with only createdAt
     * set fails with "Missing required properties: requestId authBackendId".
     */
    @Override
    public SAMLAuthnRequestDTO build() {
      if (this.requestId == null
          || this.authBackendId == null
          || this.createdAt == null) {
        StringBuilder missing = new StringBuilder();
        if (this.requestId == null) {
          missing.append(" requestId");
        }
        if (this.authBackendId == null) {
          missing.append(" authBackendId");
        }
        if (this.createdAt == null) {
          missing.append(" createdAt");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SAMLAuthnRequestDTO(
          this.id,
          this.requestId,
          this.authBackendId,
          this.createdAt,
          this.responseReceivedAt);
    }
  }
}

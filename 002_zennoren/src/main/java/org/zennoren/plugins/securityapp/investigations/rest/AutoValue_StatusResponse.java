/*
 * Immutable value holding a status entry's optional id, its status text and a default flag, each
 * bound to a JSON key. The constructor is private, so instances come only from the nested Builder,
 * whose build() requires status and isDefault and throws IllegalStateException naming the missing
 * ones. toBuilder() copies every field into a new Builder for changing and rebuilding, and equals
 * and hashCode cover all three fields.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_StatusResponse extends StatusResponse {

  private final @Nullable String id;

  private final String status;

  private final boolean isDefault;

  private AutoValue_StatusResponse(
      @Nullable String id,
      String status,
      boolean isDefault) {
    this.id = id;
    this.status = status;
    this.isDefault = isDefault;
  }

  @JsonProperty("id")
  @Override
  @Nullable
  @Id
  @ObjectId
  public String id() {
    return id;
  }

  @JsonProperty("status")
  @Override
  public String status() {
    return status;
  }

  /**
   * Written and read under the key "default", not "isDefault".
   */
  @JsonProperty("default")
  @Override
  public boolean isDefault() {
    return isDefault;
  }

  @Override
  public String toString() {
    return "StatusResponse{"
        + "id=" + id + ", "
        + "status=" + status + ", "
        + "isDefault=" + isDefault
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof StatusResponse) {
      StatusResponse that = (StatusResponse) o;
      // id is compared null-safely; status needs no null check because build() rejects a null
      // status.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
           && this.status.equals(that.status())
           && this.isDefault == that.isDefault();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    h$ ^= isDefault ? 1231 : 1237;
    return h$;
  }

  @Override
  public StatusResponse.Builder toBuilder() {
    return new AutoValue_StatusResponse.Builder(this);
  }

  static final class Builder extends StatusResponse.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable String status;
    private boolean isDefault;
    /**
     * Only bit 1 is used, marking that isDefault was set, because a primitive boolean has no null
     * to show absence; status is tracked by being null.
     */
    private byte set$0;
    Builder() {
    }
    Builder(StatusResponse source) {
      this.id = source.id();
      this.status = source.status();
      this.isDefault = source.isDefault();
      // 1 marks isDefault as set, since it was copied from a complete instance.
      set$0 = (byte) 1;
    }
    @Override
    public StatusResponse.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public StatusResponse.Builder status(String status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    @Override
    public StatusResponse.Builder isDefault(boolean isDefault) {
      this.isDefault = isDefault;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public StatusResponse build() {
      // A builder given only status leaves set$0 at 0, so the message reads "Missing required
      // properties: isDefault".
      if (set$0 != 1 || status == null) {
        StringBuilder missing = new StringBuilder();
        if (status == null) {
          missing.append(" status");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" isDefault");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_StatusResponse(
          this.id,
          this.status,
          this.isDefault);
    }
  }

}

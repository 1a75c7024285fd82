/*
 * Immutable status record made of an optional id and a required status text. The id is mapped by
 * mongojack to the document key and kept as an ObjectId in the database, while Java code sees a
 * String. Instances come only from the nested Builder, which rejects a null status both in the
 * setter and in build.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_Status extends Status {

  private final @Nullable String id;

  private final String status;

  private AutoValue_Status(
      @Nullable String id,
      String status) {
    this.id = id;
    this.status = status;
  }

  @JsonProperty("id")
  @Nullable @Id @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("status")
  @Override
  public String status() {
    return status;
  }

  @Override
  public String toString() {
    return "Status{"
        + "id=" + id
        + ", status=" + status
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Status) {
      Status that = (Status) o;
      // The id comparison is null-aware, while status is dereferenced directly because build never
      // lets it be null.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.status.equals(that.status());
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
    return h$;
  }

  @Override
  public Status.Builder toBuilder() {
    return new AutoValue_Status.Builder(this);
  }

  static final class Builder extends Status.Builder {
    private @Nullable String id;
    /**
     * Kept nullable, unlike the built value, so that build can tell that status was never set.
     */
    private @Nullable String status;
    Builder() {
    }
    Builder(Status source) {
      this.id = source.id();
      this.status = source.status();
    }
    @Override
    public Status.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public Status.Builder status(String status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    @Override
    public Status build() {
      // Status is the only required property; a missing id is allowed.
      if (this.status == null) {
        String missing = " status";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Status(
          this.id,
          this.status);
    }
  }

}

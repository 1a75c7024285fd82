/*
 * Immutable value behind EvidenceLog, with a matching Builder. The builder collects id, index and
 * an optional timestamp and checks the two required ones. Only then does it call the private
 * constructor, so every instance has a non-null id and index. toBuilder copies an instance back
 * into a builder for changed copies. equals and hashCode use all three fields, so a Set such as
 * Investigation.logs() treats two logs with the same three values as one.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;
import org.joda.time.DateTime;

final class AutoValue_EvidenceLog extends EvidenceLog {

  private final String id;

  private final String index;

  private final @Nullable DateTime timestamp;

  private AutoValue_EvidenceLog(
      String id,
      String index,
      @Nullable DateTime timestamp) {
    this.id = id;
    this.index = index;
    this.timestamp = timestamp;
  }

  @JsonProperty(value = "id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(value = "index")
  @Override
  public String index() {
    return index;
  }

  @JsonProperty(value = "timestamp")
  @Nullable
  @Override
  public DateTime timestamp() {
    return timestamp;
  }

  @Override
  public String toString() {
    return "EvidenceLog{"
        + "id=" + id + ", "
        + "index=" + index + ", "
        + "timestamp=" + timestamp
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof EvidenceLog) {
      EvidenceLog that = (EvidenceLog) o;
      // Reads the other side through its accessors, so any EvidenceLog compares by value. A null
      // timestamp equals only another null timestamp.
      return this.id.equals(that.id())
          && this.index.equals(that.index())
          && (this.timestamp == null ? that.timestamp() == null : this.timestamp.equals(that.timestamp()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds in each field in turn: it multiplies the running value by 1000003, then XORs in the
    // field's hash. A null timestamp contributes 0, matching equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= index.hashCode();
    h$ *= 1000003;
    h$ ^= (timestamp == null) ? 0 : timestamp.hashCode();
    return h$;
  }

  @Override
  public EvidenceLog.Builder toBuilder() {
    return new AutoValue_EvidenceLog.Builder(this);
  }

  static final class Builder extends EvidenceLog.Builder {
    private @Nullable String id;
    private @Nullable String index;
    private @Nullable DateTime timestamp;
    Builder() {
    }
    Builder(EvidenceLog source) {
      this.id = source.id();
      this.index = source.index();
      this.timestamp = source.timestamp();
    }
    @Override
    public EvidenceLog.Builder id(String id) {
      // Null is rejected when the setter is called rather than at build, so the error points at
      // the caller that passed it.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public EvidenceLog.Builder index(String index) {
      if (index == null) {
        throw new NullPointerException("Null index");
      }
      this.index = index;
      return this;
    }
    @Override
    public EvidenceLog.Builder timestamp(@Nullable DateTime timestamp) {
      this.timestamp = timestamp;
      return this;
    }
    @Override
    public EvidenceLog build() {
      // Collects every missing name before throwing. With neither set, the message reads "Missing
      // required properties: id index". timestamp is never checked because it may stay null.
      if (this.id == null
          || this.index == null) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if (this.index == null) {
          missing.append(" index");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_EvidenceLog(this.id, this.index, this.timestamp);
    }
  }
}

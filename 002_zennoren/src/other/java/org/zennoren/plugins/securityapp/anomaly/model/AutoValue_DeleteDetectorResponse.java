/*
 * Holds the reply to a detector delete as an immutable value, mapping "_id", "_index", "_version",
 * "result", "forced_refresh", "_shards", "_seq_no" and "_primary_term" to accessors. All eight
 * properties are required. Each Builder setter throws NullPointerException on null, and build()
 * throws IllegalStateException naming every property still unset. Because of that, equals and
 * hashCode dereference every field without null checks, and toString never prints a null field.
 * Shards is a nested value, so comparing and hashing this class depends on the value-based equals
 * and hashCode of Shards.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_DeleteDetectorResponse extends DeleteDetectorResponse {

  private final String id;

  private final String index;

  private final Integer version;

  private final String result;

  /**
   * A boxed Boolean that is never null here. false is a real value, distinct from an unset field.
   */
  private final Boolean forcedRefresh;

  /**
   * Nested shard counts from "_shards". They take part in equals and hashCode through Shards' own
   * methods.
   */
  private final Shards shards;

  private final Integer sequenceNumber;

  private final Integer primaryTerm;

  /**
   * Private and relies on build() having confirmed that every argument is non-null, since it
   * performs no checks itself.
   */
  private AutoValue_DeleteDetectorResponse(
      String id,
      String index,
      Integer version,
      String result,
      Boolean forcedRefresh,
      Shards shards,
      Integer sequenceNumber,
      Integer primaryTerm) {
    this.id = id;
    this.index = index;
    this.version = version;
    this.result = result;
    this.forcedRefresh = forcedRefresh;
    this.shards = shards;
    this.sequenceNumber = sequenceNumber;
    this.primaryTerm = primaryTerm;
  }

  @JsonProperty(value = "_id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(value = "_index")
  @Override
  public String index() {
    return index;
  }

  @JsonProperty(value = "_version")
  @Override
  public Integer version() {
    return version;
  }

  @JsonProperty(value = "result")
  @Override
  public String result() {
    return result;
  }

  @JsonProperty(value = "forced_refresh")
  @Override
  public Boolean forcedRefresh() {
    return forcedRefresh;
  }

  @JsonProperty(value = "_shards")
  @Override
  public Shards shards() {
    return shards;
  }

  @JsonProperty(value = "_seq_no")
  @Override
  public Integer sequenceNumber() {
    return sequenceNumber;
  }

  @JsonProperty(value = "_primary_term")
  @Override
  public Integer primaryTerm() {
    return primaryTerm;
  }

  @Override
  public String toString() {
    return "DeleteDetectorResponse{"
        + "id=" + id + ", "
        + "index=" + index + ", "
        + "version=" + version + ", "
        + "result=" + result + ", "
        + "forcedRefresh=" + forcedRefresh + ", "
        + "shards=" + shards + ", "
        + "sequenceNumber=" + sequenceNumber + ", "
        + "primaryTerm=" + primaryTerm
        + "}";
  }

  /**
   * Accepts any DeleteDetectorResponse and reads the other side through its accessors. It stops at
   * the first mismatch, checking fields in declaration order: id first, primaryTerm last.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DeleteDetectorResponse) {
      DeleteDetectorResponse that = (DeleteDetectorResponse) o;
      return this.id.equals(that.id())
           && this.index.equals(that.index())
           && this.version.equals(that.version())
           && this.result.equals(that.result())
           && this.forcedRefresh.equals(that.forcedRefresh())
           && this.shards.equals(that.shards())
           && this.sequenceNumber.equals(that.sequenceNumber())
           && this.primaryTerm.equals(that.primaryTerm());
    }
    return false;
  }

  /**
   * Uses the same field set as equals, so equal instances always hash equally. Each field is
   * multiplied in by 1000003 and then XORed, and int overflow wraps silently.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.index.hashCode();
    h$ *= 1000003;
    h$ ^= this.version.hashCode();
    h$ *= 1000003;
    h$ ^= this.result.hashCode();
    h$ *= 1000003;
    h$ ^= this.forcedRefresh.hashCode();
    h$ *= 1000003;
    h$ ^= this.shards.hashCode();
    h$ *= 1000003;
    h$ ^= this.sequenceNumber.hashCode();
    h$ *= 1000003;
    h$ ^= this.primaryTerm.hashCode();
    return h$;
  }

  /**
   * Every field starts null here only to mark it as not yet set. The setters never store null.
   */
  static final class Builder extends DeleteDetectorResponse.Builder {
    private @Nullable String id;
    private @Nullable String index;
    private @Nullable Integer version;
    private @Nullable String result;
    private @Nullable Boolean forcedRefresh;
    private @Nullable Shards shards;
    private @Nullable Integer sequenceNumber;
    private @Nullable Integer primaryTerm;
    @Override
    public DeleteDetectorResponse.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public DeleteDetectorResponse.Builder index(String index) {
      if (index == null) {
        throw new NullPointerException("Null index");
      }
      this.index = index;
      return this;
    }
    @Override
    public DeleteDetectorResponse.Builder version(Integer version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }
    @Override
    public DeleteDetectorResponse.Builder result(String result) {
      if (result == null) {
        throw new NullPointerException("Null result");
      }
      this.result = result;
      return this;
    }
    /**
     * Rejecting null at this point means the missing-value check in build() can rely on null
     * meaning "never called".
     */
    @Override
    public DeleteDetectorResponse.Builder forcedRefresh(Boolean forcedRefresh) {
      if (forcedRefresh == null) {
        throw new NullPointerException("Null forcedRefresh");
      }
      this.forcedRefresh = forcedRefresh;
      return this;
    }
    @Override
    public DeleteDetectorResponse.Builder shards(Shards shards) {
      if (shards == null) {
        throw new NullPointerException("Null shards");
      }
      this.shards = shards;
      return this;
    }
    @Override
    public DeleteDetectorResponse.Builder sequenceNumber(Integer sequenceNumber) {
      if (sequenceNumber == null) {
        throw new NullPointerException("Null sequenceNumber");
      }
      this.sequenceNumber = sequenceNumber;
      return this;
    }
    @Override
    public DeleteDetectorResponse.Builder primaryTerm(Integer primaryTerm) {
      if (primaryTerm == null) {
        throw new NullPointerException("Null primaryTerm");
      }
      this.primaryTerm = primaryTerm;
      return this;
    }
    @Override
    public DeleteDetectorResponse build() {
      // Checks every required field and collects all the missing names before failing. A builder
      // with only id and index set reports " version result forcedRefresh shards sequenceNumber
      // primaryTerm".
      if (this.id == null
          || this.index == null
          || this.version == null
          || this.result == null
          || this.forcedRefresh == null
          || this.shards == null
          || this.sequenceNumber == null
          || this.primaryTerm == null) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if (this.index == null) {
          missing.append(" index");
        }
        if (this.version == null) {
          missing.append(" version");
        }
        if (this.result == null) {
          missing.append(" result");
        }
        if (this.forcedRefresh == null) {
          missing.append(" forcedRefresh");
        }
        if (this.shards == null) {
          missing.append(" shards");
        }
        if (this.sequenceNumber == null) {
          missing.append(" sequenceNumber");
        }
        if (this.primaryTerm == null) {
          missing.append(" primaryTerm");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Reached only when all eight fields are non-null. The builder keeps its values, so repeated
      // calls give equal instances.
      return new AutoValue_DeleteDetectorResponse(
          this.id,
          this.index,
          this.version,
          this.result,
          this.forcedRefresh,
          this.shards,
          this.sequenceNumber,
          this.primaryTerm);
    }
  }

}

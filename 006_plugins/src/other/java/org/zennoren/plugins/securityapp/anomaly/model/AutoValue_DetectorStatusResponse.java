/*
 * Immutable response with six optional properties: an id, version, sequence number and primary
 * term, plus an error and its status code. The Builder accepts null for each and build() checks
 * nothing, so any mix of set and unset fields is valid. On serialization each accessor's NON_NULL
 * inclusion drops absent properties from the JSON, and equals and hashCode treat null as a value
 * of its own.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_DetectorStatusResponse extends DetectorStatusResponse {

  private final String id;
  private final Integer version;
  private final Integer sequenceNumber;
  private final Integer primaryTerm;
  private final ApiError.Error error;
  private final Integer errorStatus;

  private AutoValue_DetectorStatusResponse(@Nullable String id, @Nullable Integer version, @Nullable Integer sequenceNumber, @Nullable Integer primaryTerm, @Nullable ApiError.Error error, @Nullable Integer errorStatus) {
    this.id = id;
    this.version = version;
    this.sequenceNumber = sequenceNumber;
    this.primaryTerm = primaryTerm;
    this.error = error;
    this.errorStatus = errorStatus;
  }

  @JsonProperty("_id")
  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("_version")
  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Override
  public Integer version() {
    return version;
  }

  @JsonProperty("_seq_no")
  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Override
  public Integer sequenceNumber() {
    return sequenceNumber;
  }

  @JsonProperty("_primary_term")
  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Override
  public Integer primaryTerm() {
    return primaryTerm;
  }

  @JsonProperty("error")
  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Override
  public ApiError.Error error() {
    return error;
  }

  /**
   * Serialized under the key "status" beside "error", so an error body and its status code appear
   * as sibling properties.
   */
  @JsonProperty("status")
  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Override
  public Integer errorStatus() {
    return errorStatus;
  }

  @Override
  public String toString() {
    return "DetectorStatusResponse{" +
        "id=" + id +
        ", version=" + version +
        ", sequenceNumber=" + sequenceNumber +
        ", primaryTerm=" + primaryTerm +
        ", error=" + error +
        ", errorStatus=" + errorStatus +
        "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DetectorStatusResponse) {
      DetectorStatusResponse that = (DetectorStatusResponse) o;
      // Each field is compared null-safely: two nulls match, a null and a value never do, and
      // otherwise the field's equals decides; the other side is read through its accessors, so any
      // DetectorStatusResponse subclass can be equal.
      return (this.id == null ? that.id() == null : this.id.equals(that.id())) &&
          (this.version == null ? that.version() == null : this.version.equals(that.version())) &&
          (this.sequenceNumber == null ? that.sequenceNumber() == null : this.sequenceNumber.equals(that.sequenceNumber())) &&
          (this.primaryTerm == null ? that.primaryTerm() == null : this.primaryTerm.equals(that.primaryTerm())) &&
          (this.error == null ? that.error() == null : this.error.equals(that.error())) &&
          (this.errorStatus == null ? that.errorStatus() == null : this.errorStatus.equals(that.errorStatus()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // A null field contributes 0, so for an all-null response each step reduces to h = h * 1000003
    // and the result is 1 multiplied by 1000003 six times with int wraparound, the same for every
    // all-null instance.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= (version == null) ? 0 : version.hashCode();
    h$ *= 1000003;
    h$ ^= (sequenceNumber == null) ? 0 : sequenceNumber.hashCode();
    h$ *= 1000003;
    h$ ^= (primaryTerm == null) ? 0 : primaryTerm.hashCode();
    h$ *= 1000003;
    h$ ^= (error == null) ? 0 : error.hashCode();
    h$ *= 1000003;
    h$ ^= (errorStatus == null) ? 0 : errorStatus.hashCode();
    return h$;
  }

  /**
   * Plain mutable holder: setters may be called in any order, repeated calls overwrite, and
   * passing null clears a field.
   */
  static final class Builder extends DetectorStatusResponse.Builder {
    private String id;
    private Integer version;
    private Integer sequenceNumber;
    private Integer primaryTerm;
    private ApiError.Error error;
    private Integer errorStatus;
    Builder() {
    }
    @Override
    public DetectorStatusResponse.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public DetectorStatusResponse.Builder version(Integer version) {
      this.version = version;
      return this;
    }
    @Override
    public DetectorStatusResponse.Builder sequenceNumber(Integer sequenceNumber) {
      this.sequenceNumber = sequenceNumber;
      return this;
    }
    @Override
    public DetectorStatusResponse.Builder primaryTerm(Integer primaryTerm) {
      this.primaryTerm = primaryTerm;
      return this;
    }
    @Override
    public DetectorStatusResponse.Builder error(ApiError.Error error) {
      this.error = error;
      return this;
    }
    @Override
    public DetectorStatusResponse.Builder errorStatus(Integer errorStatus) {
      this.errorStatus = errorStatus;
      return this;
    }
    @Override
    public DetectorStatusResponse build() {
      // Never throws; an empty builder yields a response whose accessors all return null.
      return new AutoValue_DetectorStatusResponse(
          this.id,
          this.version,
          this.sequenceNumber,
          this.primaryTerm,
          this.error,
          this.errorStatus);
    }
  }

}

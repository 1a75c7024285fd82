/*
 * Holds a detector status reply as an immutable value whose accessors map to "_id", "_version",
 * "_seq_no", "_primary_term", "error" and "status". Every property is optional: the Builder's
 * setters accept null and build() performs no checks, so an untouched builder yields an instance
 * with all fields null. Each accessor is marked NON_NULL, so null fields are left out when the
 * value is written as JSON. The error field holds an ApiError.Error, so equals and hashCode here
 * rely on that type's value-based versions.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_DetectorStatusResponse extends DetectorStatusResponse {

  private final @Nullable String id;

  private final @Nullable Integer version;

  private final @Nullable Integer sequenceNumber;

  private final @Nullable Integer primaryTerm;

  /**
   * Nested error detail. It may be null, for example when the reply reports no error.
   */
  private final @Nullable ApiError.Error error;

  /**
   * Serialised under the JSON key "status", not under its Java name.
   */
  private final @Nullable Integer errorStatus;

  /**
   * Private; only build() calls it, and nothing is validated because every field may be null.
   */
  private AutoValue_DetectorStatusResponse(
      @Nullable String id,
      @Nullable Integer version,
      @Nullable Integer sequenceNumber,
      @Nullable Integer primaryTerm,
      @Nullable ApiError.Error error,
      @Nullable Integer errorStatus) {
    this.id = id;
    this.version = version;
    this.sequenceNumber = sequenceNumber;
    this.primaryTerm = primaryTerm;
    this.error = error;
    this.errorStatus = errorStatus;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(value = "_id")
  @Override
  public @Nullable String id() {
    return id;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(value = "_version")
  @Override
  public @Nullable Integer version() {
    return version;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(value = "_seq_no")
  @Override
  public @Nullable Integer sequenceNumber() {
    return sequenceNumber;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(value = "_primary_term")
  @Override
  public @Nullable Integer primaryTerm() {
    return primaryTerm;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(value = "error")
  @Override
  public @Nullable ApiError.Error error() {
    return error;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(value = "status")
  @Override
  public @Nullable Integer errorStatus() {
    return errorStatus;
  }

  @Override
  public String toString() {
    return "DetectorStatusResponse{"
        + "id=" + id + ", "
        + "version=" + version + ", "
        + "sequenceNumber=" + sequenceNumber + ", "
        + "primaryTerm=" + primaryTerm + ", "
        + "error=" + error + ", "
        + "errorStatus=" + errorStatus
        + "}";
  }

  /**
   * Compares against any DetectorStatusResponse through its accessors, checking each field
   * null-safely. Integer values compare with equals, so two replies with version 3 match even if
   * they hold different Integer objects.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DetectorStatusResponse) {
      DetectorStatusResponse that = (DetectorStatusResponse) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
           && (this.version == null ? that.version() == null : this.version.equals(that.version()))
           && (this.sequenceNumber == null ? that.sequenceNumber() == null : this.sequenceNumber.equals(that.sequenceNumber()))
           && (this.primaryTerm == null ? that.primaryTerm() == null : this.primaryTerm.equals(that.primaryTerm()))
           && (this.error == null ? that.error() == null : this.error.equals(that.error()))
           && (this.errorStatus == null ? that.errorStatus() == null : this.errorStatus.equals(that.errorStatus()));
    }
    return false;
  }

  /**
   * Mixes the fields in the same order as equals, with null contributing 0. For an all-null
   * instance every XOR adds 0, so the result is 1 multiplied by 1000003 six times, with int
   * overflow wrapping.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (this.id == null) ? 0 : this.id.hashCode();
    h$ *= 1000003;
    h$ ^= (this.version == null) ? 0 : this.version.hashCode();
    h$ *= 1000003;
    h$ ^= (this.sequenceNumber == null) ? 0 : this.sequenceNumber.hashCode();
    h$ *= 1000003;
    h$ ^= (this.primaryTerm == null) ? 0 : this.primaryTerm.hashCode();
    h$ *= 1000003;
    h$ ^= (this.error == null) ? 0 : this.error.hashCode();
    h$ *= 1000003;
    h$ ^= (this.errorStatus == null) ? 0 : this.errorStatus.hashCode();
    return h$;
  }

  /**
   * There are no required fields, so this builder keeps no "set" markers, and any field never
   * assigned simply stays null.
   */
  static final class Builder extends DetectorStatusResponse.Builder {
    private String id;
    private Integer version;
    private Integer sequenceNumber;
    private Integer primaryTerm;
    private ApiError.Error error;
    private Integer errorStatus;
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
    /**
     * Never throws. Calling it twice on the same builder gives two equal instances.
     */
    @Override
    public DetectorStatusResponse build() {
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

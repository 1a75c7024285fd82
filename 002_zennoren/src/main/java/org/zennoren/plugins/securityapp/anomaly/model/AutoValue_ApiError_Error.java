/*
 * Holds one error entry from an API error reply as an immutable value. Jackson property names map
 * each accessor to its JSON key, such as "root_cause" and "index_uuid". A Builder collects values
 * through chained setters and rejects a null type or reason at once. build() then confirms both
 * are set before calling the private constructor, so every built instance has a non-null type and
 * reason. rootCauses nests further Error values, so equals, hashCode and toString recurse into
 * that list.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_ApiError_Error extends ApiError.Error {

  /**
   * Nested errors read from "root_cause". May be null, and null stays distinct from an empty list:
   * null hashes to 0, while an empty List hashes to 1 under the List contract.
   */
  private final @Nullable List<ApiError.Error> rootCauses;

  /**
   * Required. It is never null in a built instance, because both the type setter and build()
   * refuse null.
   */
  private final String type;

  private final String reason;

  private final @Nullable String index;

  private final @Nullable String indexUuid;

  private final @Nullable String resourceId;

  private final @Nullable String resourceType;

  /**
   * Private, so instances come only from Builder.build(), which has already checked the required
   * fields. The constructor itself checks nothing.
   */
  private AutoValue_ApiError_Error(
      @Nullable List<ApiError.Error> rootCauses,
      String type,
      String reason,
      @Nullable String index,
      @Nullable String indexUuid,
      @Nullable String resourceId,
      @Nullable String resourceType) {
    this.rootCauses = rootCauses;
    this.type = type;
    this.reason = reason;
    this.index = index;
    this.indexUuid = indexUuid;
    this.resourceId = resourceId;
    this.resourceType = resourceType;
  }

  @JsonProperty(value = "root_cause")
  @Override
  public @Nullable List<ApiError.Error> rootCauses() {
    return rootCauses;
  }

  @JsonProperty(value = "type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(value = "reason")
  @Override
  public String reason() {
    return reason;
  }

  @JsonProperty(value = "index")
  @Override
  public @Nullable String index() {
    return index;
  }

  @JsonProperty(value = "index_uuid")
  @Override
  public @Nullable String indexUuid() {
    return indexUuid;
  }

  /**
   * NON_NULL drops the "resource.id" key from serialised output when the value is null. The dotted
   * name is one literal key, not a nested path.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(value = "resource.id")
  @Override
  public @Nullable String resourceId() {
    return resourceId;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(value = "resource.type")
  @Override
  public @Nullable String resourceType() {
    return resourceType;
  }

  @Override
  public String toString() {
    return "Error{"
        + "rootCauses=" + rootCauses + ", "
        + "type=" + type + ", "
        + "reason=" + reason + ", "
        + "index=" + index + ", "
        + "indexUuid=" + indexUuid + ", "
        + "resourceId=" + resourceId + ", "
        + "resourceType=" + resourceType
        + "}";
  }

  /**
   * Accepts any ApiError.Error and reads the other side through its accessors, so a different
   * implementation with the same values compares equal. Nullable fields treat null against null as
   * equal. type and reason are dereferenced directly because they are never null here.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ApiError.Error) {
      ApiError.Error that = (ApiError.Error) o;
      return (this.rootCauses == null ? that.rootCauses() == null : this.rootCauses.equals(that.rootCauses()))
           && this.type.equals(that.type())
           && this.reason.equals(that.reason())
           && (this.index == null ? that.index() == null : this.index.equals(that.index()))
           && (this.indexUuid == null ? that.indexUuid() == null : this.indexUuid.equals(that.indexUuid()))
           && (this.resourceId == null ? that.resourceId() == null : this.resourceId.equals(that.resourceId()))
           && (this.resourceType == null ? that.resourceType() == null : this.resourceType.equals(that.resourceType()));
    }
    return false;
  }

  /**
   * Starts at 1; for each field, in the same order as equals, multiplies by 1000003 and XORs in
   * that field's hash, with null contributing 0. With rootCauses null, the first step gives 1 *
   * 1000003 = 1000003, and XOR with 0 leaves 1000003.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (this.rootCauses == null) ? 0 : this.rootCauses.hashCode();
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.reason.hashCode();
    h$ *= 1000003;
    h$ ^= (this.index == null) ? 0 : this.index.hashCode();
    h$ *= 1000003;
    h$ ^= (this.indexUuid == null) ? 0 : this.indexUuid.hashCode();
    h$ *= 1000003;
    h$ ^= (this.resourceId == null) ? 0 : this.resourceId.hashCode();
    h$ *= 1000003;
    h$ ^= (this.resourceType == null) ? 0 : this.resourceType.hashCode();
    return h$;
  }

  /**
   * Mutable collector. type and reason start null, which marks them as not yet set; the optional
   * fields accept null freely.
   */
  static final class Builder extends ApiError.Error.Builder {
    private List<ApiError.Error> rootCauses;
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable String reason;
    private String index;
    private String indexUuid;
    private String resourceId;
    private String resourceType;
    @Override
    public ApiError.Error.Builder rootCauses(List<ApiError.Error> rootCauses) {
      this.rootCauses = rootCauses;
      return this;
    }
    @Override
    public ApiError.Error.Builder type(String type) {
      // Rejecting null here makes the failure surface at the faulty call rather than later in
      // build().
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ApiError.Error.Builder reason(String reason) {
      if (reason == null) {
        throw new NullPointerException("Null reason");
      }
      this.reason = reason;
      return this;
    }
    @Override
    public ApiError.Error.Builder index(String index) {
      this.index = index;
      return this;
    }
    @Override
    public ApiError.Error.Builder indexUuid(String indexUuid) {
      this.indexUuid = indexUuid;
      return this;
    }
    @Override
    public ApiError.Error.Builder resourceId(String resourceId) {
      this.resourceId = resourceId;
      return this;
    }
    @Override
    public ApiError.Error.Builder resourceType(String resourceType) {
      this.resourceType = resourceType;
      return this;
    }
    @Override
    public ApiError.Error build() {
      // Names every missing required property in one message. If neither is set, the message reads
      // "Missing required properties: type reason".
      if (this.type == null
          || this.reason == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.reason == null) {
          missing.append(" reason");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The rootCauses list is stored by reference, so later changes to the caller's list show
      // through in the built value. The builder keeps its state, so calling build() again yields
      // an equal instance.
      return new AutoValue_ApiError_Error(
          this.rootCauses,
          this.type,
          this.reason,
          this.index,
          this.indexUuid,
          this.resourceId,
          this.resourceType);
    }
  }

}

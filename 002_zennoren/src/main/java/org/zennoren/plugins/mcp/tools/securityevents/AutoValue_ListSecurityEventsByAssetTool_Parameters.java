/*
 * Immutable filter for listing security events by asset: a required set of asset ids, an optional
 * status string and an optional limit. The nested Builder collects the values, rejects a null
 * asset set immediately, and still reports it as missing in build() if it was never set. equals
 * and hashCode cover all three properties, and a null optional matches only another null. The JSON
 * annotations give the wire names and the descriptions shown to callers, while the validation
 * annotations mark limit as 1 to 100.
 */
package org.zennoren.plugins.mcp.tools.securityevents;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.ws.rs.DefaultValue;

import java.util.Set;

final class AutoValue_ListSecurityEventsByAssetTool_Parameters extends ListSecurityEventsByAssetTool.Parameters {

  /**
   * Stored exactly as the builder received it, with no copy, so later changes the caller makes to
   * that set show through here.
   */
  private final Set<String> assetIds;

  private final @Nullable String status;

  private final @Nullable @Min(1) @Max(100) Integer limit;

  private AutoValue_ListSecurityEventsByAssetTool_Parameters(
      Set<String> assetIds,
      @Nullable String status,
      @Nullable @Min(1) @Max(100) Integer limit) {
    this.assetIds = assetIds;
    this.status = status;
    this.limit = limit;
  }

  @JsonPropertyDescription("List of asset IDs to filter by")
  @JsonProperty(value = "asset_ids")
  @Override
  public Set<String> assetIds() {
    return assetIds;
  }

  @JsonPropertyDescription("Filter by event status (NEW, INVESTIGATING, FALSE_POSITIVE, CLOSED)")
  @JsonProperty(value = "status")
  @Nullable
  @Override
  public String status() {
    return status;
  }

  @JsonPropertyDescription("Maximum number of events to return (default: 20, max: 100)")
  @JsonProperty(value = "limit")
  @Nullable
  @DefaultValue("20")
  @Min(1)
  @Max(100)
  @Override
  public Integer limit() {
    return limit;
  }

  @Override
  public String toString() {
    return "Parameters{"
        + "assetIds=" + assetIds + ", "
        + "status=" + status + ", "
        + "limit=" + limit
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ListSecurityEventsByAssetTool.Parameters) {
      ListSecurityEventsByAssetTool.Parameters that = (ListSecurityEventsByAssetTool.Parameters) o;
      // The other side is read through its accessors, so equality holds against any Parameters
      // implementation with the same values.
      return this.assetIds.equals(that.assetIds())
          && (this.status == null ? that.status() == null : this.status.equals(that.status()))
          && (this.limit == null ? that.limit() == null : this.limit.equals(that.limit()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // For each field in turn, the running value is multiplied by 1000003 and then XORed with the
    // field's hash, using 0 for a null. For example, an empty set (hash 0) with null status and
    // limit gives 1 multiplied by 1000003 three times, with int overflow wrapping.
    h *= 1000003;
    h ^= this.assetIds.hashCode();
    h *= 1000003;
    h ^= (this.status == null) ? 0 : this.status.hashCode();
    h *= 1000003;
    h ^= (this.limit == null) ? 0 : this.limit.hashCode();
    return h;
  }

  static final class Builder extends ListSecurityEventsByAssetTool.Parameters.Builder {
    private @org.jspecify.annotations.Nullable Set<String> assetIds;
    private String status;
    private @Nullable @Min(1) @Max(100) Integer limit;
    @Override
    public ListSecurityEventsByAssetTool.Parameters.Builder assetIds(Set<String> assetIds) {
      // A null set fails here at once with NullPointerException rather than waiting for build().
      if (assetIds == null) {
        throw new NullPointerException("Null assetIds");
      }
      this.assetIds = assetIds;
      return this;
    }
    @Override
    public ListSecurityEventsByAssetTool.Parameters.Builder status(@Nullable String status) {
      this.status = status;
      return this;
    }
    @Override
    public ListSecurityEventsByAssetTool.Parameters.Builder limit(@Nullable Integer limit) {
      this.limit = limit;
      return this;
    }
    @Override
    public ListSecurityEventsByAssetTool.Parameters build() {
      // Only assetIds is required; status and limit stay null when never set.
      if (this.assetIds == null) {
        String missing = " assetIds";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ListSecurityEventsByAssetTool_Parameters(
          this.assetIds,
          this.status,
          this.limit);
    }
  }

}

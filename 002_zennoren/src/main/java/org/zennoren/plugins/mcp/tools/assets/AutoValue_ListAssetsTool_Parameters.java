/*
 * Holds the three inputs of the asset-listing tool as an immutable value: output format, an
 * optional sort-by-risk flag and an optional row limit. Instances come only from the nested
 * Builder, which needs an output format and leaves the other two possibly null. A null format
 * fails when it is set, and an unset format fails at build. equals and hashCode compare all three
 * values, and a null field matches only another null.
 */
package org.zennoren.plugins.mcp.tools.assets;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.ws.rs.DefaultValue;

import org.zennoren.mcp.server.OutputBuilder;

final class AutoValue_ListAssetsTool_Parameters extends ListAssetsTool.Parameters {

  private final OutputBuilder.OutputFormat outputFormat;

  private final @Nullable Boolean sortByRisk;

  /**
   * The 1 to 100 bounds are annotations only: nothing in this class checks them, and the listing
   * tool itself caps values above 100.
   */
  private final @Nullable @Min(1) @Max(100) Integer limit;

  private AutoValue_ListAssetsTool_Parameters(
      OutputBuilder.OutputFormat outputFormat,
      @Nullable Boolean sortByRisk,
      @Nullable @Min(1) @Max(100) Integer limit) {
    this.outputFormat = outputFormat;
    this.sortByRisk = sortByRisk;
    this.limit = limit;
  }

  @JsonPropertyDescription("Output format: TABLE, LIST, or CSV (default: TABLE)")
  @JsonProperty(value = "output_format")
  @DefaultValue("TABLE")
  @Override
  public OutputBuilder.OutputFormat outputFormat() {
    return outputFormat;
  }

  @JsonPropertyDescription("If true, sorts assets by risk score descending (highest first). Default: false")
  @JsonProperty(value = "sort_by_risk")
  @DefaultValue("false")
  @Nullable
  @Override
  public Boolean sortByRisk() {
    return sortByRisk;
  }

  @JsonPropertyDescription("Maximum number of assets to return (default: 20, max: 100)")
  @JsonProperty(value = "limit")
  @DefaultValue("20")
  @Min(1)
  @Max(100)
  @Nullable
  @Override
  public Integer limit() {
    return limit;
  }

  @Override
  public String toString() {
    return "Parameters{"
        + "outputFormat=" + outputFormat + ", "
        + "sortByRisk=" + sortByRisk + ", "
        + "limit=" + limit
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Parameters implementation and reads the other side through its accessors, not
    // its fields.
    if (o instanceof ListAssetsTool.Parameters) {
      ListAssetsTool.Parameters that = (ListAssetsTool.Parameters) o;
      // outputFormat cannot be null here, because the private constructor is reached only through
      // build(), which rejects a missing format.
      return this.outputFormat.equals(that.outputFormat())
          && (this.sortByRisk == null ? that.sortByRisk() == null : this.sortByRisk.equals(that.sortByRisk()))
          && (this.limit == null ? that.limit() == null : this.limit.equals(that.limit()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by 1000003 and XORs in one field's hash, with a null
    // field adding 0. So two values with equal fields give equal hashes, as equals needs.
    int h = 1;
    h *= 1000003;
    h ^= this.outputFormat.hashCode();
    h *= 1000003;
    h ^= (this.sortByRisk == null) ? 0 : this.sortByRisk.hashCode();
    h *= 1000003;
    h ^= (this.limit == null) ? 0 : this.limit.hashCode();
    return h;
  }

  static final class Builder extends ListAssetsTool.Parameters.Builder {
    private OutputBuilder.@org.jspecify.annotations.Nullable OutputFormat outputFormat;
    /**
     * These start null. ListAssetsTool.Parameters.Builder.create() presets all three before any
     * JSON values are applied.
     */
    private Boolean sortByRisk;
    @Min(1) @Max(100) private Integer limit;
    Builder() {
    }
    @Override
    public ListAssetsTool.Parameters.Builder outputFormat(OutputBuilder.OutputFormat outputFormat) {
      // A null is rejected when set, so build() only ever sees an unset format, never a format
      // cleared to null.
      if (outputFormat == null) {
        throw new NullPointerException("Null outputFormat");
      }
      this.outputFormat = outputFormat;
      return this;
    }
    @Override
    public ListAssetsTool.Parameters.Builder sortByRisk(@Nullable Boolean sortByRisk) {
      this.sortByRisk = sortByRisk;
      return this;
    }
    @Override
    public ListAssetsTool.Parameters.Builder limit(@Nullable Integer limit) {
      this.limit = limit;
      return this;
    }
    @Override
    public ListAssetsTool.Parameters build() {
      if (this.outputFormat == null) {
        // The message lists each missing name after a space. With one required property it reads
        // "Missing required properties: outputFormat".
        String missing = "";
        missing += " outputFormat";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ListAssetsTool_Parameters(
          this.outputFormat,
          this.sortByRisk,
          this.limit);
    }
  }

}

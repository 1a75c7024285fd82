/*
 * Immutable value behind DescribeAssetsTool.Parameters that holds one list of asset ids,
 * serialized by Jackson as ids. Instances come only from Builder.build, which rejects a list that
 * was never set; equality and hashing depend on the list alone.
 */
package org.zennoren.plugins.mcp.tools.assets;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

final class AutoValue_DescribeAssetsTool_Parameters extends DescribeAssetsTool.Parameters {

  private final @NotEmpty List<String> ids;

  private AutoValue_DescribeAssetsTool_Parameters(
      @NotEmpty List<String> ids) {
    this.ids = ids;
  }

  @JsonPropertyDescription("List of asset IDs to describe")
  @JsonProperty("ids")
  @NotEmpty
  @Override
  public List<String> ids() {
    return ids;
  }

  @Override
  public String toString() {
    return "Parameters{"
        + "ids=" + ids
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Parameters implementation and compares through its ids() accessor, not only
    // instances of this class.
    if (o instanceof DescribeAssetsTool.Parameters) {
      DescribeAssetsTool.Parameters that = (DescribeAssetsTool.Parameters) o;
      return this.ids.equals(that.ids());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For this single field the result is 1000003 ^ ids.hashCode(); an empty list has hash 1,
    // which gives 1000002, and lists equal under equals hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= ids.hashCode();
    return h$;
  }

  static final class Builder extends DescribeAssetsTool.Parameters.Builder {
    private @org.jspecify.annotations.Nullable List<String> ids;
    Builder() {
    }
    @Override
    public DescribeAssetsTool.Parameters.Builder ids(List<String> ids) {
      // Throws NullPointerException at the setter, so build() can only see a null list when ids()
      // was never called.
      if (ids == null) {
        throw new NullPointerException("Null ids");
      }
      this.ids = ids;
      return this;
    }
    @Override
    public DescribeAssetsTool.Parameters build() {
      if (this.ids == null) {
        String missing = " ids";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_DescribeAssetsTool_Parameters(
          this.ids);
    }
  }

}

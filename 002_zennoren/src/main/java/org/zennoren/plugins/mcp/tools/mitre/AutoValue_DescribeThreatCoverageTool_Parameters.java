/*
 * Immutable value for a tool parameter type that has no properties. The nested builder's build()
 * creates a new instance each time, toString is always "Parameters{}", and hashCode is the
 * constant 1.
 */
package org.zennoren.plugins.mcp.tools.mitre;

import org.jspecify.annotations.Nullable;

final class AutoValue_DescribeThreatCoverageTool_Parameters extends DescribeThreatCoverageTool.Parameters {

  private AutoValue_DescribeThreatCoverageTool_Parameters() {
  }

  @Override
  public String toString() {
    return "Parameters{"
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // With no fields to compare, any Parameters instance counts as equal, which keeps equals
    // consistent with the constant hash.
    if (o instanceof DescribeThreatCoverageTool.Parameters) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    return h;
  }

  static final class Builder extends DescribeThreatCoverageTool.Parameters.Builder {
    Builder() {
    }
    @Override
    public DescribeThreatCoverageTool.Parameters build() {
      return new AutoValue_DescribeThreatCoverageTool_Parameters();
    }
  }

}

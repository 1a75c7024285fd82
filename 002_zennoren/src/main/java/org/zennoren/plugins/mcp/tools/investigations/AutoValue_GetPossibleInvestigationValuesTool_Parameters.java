/*
 * Represents a parameter set with no values: every instance equals any
 * GetPossibleInvestigationValuesTool.Parameters, hashes to 1 and prints "Parameters{}".
 */
package org.zennoren.plugins.mcp.tools.investigations;

import org.jspecify.annotations.Nullable;

final class AutoValue_GetPossibleInvestigationValuesTool_Parameters extends GetPossibleInvestigationValuesTool.Parameters {

  private AutoValue_GetPossibleInvestigationValuesTool_Parameters() {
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
    if (o instanceof GetPossibleInvestigationValuesTool.Parameters) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    return h;
  }

  static final class Builder extends GetPossibleInvestigationValuesTool.Parameters.Builder {
    Builder() {
    }
    /**
     * No setters are needed; each call returns a new, equal instance.
     */
    @Override
    public GetPossibleInvestigationValuesTool.Parameters build() {
      return new AutoValue_GetPossibleInvestigationValuesTool_Parameters();
    }
  }

}

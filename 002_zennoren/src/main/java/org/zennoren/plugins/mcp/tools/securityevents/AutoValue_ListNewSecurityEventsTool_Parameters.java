/*
 * Immutable value for a parameter type that has no properties. Its Builder only constructs a new
 * empty instance, toString is always "Parameters{}", and the hash is fixed at 1.
 */
package org.zennoren.plugins.mcp.tools.securityevents;

import org.jspecify.annotations.Nullable;

final class AutoValue_ListNewSecurityEventsTool_Parameters extends ListNewSecurityEventsTool.Parameters {

  private AutoValue_ListNewSecurityEventsTool_Parameters() {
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
    // No state exists to differ, so every Parameters object compares equal; this matches the
    // constant hash below.
    if (o instanceof ListNewSecurityEventsTool.Parameters) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    return h;
  }

  static final class Builder extends ListNewSecurityEventsTool.Parameters.Builder {
    Builder() {
    }
    @Override
    public ListNewSecurityEventsTool.Parameters build() {
      return new AutoValue_ListNewSecurityEventsTool_Parameters();
    }
  }

}

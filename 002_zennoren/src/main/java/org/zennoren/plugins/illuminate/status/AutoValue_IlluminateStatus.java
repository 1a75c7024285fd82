/*
 * Immutable value holding the two Illuminate status flags, built through the nested Builder, which
 * refuses to build until both flags are set. Equality, hashing and the string form all use both
 * flags.
 */
package org.zennoren.plugins.illuminate.status;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_IlluminateStatus extends IlluminateStatus {

  private final boolean deprecatedIlluminateEnabled;

  private final boolean illuminateEnabled;

  private AutoValue_IlluminateStatus(
      boolean deprecatedIlluminateEnabled,
      boolean illuminateEnabled) {
    this.deprecatedIlluminateEnabled = deprecatedIlluminateEnabled;
    this.illuminateEnabled = illuminateEnabled;
  }

  @JsonProperty("deprecated_illuminate_enabled")
  @Override
  public boolean deprecatedIlluminateEnabled() {
    return deprecatedIlluminateEnabled;
  }

  @JsonProperty("illuminate_enabled")
  @Override
  public boolean illuminateEnabled() {
    return illuminateEnabled;
  }

  @Override
  public String toString() {
    return "IlluminateStatus{"
        + "deprecatedIlluminateEnabled=" + deprecatedIlluminateEnabled + ", "
        + "illuminateEnabled=" + illuminateEnabled
        + "}";
  }

  /**
   * Accepts any IlluminateStatus, not only this class, and compares through its accessors, so two
   * statuses with the same two flags are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof IlluminateStatus) {
      IlluminateStatus that = (IlluminateStatus) o;
      return this.deprecatedIlluminateEnabled == that.deprecatedIlluminateEnabled()
          && this.illuminateEnabled == that.illuminateEnabled();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the flags in declared order, multiplying by 1000003 before each XOR so that swapping
    // the two flag values changes the hash. 1231 and 1237 are the values Boolean.hashCode gives
    // for true and false.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= deprecatedIlluminateEnabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= illuminateEnabled ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends IlluminateStatus.Builder {
    private boolean deprecatedIlluminateEnabled;
    private boolean illuminateEnabled;
    /**
     * One bit per property: bit 1 is set once deprecatedIlluminateEnabled is set, and bit 2 once
     * illuminateEnabled is set. A primitive boolean has no null that could show it was left unset.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public IlluminateStatus.Builder deprecatedIlluminateEnabled(boolean deprecatedIlluminateEnabled) {
      this.deprecatedIlluminateEnabled = deprecatedIlluminateEnabled;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public IlluminateStatus.Builder illuminateEnabled(boolean illuminateEnabled) {
      this.illuminateEnabled = illuminateEnabled;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public IlluminateStatus build() {
      // Both bits set gives 3. With only illuminateEnabled set, set$0 is 2, the first test adds "
      // deprecatedIlluminateEnabled", and build throws "Missing required properties:
      // deprecatedIlluminateEnabled".
      if (set$0 != 3) {
        String missing = "";
        if ((set$0 & 1) == 0) {
          missing += " deprecatedIlluminateEnabled";
        }
        if ((set$0 & 2) == 0) {
          missing += " illuminateEnabled";
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_IlluminateStatus(
          this.deprecatedIlluminateEnabled,
          this.illuminateEnabled);
    }
  }

}

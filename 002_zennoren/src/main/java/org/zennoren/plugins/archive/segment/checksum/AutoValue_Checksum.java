/*
 * Concrete Checksum that pairs an optional checksum string, serialized as "checksum", with a
 * required Type, serialized as "checksum_type". Equality and hashing treat a null checksum as a
 * valid value.
 */
package org.zennoren.plugins.archive.segment.checksum;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_Checksum extends Checksum {

  private final @Nullable String checksum;

  private final Type type;

  AutoValue_Checksum(
      @Nullable String checksum,
      Type type) {
    // Only the type is null-checked, so a missing checksum value is allowed and stored as null.
    this.checksum = checksum;
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
  }

  @JsonProperty("checksum")
  @Override
  @Nullable
  public String checksum() {
    return checksum;
  }

  @JsonProperty("checksum_type")
  @Override
  public Type type() {
    return type;
  }

  @Override
  public String toString() {
    return "Checksum{"
        + "checksum=" + checksum + ", "
        + "type=" + type
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Checksum) {
      Checksum that = (Checksum) o;
      // Two instances whose checksums are both null and whose types match compare equal.
      return (this.checksum == null ? that.checksum() == null : this.checksum.equals(that.checksum()))
          && this.type.equals(that.type());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null checksum contributes 0 to the hash, which matches how equals treats two nulls.
    h$ ^= (checksum == null) ? 0 : checksum.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    return h$;
  }

}

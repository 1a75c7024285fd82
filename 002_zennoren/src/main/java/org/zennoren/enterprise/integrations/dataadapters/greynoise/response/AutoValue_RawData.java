/*
 * Holds the raw observation parts of a lookup result as one immutable value: scan entries, an HTTP
 * block, and lists of JA3 and HASSH fingerprints, any of which may be null. Values come only from
 * the nested Builder, whose build passes whatever the setters stored, with unset parts left null,
 * to the private constructor. The accessors carry Jackson names, so the value serializes under
 * "scan", "http", "ja3" and "hassh". Equality and hashing cover all four parts with null-aware
 * checks.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_RawData extends RawData {

  private final @Nullable java.util.List<Scan> scan;

  private final @Nullable Http http;

  private final @Nullable java.util.List<JA3> ja3;

  private final @Nullable java.util.List<HASSH> hassh;

  private AutoValue_RawData(
      @Nullable java.util.List<Scan> scan,
      @Nullable Http http,
      @Nullable java.util.List<JA3> ja3,
      @Nullable java.util.List<HASSH> hassh) {
    this.scan = scan;
    this.http = http;
    this.ja3 = ja3;
    this.hassh = hassh;
  }

  @JsonProperty("scan")
  @Override
  public @Nullable java.util.List<Scan> scan() {
    return scan;
  }

  @JsonProperty("http")
  @Override
  public @Nullable Http http() {
    return http;
  }

  @JsonProperty("ja3")
  @Override
  public @Nullable java.util.List<JA3> ja3() {
    return ja3;
  }

  @JsonProperty("hassh")
  @Override
  public @Nullable java.util.List<HASSH> hassh() {
    return hassh;
  }

  @Override
  public String toString() {
    return "RawData{"
         + "scan=" + scan + ", "
         + "http=" + http + ", "
         + "ja3=" + ja3 + ", "
         + "hassh=" + hassh
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    // Identity shortcut; it also makes a value equal to itself when every part is null.
    if (o == this) {
      return true;
    }
    // The check tests against the abstract RawData type and reads the other side through its
    // accessors, so any RawData with equal parts counts as equal. A null argument fails instanceof
    // and returns false.
    if (o instanceof RawData) {
      RawData that = (RawData) o;
      return (this.scan == null ? that.scan() == null : this.scan.equals(that.scan()))
           && (this.http == null ? that.http() == null : this.http.equals(that.http()))
           && (this.ja3 == null ? that.ja3() == null : this.ja3.equals(that.ja3()))
           && (this.hassh == null ? that.hassh() == null : this.hassh.equals(that.hassh()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each part in declaration order multiplies by 1000003 and XORs in that
    // part's hash, with null counting as 0. Because order matters, the same list stored as scan or
    // as hassh gives different hashes. Keep this in step with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (scan == null) ? 0 : scan.hashCode();
    h$ *= 1000003;
    h$ ^= (http == null) ? 0 : http.hashCode();
    h$ *= 1000003;
    h$ ^= (ja3 == null) ? 0 : ja3.hashCode();
    h$ *= 1000003;
    h$ ^= (hassh == null) ? 0 : hassh.hashCode();
    return h$;
  }

  /**
   * No property is required here, so build never throws, and any part whose setter was never
   * called stays null.
   */
  static final class Builder extends RawData.Builder {
    private java.util.List<Scan> scan;
    private Http http;
    private java.util.List<JA3> ja3;
    private java.util.List<HASSH> hassh;
    @Override
    public RawData.Builder scan(@Nullable java.util.List<Scan> scan) {
      this.scan = scan;
      return this;
    }
    @Override
    public RawData.Builder http(@Nullable Http http) {
      this.http = http;
      return this;
    }
    @Override
    public RawData.Builder ja3(@Nullable java.util.List<JA3> ja3) {
      this.ja3 = ja3;
      return this;
    }
    @Override
    public RawData.Builder hassh(@Nullable java.util.List<HASSH> hassh) {
      this.hassh = hassh;
      return this;
    }
    @Override
    public RawData build() {
      return new AutoValue_RawData(
          this.scan,
          this.http,
          this.ja3,
          this.hassh);
    }
  }

}

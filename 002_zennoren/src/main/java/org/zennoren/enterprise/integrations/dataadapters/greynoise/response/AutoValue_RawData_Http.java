/*
 * Holds the HTTP request paths and user-agent strings recorded for an address, both as optional
 * string lists. The plural Java names map to the singular JSON keys "path" and "useragent". The
 * nested Builder has no required values. Equality and hashing treat null as a distinct value.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_RawData_Http extends RawData.Http {

  private final @Nullable java.util.List<String> paths;

  private final @Nullable java.util.List<String> userAgents;

  private AutoValue_RawData_Http(
      @Nullable java.util.List<String> paths,
      @Nullable java.util.List<String> userAgents) {
    this.paths = paths;
    this.userAgents = userAgents;
  }

  /**
   * The JSON key is singular while the accessor is plural. Renaming either one changes what is
   * written under this key.
   */
  @JsonProperty("path")
  @Override
  public @Nullable java.util.List<String> paths() {
    return paths;
  }

  @JsonProperty("useragent")
  @Override
  public @Nullable java.util.List<String> userAgents() {
    return userAgents;
  }

  @Override
  public String toString() {
    return "Http{"
         + "paths=" + paths + ", "
         + "userAgents=" + userAgents
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RawData.Http) {
      RawData.Http that = (RawData.Http) o;
      // Two nulls count as equal, but null and an empty list do not.
      return (this.paths == null ? that.paths() == null : this.paths.equals(that.paths()))
           && (this.userAgents == null ? that.userAgents() == null : this.userAgents.equals(that.userAgents()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each list's hash is folded in with multiply-by-1000003 then XOR, with null counting as 0,
    // paths first.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (paths == null) ? 0 : paths.hashCode();
    h$ *= 1000003;
    h$ ^= (userAgents == null) ? 0 : userAgents.hashCode();
    return h$;
  }

  /**
   * Build never fails: paths and userAgents that were never set stay null.
   */
  static final class Builder extends RawData.Http.Builder {
    private java.util.List<String> paths;
    private java.util.List<String> userAgents;
    @Override
    public RawData.Http.Builder paths(@Nullable java.util.List<String> paths) {
      this.paths = paths;
      return this;
    }
    @Override
    public RawData.Http.Builder userAgents(@Nullable java.util.List<String> userAgents) {
      this.userAgents = userAgents;
      return this;
    }
    @Override
    public RawData.Http build() {
      return new AutoValue_RawData_Http(
          this.paths,
          this.userAgents);
    }
  }

}

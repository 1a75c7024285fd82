/*
 * An immutable pair of the newest hub version and a list of required Graylog versions, serialized
 * as latest_version and required_gl_version. Either may be null. Equality and hashing treat two
 * nulls as equal. The Builder only stores what it is given and checks nothing, so an unset field
 * ends up as null.
 */
package org.zennoren.plugins.illuminate.illuminatehub;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.zafarkhaja.semver.Version;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_LatestIlluminateHubVersion extends LatestIlluminateHubVersion {

  @Nullable
  private final Version latestVersion;

  @Nullable
  private final List<Version> requiredGraylogVersion;

  private AutoValue_LatestIlluminateHubVersion(
      @Nullable Version latestVersion,
      @Nullable List<Version> requiredGraylogVersion) {
    this.latestVersion = latestVersion;
    this.requiredGraylogVersion = requiredGraylogVersion;
  }

  @Nullable
  @JsonProperty("latest_version")
  @Override
  public Version latestVersion() {
    return latestVersion;
  }

  @Nullable
  @JsonProperty("required_gl_version")
  @Override
  public List<Version> requiredGraylogVersion() {
    return requiredGraylogVersion;
  }

  @Override
  public String toString() {
    return "LatestIlluminateHubVersion{"
        + "latestVersion=" + latestVersion + ", "
        + "requiredGraylogVersion=" + requiredGraylogVersion
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LatestIlluminateHubVersion) {
      LatestIlluminateHubVersion that = (LatestIlluminateHubVersion) o;
      // The other side is read through its accessors, so any LatestIlluminateHubVersion can
      // compare equal. The lists are compared with List.equals, so order and duplicates count.
      return (this.latestVersion == null ? that.latestVersion() == null : this.latestVersion.equals(that.latestVersion()))
          && (this.requiredGraylogVersion == null ? that.requiredGraylogVersion() == null : this.requiredGraylogVersion.equals(that.requiredGraylogVersion()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Int arithmetic wraps. With both fields null, h is 1×1000003 = 1000003, then 1000003×1000003
    // = 1000006000009, which wraps to -721379959, and that is the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (latestVersion == null) ? 0 : latestVersion.hashCode();
    h$ *= 1000003;
    h$ ^= (requiredGraylogVersion == null) ? 0 : requiredGraylogVersion.hashCode();
    return h$;
  }

  /**
   * Each setter overwrites its field and returns the builder for chaining. build() leaves the
   * fields as they are, so the same builder can build again.
   */
  static final class Builder extends LatestIlluminateHubVersion.Builder {
    private @Nullable Version latestVersion;
    private @Nullable List<Version> requiredGraylogVersion;
    Builder() {
    }
    @Override
    public LatestIlluminateHubVersion.Builder latestVersion(@Nullable Version latestVersion) {
      this.latestVersion = latestVersion;
      return this;
    }
    @Override
    public LatestIlluminateHubVersion.Builder requiredGraylogVersion(@Nullable List<Version> requiredGraylogVersion) {
      this.requiredGraylogVersion = requiredGraylogVersion;
      return this;
    }
    @Override
    public LatestIlluminateHubVersion build() {
      return new AutoValue_LatestIlluminateHubVersion(
          this.latestVersion,
          this.requiredGraylogVersion);
    }
  }

}

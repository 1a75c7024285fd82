/*
 * Holds the result of a latest-version check: a required flag, an optional version string and an
 * optional list of semantic Version objects, exposed to JSON as is_new_version, version and
 * required_gl_version. The Builder starts both Optionals empty, so only isNewVersion must be
 * supplied before build(). The abstract class's NON_ABSENT setting keeps empty Optionals out of
 * the output. equals and hashCode cover all three fields, including the Optionals themselves.
 */
package org.zennoren.plugins.illuminate.illuminatehub.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.zafarkhaja.semver.Version;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_HubLatestVersionResponse extends HubLatestVersionResponse {

  private final Boolean isNewVersion;

  private final Optional<String> version;

  private final Optional<List<Version>> requiredGraylogVersion;

  /**
   * The Optionals are never null here, because the Builder starts them at Optional.empty() and
   * only replaces them through Optional.of.
   */
  private AutoValue_HubLatestVersionResponse(
      Boolean isNewVersion,
      Optional<String> version,
      Optional<List<Version>> requiredGraylogVersion) {
    this.isNewVersion = isNewVersion;
    this.version = version;
    this.requiredGraylogVersion = requiredGraylogVersion;
  }

  @JsonProperty("is_new_version")
  @Override
  public Boolean isNewVersion() {
    return isNewVersion;
  }

  @JsonProperty("version")
  @Override
  public Optional<String> version() {
    return version;
  }

  @JsonProperty("required_gl_version")
  @Override
  public Optional<List<Version>> requiredGraylogVersion() {
    return requiredGraylogVersion;
  }

  @Override
  public String toString() {
    return "HubLatestVersionResponse{"
        + "isNewVersion=" + isNewVersion + ", "
        + "version=" + version + ", "
        + "requiredGraylogVersion=" + requiredGraylogVersion
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof HubLatestVersionResponse) {
      HubLatestVersionResponse that = (HubLatestVersionResponse) o;
      return this.isNewVersion.equals(that.isNewVersion())
          && this.version.equals(that.version())
          && this.requiredGraylogVersion.equals(that.requiredGraylogVersion());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Boolean.hashCode contributes 1231 or 1237, matching how the bundle class hashes its
    // primitive booleans.
    h$ ^= isNewVersion.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= requiredGraylogVersion.hashCode();
    return h$;
  }

  static final class Builder extends HubLatestVersionResponse.Builder {
    private @Nullable Boolean isNewVersion;
    /**
     * Starts empty, so an unset version is legal and build() never reports it missing.
     */
    private Optional<String> version = Optional.empty();
    private Optional<List<Version>> requiredGraylogVersion = Optional.empty();
    Builder() {
    }
    @Override
    public HubLatestVersionResponse.Builder isNewVersion(Boolean isNewVersion) {
      if (isNewVersion == null) {
        throw new NullPointerException("Null isNewVersion");
      }
      this.isNewVersion = isNewVersion;
      return this;
    }
    @Override
    public HubLatestVersionResponse.Builder version(String version) {
      // Optional.of throws NullPointerException on null, so a null argument fails here rather than
      // producing an empty Optional; to leave the version absent, don't call this setter.
      this.version = Optional.of(version);
      return this;
    }
    @Override
    public HubLatestVersionResponse.Builder requiredGraylogVersion(List<Version> requiredGraylogVersion) {
      this.requiredGraylogVersion = Optional.of(requiredGraylogVersion);
      return this;
    }
    @Override
    public HubLatestVersionResponse build() {
      // isNewVersion is the only required property; when it is absent the message is "Missing
      // required properties: isNewVersion".
      if (this.isNewVersion == null) {
        String missing = " isNewVersion";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_HubLatestVersionResponse(
          this.isNewVersion,
          this.version,
          this.requiredGraylogVersion);
    }
  }

}

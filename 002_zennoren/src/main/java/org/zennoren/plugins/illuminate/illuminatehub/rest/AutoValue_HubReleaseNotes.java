/*
 * Holds a version string paired with its release-notes text, serialized as version and
 * release_notes. Both properties are required: each setter checks for null, and build() checks
 * again and names every property still missing. Jackson deserializes through the Builder, as
 * configured on the abstract class. equals and hashCode cover both strings.
 */
package org.zennoren.plugins.illuminate.illuminatehub.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_HubReleaseNotes extends HubReleaseNotes {

  private final String version;

  private final String releaseNotes;

  /**
   * Both arguments are known to be non-null, so equals, hashCode and toString read them without
   * checks.
   */
  private AutoValue_HubReleaseNotes(
      String version,
      String releaseNotes) {
    this.version = version;
    this.releaseNotes = releaseNotes;
  }

  @JsonProperty("version")
  @Override
  public String version() {
    return version;
  }

  @JsonProperty("release_notes")
  @Override
  public String releaseNotes() {
    return releaseNotes;
  }

  @Override
  public String toString() {
    return "HubReleaseNotes{"
        + "version=" + version + ", "
        + "releaseNotes=" + releaseNotes
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof HubReleaseNotes) {
      HubReleaseNotes that = (HubReleaseNotes) o;
      return this.version.equals(that.version())
          && this.releaseNotes.equals(that.releaseNotes());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= releaseNotes.hashCode();
    return h$;
  }

  static final class Builder extends HubReleaseNotes.Builder {
    /**
     * Null means "not yet set"; reference-typed properties need no bit mask, unlike primitives in
     * the other builders.
     */
    private @Nullable String version;
    private @Nullable String releaseNotes;
    Builder() {
    }
    @Override
    public HubReleaseNotes.Builder version(String version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }
    @Override
    public HubReleaseNotes.Builder releaseNotes(String releaseNotes) {
      if (releaseNotes == null) {
        throw new NullPointerException("Null releaseNotes");
      }
      this.releaseNotes = releaseNotes;
      return this;
    }
    @Override
    public HubReleaseNotes build() {
      // Example: a Builder obtained from create() that received only version from JSON still has
      // releaseNotes null, so build() throws "Missing required properties: releaseNotes".
      if (this.version == null
          || this.releaseNotes == null) {
        StringBuilder missing = new StringBuilder();
        if (this.version == null) {
          missing.append(" version");
        }
        // Each check appends on its own, so when both are absent the message lists " version
        // releaseNotes" in declaration order.
        if (this.releaseNotes == null) {
          missing.append(" releaseNotes");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_HubReleaseNotes(
          this.version,
          this.releaseNotes);
    }
  }

}

/*
 * Immutable index entry with eight properties, each exposed under a snake_case JSON key, plus a
 * builder that collects them one setter at a time. The builder rejects null for every reference
 * property as soon as it is set. It tracks the two primitive properties, size and prerelease, in a
 * bit mask, because a primitive has no null to show that it is unset. build checks that all eight
 * were supplied and names every missing one in a single exception, and equals and hashCode cover
 * all eight properties.
 */
package org.zennoren.plugins.illuminate.illuminatehub.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.zafarkhaja.semver.Version;

import java.util.List;

import org.joda.time.DateTime;
import org.jspecify.annotations.Nullable;

final class AutoValue_BundleIndexEntry extends BundleIndexEntry {

  private final BundleIndexEntry.Type type;

  private final Version version;

  private final String title;

  private final DateTime publishedDate;

  private final long sizeBytes;

  private final String sha256sum;

  private final List<Version> minimumGraylogVersion;

  private final boolean prerelease;

  private AutoValue_BundleIndexEntry(
      BundleIndexEntry.Type type,
      Version version,
      String title,
      DateTime publishedDate,
      long sizeBytes,
      String sha256sum,
      List<Version> minimumGraylogVersion,
      boolean prerelease) {
    this.type = type;
    this.version = version;
    this.title = title;
    this.publishedDate = publishedDate;
    this.sizeBytes = sizeBytes;
    this.sha256sum = sha256sum;
    this.minimumGraylogVersion = minimumGraylogVersion;
    this.prerelease = prerelease;
  }

  @JsonProperty("type")
  @Override
  public BundleIndexEntry.Type type() {
    return type;
  }

  @JsonProperty("version")
  @Override
  public Version version() {
    return version;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("published_date")
  @Override
  public DateTime publishedDate() {
    return publishedDate;
  }

  @JsonProperty("size_bytes")
  @Override
  public long sizeBytes() {
    return sizeBytes;
  }

  /**
   * The checksum is read and written under the key checksum, not sha256sum.
   */
  @JsonProperty("checksum")
  @Override
  public String sha256sum() {
    return sha256sum;
  }

  @JsonProperty("minimum_graylog_version")
  @Override
  public List<Version> minimumGraylogVersion() {
    return minimumGraylogVersion;
  }

  @JsonProperty("prerelease")
  @Override
  public boolean prerelease() {
    return prerelease;
  }

  @Override
  public String toString() {
    return "BundleIndexEntry{"
        + "type=" + type + ", "
        + "version=" + version + ", "
        + "title=" + title + ", "
        + "publishedDate=" + publishedDate + ", "
        + "sizeBytes=" + sizeBytes + ", "
        + "sha256sum=" + sha256sum + ", "
        + "minimumGraylogVersion=" + minimumGraylogVersion + ", "
        + "prerelease=" + prerelease
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BundleIndexEntry) {
      BundleIndexEntry that = (BundleIndexEntry) o;
      // Compares against any BundleIndexEntry through its accessors, so equality is by value
      // across implementations; build guarantees non-null fields, so these equals calls cannot
      // throw.
      return this.type.equals(that.type())
          && this.version.equals(that.version())
          && this.title.equals(that.title())
          && this.publishedDate.equals(that.publishedDate())
          && this.sizeBytes == that.sizeBytes()
          && this.sha256sum.equals(that.sha256sum())
          && this.minimumGraylogVersion.equals(that.minimumGraylogVersion())
          && this.prerelease == that.prerelease();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in one field's hash in field order, so equal
    // entries always produce equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= publishedDate.hashCode();
    h$ *= 1000003;
    // Folds the long into an int by XORing its high and low 32 bits, as Long.hashCode does; for
    // example, sizeBytes of 2^32 + 5 gives 1 ^ 5 = 4.
    h$ ^= (int) ((sizeBytes >>> 32) ^ sizeBytes);
    h$ *= 1000003;
    h$ ^= sha256sum.hashCode();
    h$ *= 1000003;
    h$ ^= minimumGraylogVersion.hashCode();
    h$ *= 1000003;
    // Uses 1231 for true and 1237 for false, the same values Boolean.hashCode returns.
    h$ ^= prerelease ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends BundleIndexEntry.Builder {
    private BundleIndexEntry.@Nullable Type type;
    private @Nullable Version version;
    private @Nullable String title;
    private @Nullable DateTime publishedDate;
    private long sizeBytes;
    private @Nullable String sha256sum;
    private @Nullable List<Version> minimumGraylogVersion;
    private boolean prerelease;
    /**
     * Bit 1 is set once sizeBytes is given and bit 2 once prerelease is given; build requires the
     * value 3, meaning both were given.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public BundleIndexEntry.Builder type(BundleIndexEntry.Type type) {
      // Each reference setter fails fast on null, so the error names the property at the call
      // rather than surfacing later in build.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public BundleIndexEntry.Builder version(Version version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }
    @Override
    public BundleIndexEntry.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public BundleIndexEntry.Builder publishedDate(DateTime publishedDate) {
      if (publishedDate == null) {
        throw new NullPointerException("Null publishedDate");
      }
      this.publishedDate = publishedDate;
      return this;
    }
    @Override
    public BundleIndexEntry.Builder sizeBytes(long sizeBytes) {
      this.sizeBytes = sizeBytes;
      // Marks sizeBytes as supplied; zero is a valid size, so the field value alone could not show
      // whether it was set.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public BundleIndexEntry.Builder sha256sum(String sha256sum) {
      if (sha256sum == null) {
        throw new NullPointerException("Null sha256sum");
      }
      this.sha256sum = sha256sum;
      return this;
    }
    @Override
    public BundleIndexEntry.Builder minimumGraylogVersion(List<Version> minimumGraylogVersion) {
      if (minimumGraylogVersion == null) {
        throw new NullPointerException("Null minimumGraylogVersion");
      }
      // The list is kept by reference, so later changes to the caller's list also show in the
      // built entry.
      this.minimumGraylogVersion = minimumGraylogVersion;
      return this;
    }
    @Override
    public BundleIndexEntry.Builder prerelease(boolean prerelease) {
      this.prerelease = prerelease;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public BundleIndexEntry build() {
      // Any missing property fails the build; for example, set$0 equal to 1 with all references
      // set means prerelease was never given.
      if (set$0 != 3
          || type == null
          || version == null
          || title == null
          || publishedDate == null
          || sha256sum == null
          || minimumGraylogVersion == null) {
        // Collects the name of each missing property with a leading space, so several are reported
        // at once, for example " title prerelease".
        StringBuilder missing = new StringBuilder();
        if (type == null) {
          missing.append(" type");
        }
        if (version == null) {
          missing.append(" version");
        }
        if (title == null) {
          missing.append(" title");
        }
        if (publishedDate == null) {
          missing.append(" publishedDate");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" sizeBytes");
        }
        if (sha256sum == null) {
          missing.append(" sha256sum");
        }
        if (minimumGraylogVersion == null) {
          missing.append(" minimumGraylogVersion");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" prerelease");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Reached only after every check passes, so each instance created through the private
      // constructor has non-null references.
      return new AutoValue_BundleIndexEntry(
          type,
          version,
          title,
          publishedDate,
          sizeBytes,
          sha256sum,
          minimumGraylogVersion,
          prerelease);
    }
  }

}

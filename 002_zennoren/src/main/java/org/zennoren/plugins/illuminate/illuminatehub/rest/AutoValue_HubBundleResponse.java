/*
 * Holds one bundle entry as an immutable value with eight properties, written to JSON under
 * snake_case names such as published_date and is_compatible. Instances come only from the nested
 * Builder. Callers set each property, and build() checks that every object field is non-null and
 * every boolean was explicitly set before it calls the private constructor. equals and hashCode
 * read the other object through its accessors, so any HubBundleResponse with equal properties
 * compares equal. toString lists all eight properties.
 */
package org.zennoren.plugins.illuminate.illuminatehub.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.joda.time.DateTime;
import org.jspecify.annotations.Nullable;

final class AutoValue_HubBundleResponse extends HubBundleResponse {

  private final String version;

  private final String title;

  private final DateTime publishedDate;

  private final Long sizeBytes;

  private final boolean installed;

  private final boolean prerelease;

  private final boolean isCompatible;

  private final List<String> minimumGraylogVersion;

  /**
   * Private, so the only way in is Builder.build(), which has already rejected nulls; the
   * accessors, equals and hashCode depend on that and dereference fields without checks.
   */
  private AutoValue_HubBundleResponse(
      String version,
      String title,
      DateTime publishedDate,
      Long sizeBytes,
      boolean installed,
      boolean prerelease,
      boolean isCompatible,
      List<String> minimumGraylogVersion) {
    this.version = version;
    this.title = title;
    this.publishedDate = publishedDate;
    this.sizeBytes = sizeBytes;
    this.installed = installed;
    this.prerelease = prerelease;
    this.isCompatible = isCompatible;
    this.minimumGraylogVersion = minimumGraylogVersion;
  }

  @JsonProperty("version")
  @Override
  public String version() {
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
  public Long sizeBytes() {
    return sizeBytes;
  }

  @JsonProperty("installed")
  @Override
  public boolean installed() {
    return installed;
  }

  @JsonProperty("prerelease")
  @Override
  public boolean prerelease() {
    return prerelease;
  }

  @JsonProperty("is_compatible")
  @Override
  public boolean isCompatible() {
    return isCompatible;
  }

  @JsonProperty("minimum_graylog_version")
  @Override
  public List<String> minimumGraylogVersion() {
    return minimumGraylogVersion;
  }

  @Override
  public String toString() {
    return "HubBundleResponse{"
        + "version=" + version + ", "
        + "title=" + title + ", "
        + "publishedDate=" + publishedDate + ", "
        + "sizeBytes=" + sizeBytes + ", "
        + "installed=" + installed + ", "
        + "prerelease=" + prerelease + ", "
        + "isCompatible=" + isCompatible + ", "
        + "minimumGraylogVersion=" + minimumGraylogVersion
        + "}";
  }

  /**
   * Accepts any HubBundleResponse, not only this class, and compares through its accessors. Object
   * fields are compared with equals and booleans with ==.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof HubBundleResponse) {
      HubBundleResponse that = (HubBundleResponse) o;
      return this.version.equals(that.version())
          && this.title.equals(that.title())
          && this.publishedDate.equals(that.publishedDate())
          && this.sizeBytes.equals(that.sizeBytes())
          && this.installed == that.installed()
          && this.prerelease == that.prerelease()
          && this.isCompatible == that.isCompatible()
          && this.minimumGraylogVersion.equals(that.minimumGraylogVersion());
    }
    return false;
  }

  /**
   * Folds the fields in declaration order: it multiplies the running value by a fixed constant,
   * then XORs in the field's hash, so swapping two fields' values changes the result. Booleans add
   * 1231 or 1237, the same values Boolean.hashCode returns, and int overflow wraps silently.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= publishedDate.hashCode();
    h$ *= 1000003;
    h$ ^= sizeBytes.hashCode();
    h$ *= 1000003;
    h$ ^= installed ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= prerelease ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= isCompatible ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= minimumGraylogVersion.hashCode();
    return h$;
  }

  /**
   * Mutable accumulator whose setters return this for chaining; object setters reject null at once
   * with a NullPointerException naming the property.
   */
  static final class Builder extends HubBundleResponse.Builder {
    private @Nullable String version;
    private @Nullable String title;
    private @Nullable DateTime publishedDate;
    private @Nullable Long sizeBytes;
    private boolean installed;
    private boolean prerelease;
    private boolean isCompatible;
    private @Nullable List<String> minimumGraylogVersion;
    /**
     * Bit mask recording which booleans were set, since a primitive field cannot be null: 1 for
     * installed, 2 for prerelease, 4 for isCompatible, so 7 means all three.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public HubBundleResponse.Builder version(String version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }
    @Override
    public HubBundleResponse.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public HubBundleResponse.Builder publishedDate(DateTime publishedDate) {
      if (publishedDate == null) {
        throw new NullPointerException("Null publishedDate");
      }
      this.publishedDate = publishedDate;
      return this;
    }
    @Override
    public HubBundleResponse.Builder sizeBytes(Long sizeBytes) {
      if (sizeBytes == null) {
        throw new NullPointerException("Null sizeBytes");
      }
      this.sizeBytes = sizeBytes;
      return this;
    }
    @Override
    public HubBundleResponse.Builder installed(boolean installed) {
      this.installed = installed;
      // OR keeps the earlier bits; calling the setter twice leaves the bit set and keeps the last
      // value.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public HubBundleResponse.Builder prerelease(boolean prerelease) {
      this.prerelease = prerelease;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public HubBundleResponse.Builder isCompatible(boolean isCompatible) {
      this.isCompatible = isCompatible;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public HubBundleResponse.Builder minimumGraylogVersion(List<String> minimumGraylogVersion) {
      if (minimumGraylogVersion == null) {
        throw new NullPointerException("Null minimumGraylogVersion");
      }
      this.minimumGraylogVersion = minimumGraylogVersion;
      return this;
    }
    @Override
    public HubBundleResponse build() {
      // One combined test on the normal path; the detailed message is built only on failure.
      // Example: HubBundleResponse.builder() presets installed and prerelease, giving set$0 = 3.
      // If the five object properties are set but isCompatible is not, 3 != 7 and the exception
      // reads "Missing required properties: isCompatible".
      if (set$0 != 7
          || this.version == null
          || this.title == null
          || this.publishedDate == null
          || this.sizeBytes == null
          || this.minimumGraylogVersion == null) {
        StringBuilder missing = new StringBuilder();
        if (this.version == null) {
          missing.append(" version");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.publishedDate == null) {
          missing.append(" publishedDate");
        }
        if (this.sizeBytes == null) {
          missing.append(" sizeBytes");
        }
        // A clear bit means the boolean was never set, even though its field already holds false.
        if ((set$0 & 1) == 0) {
          missing.append(" installed");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" prerelease");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" isCompatible");
        }
        if (this.minimumGraylogVersion == null) {
          missing.append(" minimumGraylogVersion");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The list reference is stored as given, so later changes to the caller's list show through
      // minimumGraylogVersion().
      return new AutoValue_HubBundleResponse(
          this.version,
          this.title,
          this.publishedDate,
          this.sizeBytes,
          this.installed,
          this.prerelease,
          this.isCompatible,
          this.minimumGraylogVersion);
    }
  }

}

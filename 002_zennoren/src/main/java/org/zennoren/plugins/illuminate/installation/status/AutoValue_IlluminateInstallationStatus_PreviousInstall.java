/*
 * Holds an immutable record of one earlier install: its version, time, outcome, title, optional
 * description and the two sets of pack titles, mapped to JSON keys through Jackson. A nested
 * Builder stages the values, and build() creates an instance only after confirming that every
 * required value was supplied. equals and hashCode cover all eight fields in the same order, so
 * equal records always hash alike. Unlike the outer status type, this type offers no toBuilder, so
 * a record is changed by building a new one.
 */
package org.zennoren.plugins.illuminate.installation.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_IlluminateInstallationStatus_PreviousInstall extends IlluminateInstallationStatus.PreviousInstall {

  private final String illuminateVersion;

  private final DateTime installedAt;

  private final boolean successful;

  private final boolean disablePacks;

  /**
   * Required at build time; only description may be null.
   */
  private final String title;

  /**
   * Has no NON_NULL include rule, unlike the nullable fields of the outer status, so its key is
   * not dropped by any annotation here when the value is null.
   */
  private final @Nullable String description;

  /**
   * Kept as the reference passed to the builder; nothing here copies the set.
   */
  private final Set<String> packTitles;

  private final Set<String> spotlightPackTitles;

  /**
   * Private; only Builder.build() calls it, after its null and bit checks, so equals and hashCode
   * can dereference every field except description.
   */
  private AutoValue_IlluminateInstallationStatus_PreviousInstall(
      String illuminateVersion,
      DateTime installedAt,
      boolean successful,
      boolean disablePacks,
      String title,
      @Nullable String description,
      Set<String> packTitles,
      Set<String> spotlightPackTitles) {
    this.illuminateVersion = illuminateVersion;
    this.installedAt = installedAt;
    this.successful = successful;
    this.disablePacks = disablePacks;
    this.title = title;
    this.description = description;
    this.packTitles = packTitles;
    this.spotlightPackTitles = spotlightPackTitles;
  }

  @JsonProperty("illuminate_version")
  @Override
  public String illuminateVersion() {
    return illuminateVersion;
  }

  /**
   * Required; the builder rejects null both in the setter and in build().
   */
  @JsonProperty("installed_at")
  @Override
  public DateTime installedAt() {
    return installedAt;
  }

  @JsonProperty("successful")
  @Override
  public boolean successful() {
    return successful;
  }

  @JsonProperty("disable_packs")
  @Override
  public boolean disablePacks() {
    return disablePacks;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("description")
  @Nullable
  @Override
  public String description() {
    return description;
  }

  @JsonProperty("pack_titles")
  @Override
  public Set<String> packTitles() {
    return packTitles;
  }

  @JsonProperty("spotlight_pack_titles")
  @Override
  public Set<String> spotlightPackTitles() {
    return spotlightPackTitles;
  }

  @Override
  public String toString() {
    // Uses the Java field names rather than the snake_case JSON keys; a null description prints as
    // "null".
    return "PreviousInstall{"
        + "illuminateVersion=" + illuminateVersion + ", "
        + "installedAt=" + installedAt + ", "
        + "successful=" + successful + ", "
        + "disablePacks=" + disablePacks + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "packTitles=" + packTitles + ", "
        + "spotlightPackTitles=" + spotlightPackTitles
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares with any PreviousInstall through its accessors, so another implementation with the
    // same values is equal; description is the only field compared null-aware.
    if (o instanceof IlluminateInstallationStatus.PreviousInstall) {
      IlluminateInstallationStatus.PreviousInstall that = (IlluminateInstallationStatus.PreviousInstall) o;
      return this.illuminateVersion.equals(that.illuminateVersion())
          && this.installedAt.equals(that.installedAt())
          && this.successful == that.successful()
          && this.disablePacks == that.disablePacks()
          && this.title.equals(that.title())
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && this.packTitles.equals(that.packTitles())
          && this.spotlightPackTitles.equals(that.spotlightPackTitles());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in each field's hash, in equals order; booleans add 1231 for
    // true and 1237 for false, and a null description adds 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= illuminateVersion.hashCode();
    h$ *= 1000003;
    h$ ^= installedAt.hashCode();
    h$ *= 1000003;
    h$ ^= successful ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= disablePacks ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : description.hashCode();
    h$ *= 1000003;
    h$ ^= packTitles.hashCode();
    h$ *= 1000003;
    h$ ^= spotlightPackTitles.hashCode();
    return h$;
  }

  /**
   * Reference fields stay null until set, which build() reads as missing; set$0 tracks the two
   * booleans, since false cannot mark "unset".
   */
  static final class Builder extends IlluminateInstallationStatus.PreviousInstall.Builder {
    private @org.jspecify.annotations.Nullable String illuminateVersion;
    private @org.jspecify.annotations.Nullable DateTime installedAt;
    private boolean successful;
    private boolean disablePacks;
    private @org.jspecify.annotations.Nullable String title;
    private String description;
    private @org.jspecify.annotations.Nullable Set<String> packTitles;
    private @org.jspecify.annotations.Nullable Set<String> spotlightPackTitles;
    /**
     * Bit 1 means successful was set and bit 2 means disablePacks was; the value 3 means both.
     */
    private byte set$0;

    @Override
    public IlluminateInstallationStatus.PreviousInstall.Builder illuminateVersion(String illuminateVersion) {
      // A null is refused at once with NullPointerException, so build() only ever sees a missing
      // value when the setter was never called.
      if (illuminateVersion == null) {
        throw new NullPointerException("Null illuminateVersion");
      }
      this.illuminateVersion = illuminateVersion;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.PreviousInstall.Builder installedAt(DateTime installedAt) {
      if (installedAt == null) {
        throw new NullPointerException("Null installedAt");
      }
      this.installedAt = installedAt;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.PreviousInstall.Builder successful(boolean successful) {
      this.successful = successful;
      // Records the call even for false; without the bit, build() would report successful as
      // missing.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.PreviousInstall.Builder disablePacks(boolean disablePacks) {
      this.disablePacks = disablePacks;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.PreviousInstall.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.PreviousInstall.Builder description(String description) {
      // Optional, so null is accepted here and passed through to the instance.
      this.description = description;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.PreviousInstall.Builder packTitles(Set<String> packTitles) {
      if (packTitles == null) {
        throw new NullPointerException("Null packTitles");
      }
      this.packTitles = packTitles;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.PreviousInstall.Builder spotlightPackTitles(Set<String> spotlightPackTitles) {
      if (spotlightPackTitles == null) {
        throw new NullPointerException("Null spotlightPackTitles");
      }
      this.spotlightPackTitles = spotlightPackTitles;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.PreviousInstall build() {
      // Any failed condition leads to the report below; for example, a builder with everything set
      // except title gives "Missing required properties: title".
      if (this.illuminateVersion == null
          || this.installedAt == null
          || set$0 != 3
          || this.title == null
          || this.packTitles == null
          || this.spotlightPackTitles == null) {
        // Checks every condition again so the message names all missing properties at once, each
        // with a leading space, in field order.
        StringBuilder missing = new StringBuilder();
        if (this.illuminateVersion == null) {
          missing.append(" illuminateVersion");
        }
        if (this.installedAt == null) {
          missing.append(" installedAt");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" successful");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" disablePacks");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.packTitles == null) {
          missing.append(" packTitles");
        }
        if (this.spotlightPackTitles == null) {
          missing.append(" spotlightPackTitles");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_IlluminateInstallationStatus_PreviousInstall(
          this.illuminateVersion,
          this.installedAt,
          this.successful,
          this.disablePacks,
          this.title,
          this.description,
          this.packTitles,
          this.spotlightPackTitles);
    }
  }

}

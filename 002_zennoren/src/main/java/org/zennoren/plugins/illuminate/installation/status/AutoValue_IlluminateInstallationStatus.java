/*
 * Holds one immutable snapshot of an installation's status and maps it to JSON keys through
 * Jackson, with the id also carrying MongoJack id annotations. The only way to get an instance is
 * through the nested Builder: setters stage values, and build() checks that every required value
 * is present before calling the private constructor. toBuilder() copies an existing status back
 * into a Builder, so a caller can change a few fields and build a new instance. equals and
 * hashCode both cover all ten fields and treat the nullable ones null-aware, so equal objects
 * always hash alike.
 */
package org.zennoren.plugins.illuminate.installation.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_IlluminateInstallationStatus extends IlluminateInstallationStatus {

  private final @Nullable String id;

  private final DateTime createdAt;

  private final DateTime updatedAt;

  private final @Nullable String illuminateVersion;

  /**
   * Stored as the same reference the builder received; neither the builder nor the constructor
   * copies the set.
   */
  private final Set<String> packTitles;

  private final Set<String> spotlightPackTitles;

  private final boolean installInProgress;

  private final @Nullable List<ProgressStep> installProgress;

  private final boolean disablePacks;

  private final @Nullable PreviousInstall previousInstall;

  /**
   * Private, so every instance comes from Builder.build(), which has already rejected null
   * createdAt, updatedAt, packTitles and spotlightPackTitles; equals and hashCode rely on that by
   * calling methods on those fields without null checks.
   */
  private AutoValue_IlluminateInstallationStatus(
      @Nullable String id,
      DateTime createdAt,
      DateTime updatedAt,
      @Nullable String illuminateVersion,
      Set<String> packTitles,
      Set<String> spotlightPackTitles,
      boolean installInProgress,
      @Nullable List<ProgressStep> installProgress,
      boolean disablePacks,
      @Nullable PreviousInstall previousInstall) {
    this.id = id;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
    this.illuminateVersion = illuminateVersion;
    this.packTitles = packTitles;
    this.spotlightPackTitles = spotlightPackTitles;
    this.installInProgress = installInProgress;
    this.installProgress = installProgress;
    this.disablePacks = disablePacks;
    this.previousInstall = previousInstall;
  }

  /**
   * NON_NULL drops the key when the value is null; the non-nullable accessors below carry no such
   * rule.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("id")
  @Nullable
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("created_at")
  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @JsonProperty("updated_at")
  @Override
  public DateTime updatedAt() {
    return updatedAt;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("illuminate_version")
  @Nullable
  @Override
  public String illuminateVersion() {
    return illuminateVersion;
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

  @JsonProperty("install_in_progress")
  @Override
  public boolean installInProgress() {
    return installInProgress;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("install_progress")
  @Nullable
  @Override
  public List<ProgressStep> installProgress() {
    return installProgress;
  }

  @JsonProperty("disable_packs")
  @Override
  public boolean disablePacks() {
    return disablePacks;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("previous_install")
  @Nullable
  @Override
  public PreviousInstall previousInstall() {
    return previousInstall;
  }

  @Override
  public String toString() {
    // Prints every field by its Java name, not its JSON key; null fields appear as the text
    // "null".
    return "IlluminateInstallationStatus{"
        + "id=" + id + ", "
        + "createdAt=" + createdAt + ", "
        + "updatedAt=" + updatedAt + ", "
        + "illuminateVersion=" + illuminateVersion + ", "
        + "packTitles=" + packTitles + ", "
        + "spotlightPackTitles=" + spotlightPackTitles + ", "
        + "installInProgress=" + installInProgress + ", "
        + "installProgress=" + installProgress + ", "
        + "disablePacks=" + disablePacks + ", "
        + "previousInstall=" + previousInstall
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    // Identity shortcut: the same object is equal to itself without comparing any fields.
    if (o == this) {
      return true;
    }
    // Accepts any IlluminateInstallationStatus, not only this class, and reads the other side
    // through its accessors; the four nullable fields compare as equal when both are null.
    if (o instanceof IlluminateInstallationStatus) {
      IlluminateInstallationStatus that = (IlluminateInstallationStatus) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.createdAt.equals(that.createdAt())
          && this.updatedAt.equals(that.updatedAt())
          && (this.illuminateVersion == null ? that.illuminateVersion() == null : this.illuminateVersion.equals(that.illuminateVersion()))
          && this.packTitles.equals(that.packTitles())
          && this.spotlightPackTitles.equals(that.spotlightPackTitles())
          && this.installInProgress == that.installInProgress()
          && (this.installProgress == null ? that.installProgress() == null : this.installProgress.equals(that.installProgress()))
          && this.disablePacks == that.disablePacks()
          && (this.previousInstall == null ? that.previousInstall() == null : this.previousInstall.equals(that.previousInstall()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field multiplies by 1000003 and XORs in that field's hash, in the
    // same order as equals; a null field contributes 0 and booleans contribute 1231 or 1237.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= updatedAt.hashCode();
    h$ *= 1000003;
    h$ ^= (illuminateVersion == null) ? 0 : illuminateVersion.hashCode();
    h$ *= 1000003;
    h$ ^= packTitles.hashCode();
    h$ *= 1000003;
    h$ ^= spotlightPackTitles.hashCode();
    h$ *= 1000003;
    h$ ^= installInProgress ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (installProgress == null) ? 0 : installProgress.hashCode();
    h$ *= 1000003;
    h$ ^= disablePacks ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (previousInstall == null) ? 0 : previousInstall.hashCode();
    return h$;
  }

  @Override
  public IlluminateInstallationStatus.Builder toBuilder() {
    // Starts from a full copy of this instance, so build() succeeds again even if nothing is
    // changed.
    return new Builder(this);
  }

  /**
   * Collects values before building; a null reference field means "not yet set", while the two
   * booleans, which have no unset value, are tracked in set$0.
   */
  static final class Builder extends IlluminateInstallationStatus.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable DateTime createdAt;
    private @org.jspecify.annotations.Nullable DateTime updatedAt;
    private String illuminateVersion;
    private @org.jspecify.annotations.Nullable Set<String> packTitles;
    private @org.jspecify.annotations.Nullable Set<String> spotlightPackTitles;
    private boolean installInProgress;
    private List<ProgressStep> installProgress;
    private boolean disablePacks;
    private PreviousInstall previousInstall;
    /**
     * Bit 1 records that installInProgress was set and bit 2 that disablePacks was; build()
     * requires the value 3.
     */
    private byte set$0;

    Builder() {
    }

    /**
     * Copies every field and sets both bits (3), because the source already held valid values for
     * the two booleans.
     */
    Builder(IlluminateInstallationStatus source) {
      this.id = source.id();
      this.createdAt = source.createdAt();
      this.updatedAt = source.updatedAt();
      this.illuminateVersion = source.illuminateVersion();
      this.packTitles = source.packTitles();
      this.spotlightPackTitles = source.spotlightPackTitles();
      this.installInProgress = source.installInProgress();
      this.installProgress = source.installProgress();
      this.disablePacks = source.disablePacks();
      this.previousInstall = source.previousInstall();
      set$0 = (byte) 3;
    }

    @Override
    public IlluminateInstallationStatus.Builder id(String id) {
      this.id = id;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.Builder createdAt(DateTime createdAt) {
      // Rejects null at the setter, so the exception is raised at the faulty call rather than
      // later in build().
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.Builder updatedAt(DateTime updatedAt) {
      if (updatedAt == null) {
        throw new NullPointerException("Null updatedAt");
      }
      this.updatedAt = updatedAt;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.Builder illuminateVersion(String illuminateVersion) {
      this.illuminateVersion = illuminateVersion;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.Builder packTitles(Set<String> packTitles) {
      if (packTitles == null) {
        throw new NullPointerException("Null packTitles");
      }
      this.packTitles = packTitles;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.Builder spotlightPackTitles(Set<String> spotlightPackTitles) {
      if (spotlightPackTitles == null) {
        throw new NullPointerException("Null spotlightPackTitles");
      }
      this.spotlightPackTitles = spotlightPackTitles;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.Builder installInProgress(boolean installInProgress) {
      this.installInProgress = installInProgress;
      // Marks installInProgress as set even when the value is false, which build() could not
      // otherwise tell apart from "never called".
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.Builder installProgress(List<ProgressStep> installProgress) {
      this.installProgress = installProgress;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.Builder disablePacks(boolean disablePacks) {
      this.disablePacks = disablePacks;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public IlluminateInstallationStatus.Builder previousInstall(PreviousInstall previousInstall) {
      this.previousInstall = previousInstall;
      return this;
    }

    @Override
    public IlluminateInstallationStatus build() {
      // Fails if any required reference is null or either boolean bit is missing; for example,
      // with all four references set and only installInProgress called, set$0 is 1 and the check
      // trips.
      if (set$0 != 3
          || this.createdAt == null
          || this.updatedAt == null
          || this.packTitles == null
          || this.spotlightPackTitles == null) {
        // Lists every missing property, each with a leading space; in the example above the
        // message is "Missing required properties: disablePacks".
        StringBuilder missing = new StringBuilder();
        if (this.createdAt == null) {
          missing.append(" createdAt");
        }
        if (this.updatedAt == null) {
          missing.append(" updatedAt");
        }
        if (this.packTitles == null) {
          missing.append(" packTitles");
        }
        if (this.spotlightPackTitles == null) {
          missing.append(" spotlightPackTitles");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" installInProgress");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" disablePacks");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // id, illuminateVersion, installProgress and previousInstall pass through even when null,
      // since they are optional.
      return new AutoValue_IlluminateInstallationStatus(
          this.id,
          this.createdAt,
          this.updatedAt,
          this.illuminateVersion,
          this.packTitles,
          this.spotlightPackTitles,
          this.installInProgress,
          this.installProgress,
          this.disablePacks,
          this.previousInstall);
    }
  }

}

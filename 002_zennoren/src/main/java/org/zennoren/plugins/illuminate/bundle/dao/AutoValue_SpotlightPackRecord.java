/*
 * Holds one spotlight pack entry as an immutable value that extends SpotlightPackRecord. Its
 * sixteen values sit in final fields and are exposed through accessors that carry their JSON
 * property names. equals, hashCode and toString are all based on those values. Instances are built
 * only through the nested Builder, which checks each value as it is set and checks completeness in
 * build(). toBuilder() goes the other way and copies an existing record into a fresh builder, so a
 * caller can change a few values and build a new record.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.github.zafarkhaja.semver.Version;

import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.security.html.HTMLSanitizerConverter;

/**
 * The constructor is private, so every instance comes from Builder.build() and has passed its null
 * and flag checks.
 */
final class AutoValue_SpotlightPackRecord extends SpotlightPackRecord {

  private final String packId;

  /**
   * This is the only field that may be null. equals and hashCode test it for null before use, and
   * the builder neither rejects nor checks it.
   */
  @Nullable
  private final String contentPackId;

  private final String title;

  private final String description;

  private final boolean isCore;

  private final boolean enabled;

  private final String packPath;

  private final List<String> requiredProcessingPacks;

  private final List<String> versionRequirements;

  private final List<String> tags;

  private final Version version;

  private final String releaseNotes;

  private final String category;

  private final List<String> inputTypes;

  private final List<String> licenseTypes;

  private final boolean includedInBundle;

  /**
   * The constructor does no validation of its own and relies on build(). List arguments are stored
   * as the same objects, not copied, so any change to a list the caller still holds shows up in
   * this record.
   */
  private AutoValue_SpotlightPackRecord(
      String packId,
      @Nullable String contentPackId,
      String title,
      String description,
      boolean isCore,
      boolean enabled,
      String packPath,
      List<String> requiredProcessingPacks,
      List<String> versionRequirements,
      List<String> tags,
      Version version,
      String releaseNotes,
      String category,
      List<String> inputTypes,
      List<String> licenseTypes,
      boolean includedInBundle) {
    this.packId = packId;
    this.contentPackId = contentPackId;
    this.title = title;
    this.description = description;
    this.isCore = isCore;
    this.enabled = enabled;
    this.packPath = packPath;
    this.requiredProcessingPacks = requiredProcessingPacks;
    this.versionRequirements = versionRequirements;
    this.tags = tags;
    this.version = version;
    this.releaseNotes = releaseNotes;
    this.category = category;
    this.inputTypes = inputTypes;
    this.licenseTypes = licenseTypes;
    this.includedInBundle = includedInBundle;
  }

  @Override
  @JsonProperty("pack_id")
  public String packId() {
    return packId;
  }

  @Override
  @JsonProperty("content_pack_id")
  @Nullable
  public String contentPackId() {
    return contentPackId;
  }

  @Override
  @JsonProperty("title")
  public String title() {
    return title;
  }

  @Override
  @JsonProperty("description")
  public String description() {
    return description;
  }

  @Override
  @JsonProperty("is_core")
  public boolean isCore() {
    return isCore;
  }

  @Override
  @JsonProperty("enabled")
  public boolean enabled() {
    return enabled;
  }

  @Override
  @JsonProperty("pack_path")
  public String packPath() {
    return packPath;
  }

  /**
   * The JSON name "requirements" differs from the accessor name, so JSON input and queries must
   * use "requirements".
   */
  @Override
  @JsonProperty("requirements")
  public List<String> requiredProcessingPacks() {
    return requiredProcessingPacks;
  }

  @Override
  @JsonProperty("version_requirements")
  public List<String> versionRequirements() {
    return versionRequirements;
  }

  @Override
  @JsonProperty("tags")
  public List<String> tags() {
    return tags;
  }

  @Override
  @JsonProperty("version")
  public Version version() {
    return version;
  }

  /**
   * The sanitizing converter runs only when the value is serialized. The stored field, toString
   * and equals all see the raw, unsanitized text.
   */
  @Override
  @JsonProperty("release_notes")
  @JsonSerialize(converter = HTMLSanitizerConverter.class)
  public String releaseNotes() {
    return releaseNotes;
  }

  @Override
  @JsonProperty("category")
  public String category() {
    return category;
  }

  @Override
  @JsonProperty("input_types")
  public List<String> inputTypes() {
    return inputTypes;
  }

  /**
   * This accessor is serialized under the JSON name "license", not "license_types".
   */
  @Override
  @JsonProperty("license")
  public List<String> licenseTypes() {
    return licenseTypes;
  }

  @Override
  @JsonProperty("included_in_bundle")
  public boolean includedInBundle() {
    return includedInBundle;
  }

  /**
   * Every field appears in declaration order, including the raw release notes. If a field is
   * added, it must be added here, in equals, in hashCode and in the builder.
   */
  @Override
  public String toString() {
    return "SpotlightPackRecord{"
        + "packId=" + packId + ", "
        + "contentPackId=" + contentPackId + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "isCore=" + isCore + ", "
        + "enabled=" + enabled + ", "
        + "packPath=" + packPath + ", "
        + "requiredProcessingPacks=" + requiredProcessingPacks + ", "
        + "versionRequirements=" + versionRequirements + ", "
        + "tags=" + tags + ", "
        + "version=" + version + ", "
        + "releaseNotes=" + releaseNotes + ", "
        + "category=" + category + ", "
        + "inputTypes=" + inputTypes + ", "
        + "licenseTypes=" + licenseTypes + ", "
        + "includedInBundle=" + includedInBundle
        + "}";
  }

  /**
   * Any SpotlightPackRecord can compare equal, not just this class, because the other side is read
   * through its accessors. Lists are compared with List.equals, so the same tags in a different
   * order make two records unequal.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SpotlightPackRecord) {
      SpotlightPackRecord that = (SpotlightPackRecord) o;
      // Every reference field except contentPackId is dereferenced without a null check. That is
      // sound only because build() refuses to create an instance with any of them null.
      return this.packId.equals(that.packId())
          && (this.contentPackId == null ? that.contentPackId() == null : this.contentPackId.equals(that.contentPackId()))
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.isCore == that.isCore()
          && this.enabled == that.enabled()
          && this.packPath.equals(that.packPath())
          && this.requiredProcessingPacks.equals(that.requiredProcessingPacks())
          && this.versionRequirements.equals(that.versionRequirements())
          && this.tags.equals(that.tags())
          && this.version.equals(that.version())
          && this.releaseNotes.equals(that.releaseNotes())
          && this.category.equals(that.category())
          && this.inputTypes.equals(that.inputTypes())
          && this.licenseTypes.equals(that.licenseTypes())
          && this.includedInBundle == that.includedInBundle();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash starts at 1, and for each field, in the same order as equals, it is multiplied by
    // 1000003 and then XORed with that field's hash. The int multiplication wraps on overflow,
    // which is harmless for hashing.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.packId.hashCode();
    h$ *= 1000003;
    // A null contentPackId contributes 0, which keeps hashCode consistent with equals treating two
    // nulls as equal.
    h$ ^= (contentPackId == null) ? 0 : this.contentPackId.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.description.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the same values Boolean.hashCode returns for true and false.
    h$ ^= this.isCore ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.packPath.hashCode();
    h$ *= 1000003;
    h$ ^= this.requiredProcessingPacks.hashCode();
    h$ *= 1000003;
    h$ ^= this.versionRequirements.hashCode();
    h$ *= 1000003;
    h$ ^= this.tags.hashCode();
    h$ *= 1000003;
    h$ ^= this.version.hashCode();
    h$ *= 1000003;
    h$ ^= this.releaseNotes.hashCode();
    h$ *= 1000003;
    h$ ^= this.category.hashCode();
    h$ *= 1000003;
    h$ ^= this.inputTypes.hashCode();
    h$ *= 1000003;
    h$ ^= this.licenseTypes.hashCode();
    h$ *= 1000003;
    h$ ^= this.includedInBundle ? 1231 : 1237;
    return h$;
  }

  @Override
  public SpotlightPackRecord.Builder toBuilder() {
    // The copying constructor marks all three boolean flags as set, so calling build() straight
    // away on the result succeeds.
    return new AutoValue_SpotlightPackRecord.Builder(this);
  }

  /**
   * The builder is mutable and keeps no lock, so it should be filled from one thread. Setters
   * return this so calls can be chained.
   */
  static final class Builder extends SpotlightPackRecord.Builder {
    private @org.jspecify.annotations.Nullable String packId;
    /**
     * contentPackId is optional; leaving it unset builds a record with a null value.
     */
    private String contentPackId;
    private @org.jspecify.annotations.Nullable String title;
    private @org.jspecify.annotations.Nullable String description;
    private boolean isCore;
    private boolean enabled;
    private @org.jspecify.annotations.Nullable String packPath;
    private @org.jspecify.annotations.Nullable List<String> requiredProcessingPacks;
    private @org.jspecify.annotations.Nullable List<String> versionRequirements;
    private @org.jspecify.annotations.Nullable List<String> tags;
    private @org.jspecify.annotations.Nullable Version version;
    private @org.jspecify.annotations.Nullable String releaseNotes;
    private @org.jspecify.annotations.Nullable String category;
    private @org.jspecify.annotations.Nullable List<String> inputTypes;
    private @org.jspecify.annotations.Nullable List<String> licenseTypes;
    private boolean includedInBundle;
    /**
     * This byte is a bitmask of which primitive booleans have been set, since a boolean has no
     * null to mean "unset". Bit 1 is isCore, bit 2 is enabled and bit 4 is includedInBundle. A
     * value of 7 means all three have been set.
     */
    private byte set$0;

    Builder() {
    }

    /**
     * The source's values, lists included, are taken as the same objects.
     */
    Builder(SpotlightPackRecord source) {
      this.packId = source.packId();
      this.contentPackId = source.contentPackId();
      this.title = source.title();
      this.description = source.description();
      this.isCore = source.isCore();
      this.enabled = source.enabled();
      this.packPath = source.packPath();
      this.requiredProcessingPacks = source.requiredProcessingPacks();
      this.versionRequirements = source.versionRequirements();
      this.tags = source.tags();
      this.version = source.version();
      this.releaseNotes = source.releaseNotes();
      this.category = source.category();
      this.inputTypes = source.inputTypes();
      this.licenseTypes = source.licenseTypes();
      this.includedInBundle = source.includedInBundle();
      // The value is 7 because the source record already holds all three booleans.
      set$0 = (byte) 7;
    }

    @Override
    public SpotlightPackRecord.Builder packId(String packId) {
      // Reference setters reject null at once, so the failure points at the caller that passed it.
      // build() then only has to catch values that were never set.
      if (packId == null) {
        throw new NullPointerException("Null packId");
      }
      this.packId = packId;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder contentPackId(String contentPackId) {
      this.contentPackId = contentPackId;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder isCore(boolean isCore) {
      this.isCore = isCore;
      // For example, if only isCore(true) and includedInBundle(false) are called, set$0 is 1|4 =
      // 5. build() then fails and names " enabled", even though false is a valid value for it.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder packPath(String packPath) {
      if (packPath == null) {
        throw new NullPointerException("Null packPath");
      }
      this.packPath = packPath;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder requiredProcessingPacks(List<String> requiredProcessingPacks) {
      if (requiredProcessingPacks == null) {
        throw new NullPointerException("Null requiredProcessingPacks");
      }
      this.requiredProcessingPacks = requiredProcessingPacks;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder versionRequirements(List<String> versionRequirements) {
      if (versionRequirements == null) {
        throw new NullPointerException("Null versionRequirements");
      }
      this.versionRequirements = versionRequirements;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder tags(List<String> tags) {
      if (tags == null) {
        throw new NullPointerException("Null tags");
      }
      this.tags = tags;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder version(Version version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder releaseNotes(String releaseNotes) {
      if (releaseNotes == null) {
        throw new NullPointerException("Null releaseNotes");
      }
      this.releaseNotes = releaseNotes;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder category(String category) {
      if (category == null) {
        throw new NullPointerException("Null category");
      }
      this.category = category;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder inputTypes(List<String> inputTypes) {
      if (inputTypes == null) {
        throw new NullPointerException("Null inputTypes");
      }
      this.inputTypes = inputTypes;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder licenseTypes(List<String> licenseTypes) {
      if (licenseTypes == null) {
        throw new NullPointerException("Null licenseTypes");
      }
      this.licenseTypes = licenseTypes;
      return this;
    }

    @Override
    public SpotlightPackRecord.Builder includedInBundle(boolean includedInBundle) {
      this.includedInBundle = includedInBundle;
      // Setting a boolean to false still sets its bit; what counts here is being set, not the
      // value.
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public SpotlightPackRecord build() {
      // One combined test keeps the common, complete path cheap. The per-field checks below run
      // only when something is missing.
      if (set$0 != 7
          || this.packId == null
          || this.title == null
          || this.description == null
          || this.packPath == null
          || this.requiredProcessingPacks == null
          || this.versionRequirements == null
          || this.tags == null
          || this.version == null
          || this.releaseNotes == null
          || this.category == null
          || this.inputTypes == null
          || this.licenseTypes == null) {
        // Every missing property is collected, not just the first. For example, a builder lacking
        // title and enabled throws "Missing required properties: title enabled", in declaration
        // order with a leading space before each name.
        StringBuilder missing = new StringBuilder();
        if (this.packId == null) {
          missing.append(" packId");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.description == null) {
          missing.append(" description");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" isCore");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" enabled");
        }
        if (this.packPath == null) {
          missing.append(" packPath");
        }
        if (this.requiredProcessingPacks == null) {
          missing.append(" requiredProcessingPacks");
        }
        if (this.versionRequirements == null) {
          missing.append(" versionRequirements");
        }
        if (this.tags == null) {
          missing.append(" tags");
        }
        if (this.version == null) {
          missing.append(" version");
        }
        if (this.releaseNotes == null) {
          missing.append(" releaseNotes");
        }
        if (this.category == null) {
          missing.append(" category");
        }
        if (this.inputTypes == null) {
          missing.append(" inputTypes");
        }
        if (this.licenseTypes == null) {
          missing.append(" licenseTypes");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" includedInBundle");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // contentPackId may still be null here, which the record allows.
      return new AutoValue_SpotlightPackRecord(
          this.packId,
          this.contentPackId,
          this.title,
          this.description,
          this.isCore,
          this.enabled,
          this.packPath,
          this.requiredProcessingPacks,
          this.versionRequirements,
          this.tags,
          this.version,
          this.releaseNotes,
          this.category,
          this.inputTypes,
          this.licenseTypes,
          this.includedInBundle);
    }
  }

}

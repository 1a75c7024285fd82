/*
 * Holds one immutable processing-pack record with its Jackson property names, plus a builder that
 * requires all sixteen properties before build() creates it. The thirteen reference setters reject
 * null at once, and the three booleans are tracked in the set$0 bit mask, so build() can list
 * every missing property in one exception. toBuilder() seeds a builder from an existing record for
 * modified copies. equals and hashCode cover all sixteen properties. Release notes pass through
 * HTMLSanitizerConverter only when serialized.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.github.zafarkhaja.semver.Version;

import java.util.List;
import java.util.Set;

import org.graylog2.security.html.HTMLSanitizerConverter;
import org.jspecify.annotations.Nullable;

/**
 * Unlike BundleRecord, no property here is optional, so the constructor, equals and hashCode never
 * test for null.
 */
final class AutoValue_ProcessingPackRecord extends ProcessingPackRecord {
  private final String packId;

  private final String title;

  private final String description;

  private final boolean isCore;

  private final boolean enabled;

  private final Set<String> requiredIndices;

  private final Set<String> requiredStreams;

  private final List<String> requiredPacks;

  private final List<String> versionRequirements;

  private final List<String> tags;

  /**
   * A semantic version object rather than a string; equals and hashCode delegate to Version.
   */
  private final Version version;

  private final String releaseNotes;

  private final String category;

  private final List<String> inputTypes;

  private final List<String> licenseTypes;

  private final boolean includedInBundle;

  /**
   * Stores arguments unchecked and by reference; build() is the caller and has already verified
   * that no reference is null.
   */
  private AutoValue_ProcessingPackRecord(String packId, String title, String description, boolean isCore, boolean enabled, Set<String> requiredIndices, Set<String> requiredStreams, List<String> requiredPacks, List<String> versionRequirements, List<String> tags,
      Version version, String releaseNotes, String category, List<String> inputTypes, List<String> licenseTypes, boolean includedInBundle) {
    this.packId = packId;
    this.title = title;
    this.description = description;
    this.isCore = isCore;
    this.enabled = enabled;
    this.requiredIndices = requiredIndices;
    this.requiredStreams = requiredStreams;
    this.requiredPacks = requiredPacks;
    this.versionRequirements = versionRequirements;
    this.tags = tags;
    this.version = version;
    this.releaseNotes = releaseNotes;
    this.category = category;
    this.inputTypes = inputTypes;
    this.licenseTypes = licenseTypes;
    this.includedInBundle = includedInBundle;
  }

  /**
   * Keys differ from field names in places (snake_case here, and wholly different names for
   * requiredPacks and licenseTypes below); stored documents are read back only while these keys
   * stay unchanged.
   */
  @JsonProperty("pack_id")
  @Override
  public String packId() {
    return packId;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("description")
  @Override
  public String description() {
    return description;
  }

  @JsonProperty("is_core")
  @Override
  public boolean isCore() {
    return isCore;
  }

  @JsonProperty("enabled")
  @Override
  public boolean enabled() {
    return enabled;
  }

  @JsonProperty("required_indices")
  @Override
  public Set<String> requiredIndices() {
    return requiredIndices;
  }

  @JsonProperty("required_streams")
  @Override
  public Set<String> requiredStreams() {
    return requiredStreams;
  }

  /**
   * Stored under the key requirements, not required_packs.
   */
  @JsonProperty("requirements")
  @Override
  public List<String> requiredPacks() {
    return requiredPacks;
  }

  @JsonProperty("version_requirements")
  @Override
  public List<String> versionRequirements() {
    return versionRequirements;
  }

  @JsonProperty("tags")
  @Override
  public List<String> tags() {
    return tags;
  }

  @JsonProperty("version")
  @Override
  public Version version() {
    return version;
  }

  /**
   * The converter runs only when Jackson serializes this property; the field itself, toString,
   * equals and hashCode use the unconverted text.
   */
  @JsonProperty("release_notes")
  @JsonSerialize(converter = HTMLSanitizerConverter.class)
  @Override
  public String releaseNotes() {
    return releaseNotes;
  }

  @JsonProperty("category")
  @Override
  public String category() {
    return category;
  }

  @JsonProperty("input_types")
  @Override
  public List<String> inputTypes() {
    return inputTypes;
  }

  /**
   * Key is license, singular, though the value is a list.
   */
  @JsonProperty("license")
  @Override
  public List<String> licenseTypes() {
    return licenseTypes;
  }

  /**
   * Third boolean tracked by the builder mask, at bit 4.
   */
  @JsonProperty("included_in_bundle")
  @Override
  public boolean includedInBundle() {
    return includedInBundle;
  }

  /**
   * Lists all sixteen properties in declaration order, including the unconverted release notes.
   */
  @Override
  public String toString() {
    return "ProcessingPackRecord{"
        + "packId=" + packId + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "isCore=" + isCore + ", "
        + "enabled=" + enabled + ", "
        + "requiredIndices=" + requiredIndices + ", "
        + "requiredStreams=" + requiredStreams + ", "
        + "requiredPacks=" + requiredPacks + ", "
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
   * Matches any ProcessingPackRecord through its accessors; every reference is dereferenced
   * without null checks because build() guarantees all are set. Set fields compare by content
   * regardless of order, list fields by content and order, so reordering tags makes records
   * unequal.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ProcessingPackRecord that) {
      return this.packId.equals(that.packId())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.isCore == that.isCore()
          && this.enabled == that.enabled()
          && this.requiredIndices.equals(that.requiredIndices())
          && this.requiredStreams.equals(that.requiredStreams())
          && this.requiredPacks.equals(that.requiredPacks())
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

  /**
   * Same multiply-by-1000003-then-XOR fold over the properties that equals compares, so equal
   * records hash alike; list order changes the result because List.hashCode depends on order,
   * while Set.hashCode does not.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= packId.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h$ ^= isCore ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= requiredIndices.hashCode();
    h$ *= 1000003;
    h$ ^= requiredStreams.hashCode();
    h$ *= 1000003;
    h$ ^= requiredPacks.hashCode();
    h$ *= 1000003;
    h$ ^= versionRequirements.hashCode();
    h$ *= 1000003;
    h$ ^= tags.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= releaseNotes.hashCode();
    h$ *= 1000003;
    h$ ^= category.hashCode();
    h$ *= 1000003;
    h$ ^= inputTypes.hashCode();
    h$ *= 1000003;
    h$ ^= licenseTypes.hashCode();
    h$ *= 1000003;
    h$ ^= includedInBundle ? 1231 : 1237;
    return h$;
  }

  /**
   * Builder seeded from this record; calling build() on it unchanged yields an equal record.
   */
  @Override
  public ProcessingPackRecord.Builder toBuilder() {
    return new AutoValue_ProcessingPackRecord.Builder(this);
  }

  /**
   * Reference fields start null and the three booleans false; set$0 bit 1 is isCore, 2 is enabled,
   * 4 is includedInBundle.
   */
  static final class Builder extends ProcessingPackRecord.Builder {
    private @Nullable String packId;

    private @Nullable String title;

    private @Nullable String description;

    private boolean isCore;

    private boolean enabled;

    private @Nullable Set<String> requiredIndices;

    private @Nullable Set<String> requiredStreams;

    private @Nullable List<String> requiredPacks;

    private @Nullable List<String> versionRequirements;

    private @Nullable List<String> tags;

    private @Nullable Version version;

    private @Nullable String releaseNotes;

    private @Nullable String category;

    private @Nullable List<String> inputTypes;

    private @Nullable List<String> licenseTypes;

    private boolean includedInBundle;

    // Bit flags for the primitive properties that have been set
    private byte set$0;

    /**
     * Empty builder: build() fails until all sixteen properties are given.
     */
    Builder() {
    }

    /**
     * Copies references, so the copy shares its collections and Version with the source until a
     * setter replaces them.
     */
    Builder(ProcessingPackRecord source) {
      this.packId = source.packId();
      this.title = source.title();
      this.description = source.description();
      this.isCore = source.isCore();
      this.enabled = source.enabled();
      this.requiredIndices = source.requiredIndices();
      this.requiredStreams = source.requiredStreams();
      this.requiredPacks = source.requiredPacks();
      this.versionRequirements = source.versionRequirements();
      this.tags = source.tags();
      this.version = source.version();
      this.releaseNotes = source.releaseNotes();
      this.category = source.category();
      this.inputTypes = source.inputTypes();
      this.licenseTypes = source.licenseTypes();
      this.includedInBundle = source.includedInBundle();
      // All three boolean bits are set because their values were copied: 1|2|4 = 7.
      set$0 = 7;
    }

    @Override
    public ProcessingPackRecord.Builder packId(String packId) {
      if (packId == null) {
        throw new NullPointerException("Null packId");
      }
      this.packId = packId;
      return this;
    }

    @Override
    public ProcessingPackRecord.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }

    @Override
    public ProcessingPackRecord.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }

    /**
     * Records that isCore was set, since false is a valid value and cannot signal absence.
     */
    @Override
    public ProcessingPackRecord.Builder isCore(boolean isCore) {
      this.isCore = isCore;
      set$0 |= 1;
      return this;
    }

    @Override
    public ProcessingPackRecord.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      set$0 |= 2;
      return this;
    }

    @Override
    public ProcessingPackRecord.Builder requiredIndices(Set<String> requiredIndices) {
      if (requiredIndices == null) {
        throw new NullPointerException("Null requiredIndices");
      }
      this.requiredIndices = requiredIndices;
      return this;
    }

    @Override
    public ProcessingPackRecord.Builder requiredStreams(Set<String> requiredStreams) {
      if (requiredStreams == null) {
        throw new NullPointerException("Null requiredStreams");
      }
      this.requiredStreams = requiredStreams;
      return this;
    }

    @Override
    public ProcessingPackRecord.Builder requiredPacks(List<String> requiredPacks) {
      if (requiredPacks == null) {
        throw new NullPointerException("Null requiredPacks");
      }
      this.requiredPacks = requiredPacks;
      return this;
    }

    @Override
    public ProcessingPackRecord.Builder versionRequirements(List<String> versionRequirements) {
      if (versionRequirements == null) {
        throw new NullPointerException("Null versionRequirements");
      }
      this.versionRequirements = versionRequirements;
      return this;
    }

    @Override
    public ProcessingPackRecord.Builder tags(List<String> tags) {
      if (tags == null) {
        throw new NullPointerException("Null tags");
      }
      this.tags = tags;
      return this;
    }

    /**
     * Like every reference setter here, throws a NullPointerException naming the property on null,
     * so the bad call fails where it happens.
     */
    @Override
    public ProcessingPackRecord.Builder version(Version version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }

    @Override
    public ProcessingPackRecord.Builder releaseNotes(String releaseNotes) {
      if (releaseNotes == null) {
        throw new NullPointerException("Null releaseNotes");
      }
      this.releaseNotes = releaseNotes;
      return this;
    }

    @Override
    public ProcessingPackRecord.Builder category(String category) {
      if (category == null) {
        throw new NullPointerException("Null category");
      }
      this.category = category;
      return this;
    }

    @Override
    public ProcessingPackRecord.Builder inputTypes(List<String> inputTypes) {
      if (inputTypes == null) {
        throw new NullPointerException("Null inputTypes");
      }
      this.inputTypes = inputTypes;
      return this;
    }

    @Override
    public ProcessingPackRecord.Builder licenseTypes(List<String> licenseTypes) {
      if (licenseTypes == null) {
        throw new NullPointerException("Null licenseTypes");
      }
      this.licenseTypes = licenseTypes;
      return this;
    }

    /**
     * Uses bit 4 although includedInBundle is the last property; the bit numbers follow the order
     * of the booleans only.
     */
    @Override
    public ProcessingPackRecord.Builder includedInBundle(boolean includedInBundle) {
      this.includedInBundle = includedInBundle;
      set$0 |= 4;
      return this;
    }

    /**
     * One combined check covers the normal path; the per-property walk below runs only to build
     * the error message.
     */
    @Override
    public ProcessingPackRecord build() {
      if (set$0 != 7
          || packId == null
          || title == null
          || description == null
          || requiredIndices == null
          || requiredStreams == null
          || requiredPacks == null
          || versionRequirements == null
          || tags == null
          || version == null
          || releaseNotes == null
          || category == null
          || inputTypes == null
          || licenseTypes == null) {
        StringBuilder missing = new StringBuilder();
        if (packId == null) {
          missing.append(" packId");
        }
        if (title == null) {
          missing.append(" title");
        }
        if (description == null) {
          missing.append(" description");
        }
        // Example: with isCore and includedInBundle set but enabled not, set$0 is 1|4 = 5, so this
        // check passes and the next one adds enabled.
        if ((set$0 & 1) == 0) {
          missing.append(" isCore");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" enabled");
        }
        if (requiredIndices == null) {
          missing.append(" requiredIndices");
        }
        if (requiredStreams == null) {
          missing.append(" requiredStreams");
        }
        if (requiredPacks == null) {
          missing.append(" requiredPacks");
        }
        if (versionRequirements == null) {
          missing.append(" versionRequirements");
        }
        if (tags == null) {
          missing.append(" tags");
        }
        if (version == null) {
          missing.append(" version");
        }
        if (releaseNotes == null) {
          missing.append(" releaseNotes");
        }
        if (category == null) {
          missing.append(" category");
        }
        if (inputTypes == null) {
          missing.append(" inputTypes");
        }
        if (licenseTypes == null) {
          missing.append(" licenseTypes");
        }
        // Checked last to keep the message in property order, although its bit is 4.
        if ((set$0 & 4) == 0) {
          missing.append(" includedInBundle");
        }
        // Example message when only tags and enabled are missing: "Missing required properties:
        // enabled tags".
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Every value passed here has been checked non-null or, for booleans, marked set.
      return new AutoValue_ProcessingPackRecord(
          this.packId,
          this.title,
          this.description,
          this.isCore,
          this.enabled,
          this.requiredIndices,
          this.requiredStreams,
          this.requiredPacks,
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

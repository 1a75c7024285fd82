/*
 * Holds the metadata of one pack as an immutable value and provides a builder to assemble it.
 * Callers set properties one by one on the nested Builder, then call build(). build() checks that
 * every required property was supplied and passes all eighteen values to the private constructor.
 * The finished object exposes each value through an accessor. The accessors carry Jackson
 * @JsonProperty names, mostly snake_case, and equals and hashCode are defined over the same
 * eighteen values.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.zafarkhaja.semver.Version;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Value type for a pack's metadata. Every field is final and assigned once in the constructor.
 * Instances are only created by Builder.build(), so all fields except rootPipelineGroup and
 * pipelineGroups are guaranteed non-null.
 */
final class AutoValue_BundleMetadata_Pack extends BundleMetadata.Pack {

  private final String id;

  private final String title;

  private final String description;

  /**
   * Stored as a Set, so equality with another pack ignores element order here, while the List
   * fields below compare in order.
   */
  private final Set<String> requiredIndices;

  private final Set<String> requiredStreams;

  private final boolean isCore;

  private final List<String> requirements;

  private final List<String> versionRequirements;

  /**
   * One of only two properties allowed to stay null; equals, hashCode and toString each handle
   * null for it explicitly.
   */
  private final @Nullable String rootPipelineGroup;

  private final @Nullable List<String> pipelineGroups;

  private final List<String> lookupTables;

  private final List<String> tags;

  /**
   * Semantic version from the jsemver library; it takes part in equals and hashCode through
   * Version's own methods.
   */
  private final Version version;

  private final String releaseNotes;

  private final String category;

  private final List<String> inputTypes;

  private final List<String> licenseTypes;

  private final boolean includedInBundle;

  /**
   * Private so that construction goes through Builder.build(), which has already rejected missing
   * values. The references are stored exactly as received, so a collection handed to the builder
   * is the same object this instance returns from its accessor.
   */
  private AutoValue_BundleMetadata_Pack(
      String id,
      String title,
      String description,
      Set<String> requiredIndices,
      Set<String> requiredStreams,
      boolean isCore,
      List<String> requirements,
      List<String> versionRequirements,
      @Nullable String rootPipelineGroup,
      @Nullable List<String> pipelineGroups,
      List<String> lookupTables,
      List<String> tags,
      Version version,
      String releaseNotes,
      String category,
      List<String> inputTypes,
      List<String> licenseTypes,
      boolean includedInBundle) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.requiredIndices = requiredIndices;
    this.requiredStreams = requiredStreams;
    this.isCore = isCore;
    this.requirements = requirements;
    this.versionRequirements = versionRequirements;
    this.rootPipelineGroup = rootPipelineGroup;
    this.pipelineGroups = pipelineGroups;
    this.lookupTables = lookupTables;
    this.tags = tags;
    this.version = version;
    this.releaseNotes = releaseNotes;
    this.category = category;
    this.inputTypes = inputTypes;
    this.licenseTypes = licenseTypes;
    this.includedInBundle = includedInBundle;
  }

  @Override
  @JsonProperty("id")
  public String id() {
    return id;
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
  @JsonProperty("required_indices")
  public Set<String> requiredIndices() {
    return requiredIndices;
  }

  @Override
  @JsonProperty("required_streams")
  public Set<String> requiredStreams() {
    return requiredStreams;
  }

  @Override
  @JsonProperty("is_core")
  public boolean isCore() {
    return isCore;
  }

  @Override
  @JsonProperty("requirements")
  public List<String> requirements() {
    return requirements;
  }

  @Override
  @JsonProperty("version_requirements")
  public List<String> versionRequirements() {
    return versionRequirements;
  }

  /**
   * May return null when the builder never set this property or set it to null.
   */
  @Override
  @JsonProperty("root_pipeline_group")
  @Nullable
  public String rootPipelineGroup() {
    return rootPipelineGroup;
  }

  @Override
  @JsonProperty("pipeline_groups")
  @Nullable
  public List<String> pipelineGroups() {
    return pipelineGroups;
  }

  @Override
  @JsonProperty("lookup_tables")
  public List<String> lookupTables() {
    return lookupTables;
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

  @Override
  @JsonProperty("release_notes")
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
   * The JSON key "license" differs from the accessor name, so serialized data uses "license"
   * rather than "license_types".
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
   * Renders all eighteen properties in declaration order as name=value pairs. Collections use
   * their own toString, and an unset nullable property appears as "null".
   */
  @Override
  public String toString() {
    return "Pack{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "requiredIndices=" + requiredIndices + ", "
        + "requiredStreams=" + requiredStreams + ", "
        + "isCore=" + isCore + ", "
        + "requirements=" + requirements + ", "
        + "versionRequirements=" + versionRequirements + ", "
        + "rootPipelineGroup=" + rootPipelineGroup + ", "
        + "pipelineGroups=" + pipelineGroups + ", "
        + "lookupTables=" + lookupTables + ", "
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
   * Accepts any BundleMetadata.Pack implementation and compares it through its accessors, not by
   * concrete class. Reference fields are compared with equals and booleans with ==. Only the two
   * nullable properties get a null-aware comparison, because the builder guarantees the others are
   * present.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Anything that is not a Pack, including null, fails this test and ends up returning false.
    if (o instanceof BundleMetadata.Pack) {
      BundleMetadata.Pack that = (BundleMetadata.Pack) o;
      return this.id.equals(that.id())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.requiredIndices.equals(that.requiredIndices())
          && this.requiredStreams.equals(that.requiredStreams())
          && this.isCore == that.isCore()
          && this.requirements.equals(that.requirements())
          && this.versionRequirements.equals(that.versionRequirements())
          && (this.rootPipelineGroup == null ? that.rootPipelineGroup() == null : this.rootPipelineGroup.equals(that.rootPipelineGroup()))
          && (this.pipelineGroups == null ? that.pipelineGroups() == null : this.pipelineGroups.equals(that.pipelineGroups()))
          && this.lookupTables.equals(that.lookupTables())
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
   * Mixes the hash of every property in declaration order: multiply the running value by 1000003,
   * then XOR in the next hash. For example, after the first field h$ is 1000003 ^ id.hashCode().
   * Because it uses the same fields as equals, equal packs always produce equal hashes. Overflow
   * simply wraps in int arithmetic.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.description.hashCode();
    h$ *= 1000003;
    h$ ^= this.requiredIndices.hashCode();
    h$ *= 1000003;
    h$ ^= this.requiredStreams.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false, so this matches
    // hashing a boxed Boolean.
    h$ ^= this.isCore ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.requirements.hashCode();
    h$ *= 1000003;
    h$ ^= this.versionRequirements.hashCode();
    h$ *= 1000003;
    // A null value contributes 0, which keeps the hash consistent with the null-aware comparison
    // in equals.
    h$ ^= (rootPipelineGroup == null) ? 0 : this.rootPipelineGroup.hashCode();
    h$ *= 1000003;
    h$ ^= (pipelineGroups == null) ? 0 : this.pipelineGroups.hashCode();
    h$ *= 1000003;
    h$ ^= this.lookupTables.hashCode();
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

  /**
   * Mutable collector for the values of one pack. Each setter stores a value and returns this, so
   * calls can be chained. For reference properties, null means "not yet set". The two boolean
   * properties need the bit flags in set$0 instead, because a boolean's default of false can't be
   * told apart from an explicit false.
   */
  static final class Builder extends BundleMetadata.Pack.Builder {
    private @org.jspecify.annotations.Nullable String id;
    private @org.jspecify.annotations.Nullable String title;
    private @org.jspecify.annotations.Nullable String description;
    private @org.jspecify.annotations.Nullable Set<String> requiredIndices;
    private @org.jspecify.annotations.Nullable Set<String> requiredStreams;
    private boolean isCore;
    private @org.jspecify.annotations.Nullable List<String> requirements;
    private @org.jspecify.annotations.Nullable List<String> versionRequirements;
    /**
     * Unlike the other reference fields, this and pipelineGroups are optional. build() never
     * checks them, and their setters accept null.
     */
    private String rootPipelineGroup;
    private List<String> pipelineGroups;
    private @org.jspecify.annotations.Nullable List<String> lookupTables;
    private @org.jspecify.annotations.Nullable List<String> tags;
    private @org.jspecify.annotations.Nullable Version version;
    private @org.jspecify.annotations.Nullable String releaseNotes;
    private @org.jspecify.annotations.Nullable String category;
    private @org.jspecify.annotations.Nullable List<String> inputTypes;
    private @org.jspecify.annotations.Nullable List<String> licenseTypes;
    private boolean includedInBundle;
    /**
     * Records which boolean properties have been set: bit 1 for isCore, bit 2 for
     * includedInBundle. When both are set, the value is 3, which build() requires.
     */
    private byte set$0;

    @Override
    public BundleMetadata.Pack.Builder id(String id) {
      // Rejects null as soon as it is passed, with a message naming the property. The same pattern
      // in every required setter means a null never reaches build() through a setter.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder requiredIndices(Set<String> requiredIndices) {
      if (requiredIndices == null) {
        throw new NullPointerException("Null requiredIndices");
      }
      this.requiredIndices = requiredIndices;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder requiredStreams(Set<String> requiredStreams) {
      if (requiredStreams == null) {
        throw new NullPointerException("Null requiredStreams");
      }
      this.requiredStreams = requiredStreams;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder isCore(boolean isCore) {
      this.isCore = isCore;
      // ORing in the bit is idempotent, so calling the setter again just overwrites the value and
      // leaves the flag set.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder requirements(List<String> requirements) {
      if (requirements == null) {
        throw new NullPointerException("Null requirements");
      }
      this.requirements = requirements;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder versionRequirements(List<String> versionRequirements) {
      if (versionRequirements == null) {
        throw new NullPointerException("Null versionRequirements");
      }
      this.versionRequirements = versionRequirements;
      return this;
    }

    /**
     * No null check: passing null clears a previously set root pipeline group, and build() still
     * succeeds.
     */
    @Override
    public BundleMetadata.Pack.Builder rootPipelineGroup(String rootPipelineGroup) {
      this.rootPipelineGroup = rootPipelineGroup;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder pipelineGroups(List<String> pipelineGroups) {
      this.pipelineGroups = pipelineGroups;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder lookupTables(List<String> lookupTables) {
      if (lookupTables == null) {
        throw new NullPointerException("Null lookupTables");
      }
      this.lookupTables = lookupTables;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder tags(List<String> tags) {
      if (tags == null) {
        throw new NullPointerException("Null tags");
      }
      this.tags = tags;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder version(Version version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder releaseNotes(String releaseNotes) {
      if (releaseNotes == null) {
        throw new NullPointerException("Null releaseNotes");
      }
      this.releaseNotes = releaseNotes;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder category(String category) {
      if (category == null) {
        throw new NullPointerException("Null category");
      }
      this.category = category;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder inputTypes(List<String> inputTypes) {
      if (inputTypes == null) {
        throw new NullPointerException("Null inputTypes");
      }
      this.inputTypes = inputTypes;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder licenseTypes(List<String> licenseTypes) {
      if (licenseTypes == null) {
        throw new NullPointerException("Null licenseTypes");
      }
      this.licenseTypes = licenseTypes;
      return this;
    }

    @Override
    public BundleMetadata.Pack.Builder includedInBundle(boolean includedInBundle) {
      this.includedInBundle = includedInBundle;
      set$0 |= (byte) 2;
      return this;
    }

    /**
     * Succeeds only when both boolean flags are set and all fourteen required reference properties
     * are non-null. The builder's state is not reset afterward, so it can be changed and built
     * again. Objects built that way share any collection references the builder still holds.
     */
    @Override
    public BundleMetadata.Pack build() {
      if (set$0 == 3
          && id != null
          && title != null
          && description != null
          && requiredIndices != null
          && requiredStreams != null
          && requirements != null
          && versionRequirements != null
          && lookupTables != null
          && tags != null
          && version != null
          && releaseNotes != null
          && category != null
          && inputTypes != null
          && licenseTypes != null) {
        return new AutoValue_BundleMetadata_Pack(
            this.id,
            this.title,
            this.description,
            this.requiredIndices,
            this.requiredStreams,
            this.isCore,
            this.requirements,
            this.versionRequirements,
            this.rootPipelineGroup,
            this.pipelineGroups,
            this.lookupTables,
            this.tags,
            this.version,
            this.releaseNotes,
            this.category,
            this.inputTypes,
            this.licenseTypes,
            this.includedInBundle);
      }
      // Reached when at least one required property is missing. Every missing name is appended
      // with a leading space, in declaration order. For example, with title and includedInBundle
      // unset, the message reads "Missing required properties: title includedInBundle".
      StringBuilder missing = new StringBuilder();
      if (id == null) {
        missing.append(" id");
      }
      if (title == null) {
        missing.append(" title");
      }
      if (description == null) {
        missing.append(" description");
      }
      if (requiredIndices == null) {
        missing.append(" requiredIndices");
      }
      if (requiredStreams == null) {
        missing.append(" requiredStreams");
      }
      // The boolean properties are detected as missing through their flag bits, since their stored
      // values are always either true or false.
      if ((set$0 & 1) == 0) {
        missing.append(" isCore");
      }
      if (requirements == null) {
        missing.append(" requirements");
      }
      if (versionRequirements == null) {
        missing.append(" versionRequirements");
      }
      if (lookupTables == null) {
        missing.append(" lookupTables");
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
      if ((set$0 & 2) == 0) {
        missing.append(" includedInBundle");
      }
      // Signals a caller error in the builder's usage rather than bad data, and lists every absent
      // property at once instead of only the first.
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}

/*
 * Immutable PackRecord with eighteen properties describing a pack. Jackson uses snake_case names
 * for them, except licenseTypes, which appears as license. Instances come only from the nested
 * Builder, because the constructor is private. The setters reject null for reference properties,
 * and build() fails unless all eighteen were set, booleans included. equals, hashCode and toString
 * cover every property in declaration order, so two records are equal only when all of them match.
 * None of the flags is derived from another property.
 */
package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class AutoValue_PackRecord extends PackRecord {
  /**
   * Every field is non-null once built, because build() checks the builder's values; equals and
   * hashCode below rely on that and call methods on the fields directly.
   */
  private final String type;
  private final String packId;
  private final String title;
  private final String description;
  /**
   * Held as primitives, so once built a boolean property is simply true or false; the builder's
   * boxed counterparts are what carry the unset state.
   */
  private final boolean isCore;
  private final boolean enabled;
  /**
   * The lists are stored as the builder received them, without a copy, so a mutable list passed in
   * can still be changed by its owner after build.
   */
  private final List<String> requirements;
  private final List<String> versionRequirements;
  private final List<String> tags;
  private final String version;
  private final boolean isCompatible;
  /**
   * updateAvailable and isNew are plain flags set by the caller; nothing here derives them from
   * version or versionRequirements.
   */
  private final boolean updateAvailable;
  private final boolean isNew;
  private final String releaseNotes;
  private final String category;
  private final List<String> inputTypes;
  private final List<String> licenseTypes;
  private final boolean includedInBundle;

  /**
   * No null checks here, because the private constructor is called only from Builder.build, which
   * has already checked every property.
   */
  private AutoValue_PackRecord(
      String type,
      String packId,
      String title,
      String description,
      boolean isCore,
      boolean enabled,
      List<String> requirements,
      List<String> versionRequirements,
      List<String> tags,
      String version,
      boolean isCompatible,
      boolean updateAvailable,
      boolean isNew,
      String releaseNotes,
      String category,
      List<String> inputTypes,
      List<String> licenseTypes,
      boolean includedInBundle) {
    this.type = type;
    this.packId = packId;
    this.title = title;
    this.description = description;
    this.isCore = isCore;
    this.enabled = enabled;
    this.requirements = requirements;
    this.versionRequirements = versionRequirements;
    this.tags = tags;
    this.version = version;
    this.isCompatible = isCompatible;
    this.updateAvailable = updateAvailable;
    this.isNew = isNew;
    this.releaseNotes = releaseNotes;
    this.category = category;
    this.inputTypes = inputTypes;
    this.licenseTypes = licenseTypes;
    this.includedInBundle = includedInBundle;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  /**
   * The JSON name is fixed by the annotation, so renaming the accessor leaves pack_id on the wire
   * as it is.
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

  /**
   * Boolean properties keep the is prefix in JSON as well: is_core, is_compatible and is_new.
   */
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

  @JsonProperty("requirements")
  @Override
  public List<String> requirements() {
    return requirements;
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
  public String version() {
    return version;
  }

  @JsonProperty("is_compatible")
  @Override
  public boolean isCompatible() {
    return isCompatible;
  }

  @JsonProperty("update_available")
  @Override
  public boolean updateAvailable() {
    return updateAvailable;
  }

  @JsonProperty("is_new")
  @Override
  public boolean isNew() {
    return isNew;
  }

  @JsonProperty("release_notes")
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
   * Unlike the other properties, the JSON name is license, not license_types.
   */
  @JsonProperty("license")
  @Override
  public List<String> licenseTypes() {
    return licenseTypes;
  }

  /**
   * included_in_bundle is the last property, and toString, equals, hashCode and build all end with
   * it.
   */
  @JsonProperty("included_in_bundle")
  @Override
  public boolean includedInBundle() {
    return includedInBundle;
  }

  @Override
  public String toString() {
    // Prints every property in declaration order, with release notes and description in full.
    return "PackRecord{"
        + "type=" + type + ", "
        + "packId=" + packId + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "isCore=" + isCore + ", "
        + "enabled=" + enabled + ", "
        + "requirements=" + requirements + ", "
        + "versionRequirements=" + versionRequirements + ", "
        + "tags=" + tags + ", "
        + "version=" + version + ", "
        + "isCompatible=" + isCompatible + ", "
        + "updateAvailable=" + updateAvailable + ", "
        + "isNew=" + isNew + ", "
        + "releaseNotes=" + releaseNotes + ", "
        + "category=" + category + ", "
        + "inputTypes=" + inputTypes + ", "
        + "licenseTypes=" + licenseTypes + ", "
        + "includedInBundle=" + includedInBundle
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    // The same instance is equal at once, without comparing eighteen properties.
    if (o == this) {
      return true;
    }
    // Equality accepts any PackRecord and reads the other side through its accessors. Reference
    // properties use equals, booleans use ==, and all eighteen must match.
    if (o instanceof PackRecord) {
      PackRecord that = (PackRecord) o;
      return this.type.equals(that.type())
          && this.packId.equals(that.packId())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.isCore == that.isCore()
          && this.enabled == that.enabled()
          && this.requirements.equals(that.requirements())
          && this.versionRequirements.equals(that.versionRequirements())
          && this.tags.equals(that.tags())
          && this.version.equals(that.version())
          && this.isCompatible == that.isCompatible()
          && this.updateAvailable == that.updateAvailable()
          && this.isNew == that.isNew()
          && this.releaseNotes.equals(that.releaseNotes())
          && this.category.equals(that.category())
          && this.inputTypes.equals(that.inputTypes())
          && this.licenseTypes.equals(that.licenseTypes())
          && this.includedInBundle == that.includedInBundle();
    }
    // Anything that is not a PackRecord, null included, is unequal.
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each property in declaration order multiplies by 1000003 and xors in
    // its hash, so reordering properties changes every hash; the first step gives 1000003 xor
    // type.hashCode(). Booleans add 1231 for true and 1237 for false, the values Boolean.hashCode
    // uses, and overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= packId.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= isCore ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= requirements.hashCode();
    h$ *= 1000003;
    h$ ^= versionRequirements.hashCode();
    h$ *= 1000003;
    h$ ^= tags.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= isCompatible ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= updateAvailable ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= isNew ? 1231 : 1237;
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
   * Collects properties one setter call at a time; each field stays null until its setter is
   * called, which is how build() knows what is missing.
   */
  static final class Builder extends PackRecord.Builder {
    private @Nullable String type;
    private @Nullable String packId;
    private @Nullable String title;
    private @Nullable String description;
    /**
     * Booleans are boxed so that a flag never set (null) can be told apart from false.
     */
    private @Nullable Boolean isCore;
    private @Nullable Boolean enabled;
    private @Nullable List<String> requirements;
    private @Nullable List<String> versionRequirements;
    private @Nullable List<String> tags;
    private @Nullable String version;
    private @Nullable Boolean isCompatible;
    private @Nullable Boolean updateAvailable;
    private @Nullable Boolean isNew;
    private @Nullable String releaseNotes;
    private @Nullable String category;
    private @Nullable List<String> inputTypes;
    private @Nullable List<String> licenseTypes;
    private @Nullable Boolean includedInBundle;
    Builder() {
    }
    @Override
    public PackRecord.Builder type(String type) {
      // Reference setters fail at once with a NullPointerException naming the property, so a null
      // never reaches build().
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public PackRecord.Builder packId(String packId) {
      if (packId == null) {
        throw new NullPointerException("Null packId");
      }
      this.packId = packId;
      return this;
    }
    @Override
    public PackRecord.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public PackRecord.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    @Override
    public PackRecord.Builder isCore(boolean isCore) {
      // Primitive setters box the argument and need no null check.
      this.isCore = isCore;
      return this;
    }
    @Override
    public PackRecord.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }
    @Override
    public PackRecord.Builder requirements(List<String> requirements) {
      if (requirements == null) {
        throw new NullPointerException("Null requirements");
      }
      this.requirements = requirements;
      return this;
    }
    @Override
    public PackRecord.Builder versionRequirements(List<String> versionRequirements) {
      if (versionRequirements == null) {
        throw new NullPointerException("Null versionRequirements");
      }
      this.versionRequirements = versionRequirements;
      return this;
    }
    @Override
    public PackRecord.Builder tags(List<String> tags) {
      if (tags == null) {
        throw new NullPointerException("Null tags");
      }
      this.tags = tags;
      return this;
    }
    @Override
    public PackRecord.Builder version(String version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }
    @Override
    public PackRecord.Builder isCompatible(boolean isCompatible) {
      this.isCompatible = isCompatible;
      return this;
    }
    @Override
    public PackRecord.Builder updateAvailable(boolean updateAvailable) {
      this.updateAvailable = updateAvailable;
      return this;
    }
    @Override
    public PackRecord.Builder isNew(boolean isNew) {
      this.isNew = isNew;
      return this;
    }
    @Override
    public PackRecord.Builder releaseNotes(String releaseNotes) {
      if (releaseNotes == null) {
        throw new NullPointerException("Null releaseNotes");
      }
      this.releaseNotes = releaseNotes;
      return this;
    }
    @Override
    public PackRecord.Builder category(String category) {
      if (category == null) {
        throw new NullPointerException("Null category");
      }
      this.category = category;
      return this;
    }
    @Override
    public PackRecord.Builder inputTypes(List<String> inputTypes) {
      if (inputTypes == null) {
        throw new NullPointerException("Null inputTypes");
      }
      this.inputTypes = inputTypes;
      return this;
    }
    @Override
    public PackRecord.Builder licenseTypes(List<String> licenseTypes) {
      if (licenseTypes == null) {
        throw new NullPointerException("Null licenseTypes");
      }
      this.licenseTypes = licenseTypes;
      return this;
    }
    @Override
    public PackRecord.Builder includedInBundle(boolean includedInBundle) {
      this.includedInBundle = includedInBundle;
      return this;
    }
    @Override
    public PackRecord build() {
      // Every property is required, booleans included, so a builder with nothing set fails here
      // rather than defaulting to false or empty. The combined condition lets a complete builder
      // go straight to construction; only a failing one walks the properties again below.
      if (this.type == null
          || this.packId == null
          || this.title == null
          || this.description == null
          || this.isCore == null
          || this.enabled == null
          || this.requirements == null
          || this.versionRequirements == null
          || this.tags == null
          || this.version == null
          || this.isCompatible == null
          || this.updateAvailable == null
          || this.isNew == null
          || this.releaseNotes == null
          || this.category == null
          || this.inputTypes == null
          || this.licenseTypes == null
          || this.includedInBundle == null) {
        // Lists every unset property in declaration order, each after a space. Example: if only
        // title and isNew are unset, the message is "Missing required properties: title isNew".
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.packId == null) {
          missing.append(" packId");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.description == null) {
          missing.append(" description");
        }
        if (this.isCore == null) {
          missing.append(" isCore");
        }
        if (this.enabled == null) {
          missing.append(" enabled");
        }
        if (this.requirements == null) {
          missing.append(" requirements");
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
        if (this.isCompatible == null) {
          missing.append(" isCompatible");
        }
        if (this.updateAvailable == null) {
          missing.append(" updateAvailable");
        }
        if (this.isNew == null) {
          missing.append(" isNew");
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
        if (this.includedInBundle == null) {
          missing.append(" includedInBundle");
        }
        // Unlike the setters' NullPointerException, an unset property surfaces as
        // IllegalStateException, and only once build() is called. The message names every unset
        // property, not just the first.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Boxed booleans unbox here, and the check above guarantees none is null. build() leaves the
      // builder as it was, so calling it again gives an equal record.
      return new AutoValue_PackRecord(
          this.type,
          this.packId,
          this.title,
          this.description,
          this.isCore,
          this.enabled,
          this.requirements,
          this.versionRequirements,
          this.tags,
          this.version,
          this.isCompatible,
          this.updateAvailable,
          this.isNew,
          this.releaseNotes,
          this.category,
          this.inputTypes,
          this.licenseTypes,
          this.includedInBundle);
    }
  }

}

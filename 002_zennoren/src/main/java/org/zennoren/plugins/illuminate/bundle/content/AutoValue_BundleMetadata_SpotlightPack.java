/*
 * Holds an immutable record describing one spotlight pack in bundle metadata, made of fourteen
 * values fixed at construction. Jackson maps each accessor to a snake_case JSON key such as
 * is_core, version_requirements or license. Instances come only from the nested Builder: its
 * setters reject null references and record the two boolean settings in a bit mask, and build()
 * checks that every value was supplied before calling the private constructor. Equality and
 * hashing cover all fourteen values and accept any SpotlightPack implementation, so two packs
 * compare by content, not identity.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.zafarkhaja.semver.Version;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class AutoValue_BundleMetadata_SpotlightPack extends BundleMetadata.SpotlightPack {

  private final String id;

  private final String title;

  private final String description;

  private final boolean isCore;

  private final List<String> requirements;

  private final List<String> versionRequirements;

  private final List<String> tags;

  private final String path;

  /**
   * A semantic version from the zafarkhaja semver library, so equality and hashing follow that
   * library's Version rules, not plain string comparison.
   */
  private final Version version;

  private final String releaseNotes;

  private final String category;

  private final List<String> inputTypes;

  private final List<String> licenseTypes;

  private final boolean includedInBundle;

  /**
   * Performs no checks of its own and relies on Builder.build() having confirmed that every
   * reference value is non-null. It is private, so build() is the only caller.
   */
  private AutoValue_BundleMetadata_SpotlightPack(
      String id,
      String title,
      String description,
      boolean isCore,
      List<String> requirements,
      List<String> versionRequirements,
      List<String> tags,
      String path,
      Version version,
      String releaseNotes,
      String category,
      List<String> inputTypes,
      List<String> licenseTypes,
      boolean includedInBundle) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.isCore = isCore;
    this.requirements = requirements;
    this.versionRequirements = versionRequirements;
    this.tags = tags;
    this.path = path;
    this.version = version;
    this.releaseNotes = releaseNotes;
    this.category = category;
    this.inputTypes = inputTypes;
    this.licenseTypes = licenseTypes;
    this.includedInBundle = includedInBundle;
  }

  @JsonProperty("id")
  @Override
  public String id() {
    return id;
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

  @JsonProperty("path")
  @Override
  public String path() {
    return path;
  }

  @JsonProperty("version")
  @Override
  public Version version() {
    return version;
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
   * The JSON key is "license", not "license_types", so any code that reads or writes this JSON
   * must use that name.
   */
  @JsonProperty("license")
  @Override
  public List<String> licenseTypes() {
    return licenseTypes;
  }

  @JsonProperty("included_in_bundle")
  @Override
  public boolean includedInBundle() {
    return includedInBundle;
  }

  /**
   * Lists every value in declaration order and renders lists and the version through their own
   * toString, so the output grows with the size of the lists.
   */
  @Override
  public String toString() {
    return "SpotlightPack{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "isCore=" + isCore + ", "
        + "requirements=" + requirements + ", "
        + "versionRequirements=" + versionRequirements + ", "
        + "tags=" + tags + ", "
        + "path=" + path + ", "
        + "version=" + version + ", "
        + "releaseNotes=" + releaseNotes + ", "
        + "category=" + category + ", "
        + "inputTypes=" + inputTypes + ", "
        + "licenseTypes=" + licenseTypes + ", "
        + "includedInBundle=" + includedInBundle
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SpotlightPack subtype and reads the other side through its accessors, so a
    // different implementation holding the same values compares equal.
    if (o instanceof BundleMetadata.SpotlightPack) {
      BundleMetadata.SpotlightPack that = (BundleMetadata.SpotlightPack) o;
      // Fields on this side are dereferenced without null checks, which holds because build()
      // refuses to create an instance with any null reference. Booleans are compared with ==, and
      // the other values with equals, so lists must match element by element and in order.
      return this.id.equals(that.id())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.isCore == that.isCore()
          && this.requirements.equals(that.requirements())
          && this.versionRequirements.equals(that.versionRequirements())
          && this.tags.equals(that.tags())
          && this.path.equals(that.path())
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
    // Starts at 1 and, for each value in declaration order, multiplies by 1000003 and then XORs in
    // that value's hash; int overflow just wraps around. For example, after the first step with id
    // "a" (hash 97): 1 * 1000003 = 1000003, and 1000003 ^ 97 = 999970.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.description.hashCode();
    h$ *= 1000003;
    // Uses 1231 for true and 1237 for false, the same constants as Boolean.hashCode, so the
    // boolean's contribution stays stable across runs.
    h$ ^= this.isCore ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.requirements.hashCode();
    h$ *= 1000003;
    h$ ^= this.versionRequirements.hashCode();
    h$ *= 1000003;
    h$ ^= this.tags.hashCode();
    h$ *= 1000003;
    h$ ^= this.path.hashCode();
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
   * Collects values through chained setters and may be called in any order; nothing is checked for
   * completeness until build().
   */
  static final class Builder extends BundleMetadata.SpotlightPack.Builder {
    private String id;
    private String title;
    private String description;
    private boolean isCore;
    private List<String> requirements;
    private List<String> versionRequirements;
    private List<String> tags;
    private String path;
    private Version version;
    private String releaseNotes;
    private String category;
    private List<String> inputTypes;
    private List<String> licenseTypes;
    private boolean includedInBundle;
    /**
     * Tracks whether each primitive boolean was set, because a default false cannot be told apart
     * from an explicit false. Bit 1 marks isCore and bit 2 marks includedInBundle, so the value 3
     * means both were set.
     */
    private byte set$0;

    @Override
    public BundleMetadata.SpotlightPack.Builder id(String id) {
      // Rejecting null here means a null field at build() time can only mean the setter was never
      // called, which keeps the missing-property report accurate.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }

    @Override
    public BundleMetadata.SpotlightPack.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }

    @Override
    public BundleMetadata.SpotlightPack.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }

    @Override
    public BundleMetadata.SpotlightPack.Builder isCore(boolean isCore) {
      this.isCore = isCore;
      // OR-ing the bit leaves it set on repeated calls, while the stored boolean takes the last
      // value given.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public BundleMetadata.SpotlightPack.Builder requirements(List<String> requirements) {
      if (requirements == null) {
        throw new NullPointerException("Null requirements");
      }
      this.requirements = requirements;
      return this;
    }

    @Override
    public BundleMetadata.SpotlightPack.Builder versionRequirements(
        List<String> versionRequirements) {
      if (versionRequirements == null) {
        throw new NullPointerException("Null versionRequirements");
      }
      this.versionRequirements = versionRequirements;
      return this;
    }

    @Override
    public BundleMetadata.SpotlightPack.Builder tags(List<String> tags) {
      if (tags == null) {
        throw new NullPointerException("Null tags");
      }
      this.tags = tags;
      return this;
    }

    @Override
    public BundleMetadata.SpotlightPack.Builder path(String path) {
      if (path == null) {
        throw new NullPointerException("Null path");
      }
      this.path = path;
      return this;
    }

    @Override
    public BundleMetadata.SpotlightPack.Builder version(Version version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }

    @Override
    public BundleMetadata.SpotlightPack.Builder releaseNotes(String releaseNotes) {
      if (releaseNotes == null) {
        throw new NullPointerException("Null releaseNotes");
      }
      this.releaseNotes = releaseNotes;
      return this;
    }

    @Override
    public BundleMetadata.SpotlightPack.Builder category(String category) {
      if (category == null) {
        throw new NullPointerException("Null category");
      }
      this.category = category;
      return this;
    }

    @Override
    public BundleMetadata.SpotlightPack.Builder inputTypes(List<String> inputTypes) {
      if (inputTypes == null) {
        throw new NullPointerException("Null inputTypes");
      }
      this.inputTypes = inputTypes;
      return this;
    }

    @Override
    public BundleMetadata.SpotlightPack.Builder licenseTypes(List<String> licenseTypes) {
      if (licenseTypes == null) {
        throw new NullPointerException("Null licenseTypes");
      }
      this.licenseTypes = licenseTypes;
      return this;
    }

    @Override
    public BundleMetadata.SpotlightPack.Builder includedInBundle(boolean includedInBundle) {
      this.includedInBundle = includedInBundle;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public BundleMetadata.SpotlightPack build() {
      // Checks everything in one condition and only builds the detailed message when something is
      // missing.
      if (set$0 != 3
          || this.id == null
          || this.title == null
          || this.description == null
          || this.requirements == null
          || this.versionRequirements == null
          || this.tags == null
          || this.path == null
          || this.version == null
          || this.releaseNotes == null
          || this.category == null
          || this.inputTypes == null
          || this.licenseTypes == null) {
        // Names every missing property rather than only the first. For example, with set$0 = 2
        // (only includedInBundle set) and tags never set, everything else being present, the
        // message is "Missing required properties: isCore tags".
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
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
        if (this.requirements == null) {
          missing.append(" requirements");
        }
        if (this.versionRequirements == null) {
          missing.append(" versionRequirements");
        }
        if (this.tags == null) {
          missing.append(" tags");
        }
        if (this.path == null) {
          missing.append(" path");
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
        if ((set$0 & 2) == 0) {
          missing.append(" includedInBundle");
        }
        // Thrown as IllegalStateException because the builder is in an incomplete state, not
        // because a single argument was bad.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Passes the builder's references through as they are, so the new instance shares the same
      // list objects the caller supplied. Later setter calls replace the builder's references and
      // leave the built instance untouched.
      return new AutoValue_BundleMetadata_SpotlightPack(
          this.id,
          this.title,
          this.description,
          this.isCore,
          this.requirements,
          this.versionRequirements,
          this.tags,
          this.path,
          this.version,
          this.releaseNotes,
          this.category,
          this.inputTypes,
          this.licenseTypes,
          this.includedInBundle);
    }
  }

}

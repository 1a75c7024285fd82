/*
 * Holds one immutable bundle record whose Jackson property names set the stored document shape for
 * MongoJack, plus a builder that checks required values before creating it. Callers get a builder,
 * either empty or through toBuilder() from an existing record, call the setters, then call
 * build(). build() is the only caller of the private constructor. The builder null-checks
 * reference setters at once and tracks the three boolean properties in a bit mask, so build() can
 * name every missing required property in one exception. equals and hashCode cover all twelve
 * properties and treat id and executedIndexUpdates as optional.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Concrete value type behind BundleRecord; every field is final, so a changed record is made
 * through toBuilder(), the setters and build() rather than by mutation.
 */
final class AutoValue_BundleRecord extends BundleRecord {
  /**
   * One of only two reference properties that may be null; build() never checks it, so records can
   * be built without an id.
   */
  private final @Nullable String id;

  private final String bundleId;

  private final String title;

  private final String description;

  private final String version;

  private final String fileId;

  private final boolean enabled;

  private final boolean previous;

  private final boolean cached;

  private final List<ProcessingPackRecord> packs;

  private final List<SpotlightPackRecord> spotlightPacks;

  /**
   * Optional set; null and an empty set are different values for equals and hashCode.
   */
  private final @javax.annotation.Nullable Set<String> executedIndexUpdates;

  /**
   * Stores the arguments as given without checks; build() has already rejected nulls for the
   * required properties, and collections are kept by reference, so later changes to a passed list
   * show through this record.
   */
  private AutoValue_BundleRecord(@Nullable String id, String bundleId, String title, String description, String version, String fileId, boolean enabled, boolean previous, boolean cached, List<ProcessingPackRecord> packs, List<SpotlightPackRecord> spotlightPacks,
      @javax.annotation.Nullable Set<String> executedIndexUpdates) {
    this.id = id;
    this.bundleId = bundleId;
    this.title = title;
    this.description = description;
    this.version = version;
    this.fileId = fileId;
    this.enabled = enabled;
    this.previous = previous;
    this.cached = cached;
    this.packs = packs;
    this.spotlightPacks = spotlightPacks;
    this.executedIndexUpdates = executedIndexUpdates;
  }

  @Id
  @JsonProperty("id")
  @ObjectId
  @Override
  public @Nullable String id() {
    return id;
  }

  /**
   * JSON keys are snake_case and differ from accessor names; renaming an accessor leaves the
   * stored shape alone, but changing a key here changes which document field is written and read.
   */
  @JsonProperty("bundle_id")
  @Override
  public String bundleId() {
    return bundleId;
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

  @JsonProperty("version")
  @Override
  public String version() {
    return version;
  }

  @JsonProperty("file_id")
  @Override
  public String fileId() {
    return fileId;
  }

  @JsonProperty("enabled")
  @Override
  public boolean enabled() {
    return enabled;
  }

  @JsonProperty("previous")
  @Override
  public boolean previous() {
    return previous;
  }

  @JsonProperty("cached")
  @Override
  public boolean cached() {
    return cached;
  }

  /**
   * Kept as given; equals compares element by element in order, so reordering packs makes two
   * records unequal.
   */
  @JsonProperty("packs")
  @Override
  public List<ProcessingPackRecord> packs() {
    return packs;
  }

  @JsonProperty("spotlight_packs")
  @Override
  public List<SpotlightPackRecord> spotlightPacks() {
    return spotlightPacks;
  }

  @JsonProperty("executed_index_updates")
  @Override
  public @javax.annotation.Nullable Set<String> executedIndexUpdates() {
    return executedIndexUpdates;
  }

  /**
   * Prints every property, null ones as "null"; the pack lists print through their elements' own
   * toString.
   */
  @Override
  public String toString() {
    return "BundleRecord{"
        + "id=" + id + ", "
        + "bundleId=" + bundleId + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "version=" + version + ", "
        + "fileId=" + fileId + ", "
        + "enabled=" + enabled + ", "
        + "previous=" + previous + ", "
        + "cached=" + cached + ", "
        + "packs=" + packs + ", "
        + "spotlightPacks=" + spotlightPacks + ", "
        + "executedIndexUpdates=" + executedIndexUpdates
        + "}";
  }

  /**
   * Accepts any BundleRecord, not only this class, and reads the other side through accessors. id
   * and executedIndexUpdates are compared null-safely; the other references are dereferenced
   * directly, relying on build() having refused nulls.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BundleRecord that) {
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.bundleId.equals(that.bundleId())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.version.equals(that.version())
          && this.fileId.equals(that.fileId())
          && this.enabled == that.enabled()
          && this.previous == that.previous()
          && this.cached == that.cached()
          && this.packs.equals(that.packs())
          && this.spotlightPacks.equals(that.spotlightPacks())
          && (this.executedIndexUpdates == null ? that.executedIndexUpdates() == null : this.executedIndexUpdates.equals(that.executedIndexUpdates()));
    }
    return false;
  }

  /**
   * Folds each property in declaration order: multiply the running value by 1000003, then XOR in
   * the property's hash, so the position of each value matters. Null optionals add 0 and booleans
   * add 1231 or 1237, the values Boolean.hashCode uses, which keeps equal records hashing alike.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= bundleId.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= fileId.hashCode();
    h$ *= 1000003;
    h$ ^= enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= previous ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= cached ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= packs.hashCode();
    h$ *= 1000003;
    h$ ^= spotlightPacks.hashCode();
    h$ *= 1000003;
    h$ ^= (executedIndexUpdates == null) ? 0 : executedIndexUpdates.hashCode();
    return h$;
  }

  /**
   * Returns a builder preloaded with every property, including the three boolean flags, so calling
   * build() on it at once succeeds and yields an equal record.
   */
  @Override
  public BundleRecord.Builder toBuilder() {
    return new AutoValue_BundleRecord.Builder(this);
  }

  /**
   * Collects values between calls; reference fields start null and booleans false, so unset
   * required values are found by null checks and by the set$0 bits.
   */
  static final class Builder extends BundleRecord.Builder {
    private String id;

    private @org.jspecify.annotations.Nullable String bundleId;

    private @org.jspecify.annotations.Nullable String title;

    private @org.jspecify.annotations.Nullable String description;

    private @org.jspecify.annotations.Nullable String version;

    private @org.jspecify.annotations.Nullable String fileId;

    private boolean enabled;

    private boolean previous;

    private boolean cached;

    private @org.jspecify.annotations.Nullable List<ProcessingPackRecord> packs;

    private @org.jspecify.annotations.Nullable List<SpotlightPackRecord> spotlightPacks;

    private Set<String> executedIndexUpdates;

    // Bit flags for the primitive properties that have been set
    private byte set$0;

    Builder() {
    }

    /**
     * Copies the source's references as they are, so the new record shares its lists and set with
     * the source unless a setter replaces them.
     */
    Builder(BundleRecord source) {
      this.id = source.id();
      this.bundleId = source.bundleId();
      this.title = source.title();
      this.description = source.description();
      this.version = source.version();
      this.fileId = source.fileId();
      this.enabled = source.enabled();
      this.previous = source.previous();
      this.cached = source.cached();
      this.packs = source.packs();
      this.spotlightPacks = source.spotlightPacks();
      this.executedIndexUpdates = source.executedIndexUpdates();
      // All three boolean bits (1 enabled, 2 previous, 4 cached) are marked set because their
      // values were copied; 1|2|4 = 7.
      set$0 = 7;
    }

    /**
     * No null check: id is optional and build() accepts it unset.
     */
    @Override
    public BundleRecord.Builder id(String id) {
      this.id = id;
      return this;
    }

    /**
     * Throws NullPointerException on null, so a null required value is reported at the setter call
     * rather than later at build().
     */
    @Override
    public BundleRecord.Builder bundleId(String bundleId) {
      if (bundleId == null) {
        throw new NullPointerException("Null bundleId");
      }
      this.bundleId = bundleId;
      return this;
    }

    @Override
    public BundleRecord.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }

    @Override
    public BundleRecord.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }

    @Override
    public BundleRecord.Builder version(String version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }

    @Override
    public BundleRecord.Builder fileId(String fileId) {
      if (fileId == null) {
        throw new NullPointerException("Null fileId");
      }
      this.fileId = fileId;
      return this;
    }

    /**
     * Besides storing the value, sets bit 1 of set$0; a boolean has no null to show it is unset,
     * and false is a valid value.
     */
    @Override
    public BundleRecord.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      set$0 |= 1;
      return this;
    }

    @Override
    public BundleRecord.Builder previous(boolean previous) {
      this.previous = previous;
      set$0 |= 2;
      return this;
    }

    @Override
    public BundleRecord.Builder cached(boolean cached) {
      this.cached = cached;
      set$0 |= 4;
      return this;
    }

    @Override
    public BundleRecord.Builder packs(List<ProcessingPackRecord> packs) {
      if (packs == null) {
        throw new NullPointerException("Null packs");
      }
      this.packs = packs;
      return this;
    }

    @Override
    public BundleRecord.Builder spotlightPacks(List<SpotlightPackRecord> spotlightPacks) {
      if (spotlightPacks == null) {
        throw new NullPointerException("Null spotlightPacks");
      }
      this.spotlightPacks = spotlightPacks;
      return this;
    }

    /**
     * Optional, so null is accepted and simply stored.
     */
    @Override
    public BundleRecord.Builder executedIndexUpdates(Set<String> executedIndexUpdates) {
      this.executedIndexUpdates = executedIndexUpdates;
      return this;
    }

    /**
     * Tests the mask and all required references in one condition, and only on failure walks them
     * again to name each missing one.
     */
    @Override
    public BundleRecord build() {
      if (set$0 != 7
          || bundleId == null
          || title == null
          || description == null
          || version == null
          || fileId == null
          || packs == null
          || spotlightPacks == null) {
        StringBuilder missing = new StringBuilder();
        if (bundleId == null) {
          missing.append(" bundleId");
        }
        if (title == null) {
          missing.append(" title");
        }
        if (description == null) {
          missing.append(" description");
        }
        if (version == null) {
          missing.append(" version");
        }
        if (fileId == null) {
          missing.append(" fileId");
        }
        // Example: if only enabled and cached were set, set$0 is 1|4 = 5, bit 2 is clear, and the
        // message lists previous.
        if ((set$0 & 1) == 0) {
          missing.append(" enabled");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" previous");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" cached");
        }
        if (packs == null) {
          missing.append(" packs");
        }
        if (spotlightPacks == null) {
          missing.append(" spotlightPacks");
        }
        // Names are appended with a leading space in field order, e.g. "Missing required
        // properties: title enabled" when title and enabled were never set.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Reached only when every required value is present; id and executedIndexUpdates may still
      // be null.
      return new AutoValue_BundleRecord(
          this.id,
          this.bundleId,
          this.title,
          this.description,
          this.version,
          this.fileId,
          this.enabled,
          this.previous,
          this.cached,
          this.packs,
          this.spotlightPacks,
          this.executedIndexUpdates);
    }
  }
}

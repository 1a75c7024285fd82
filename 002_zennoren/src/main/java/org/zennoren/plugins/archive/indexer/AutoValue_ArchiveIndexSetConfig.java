/*
 * Immutable implementation of ArchiveIndexSetConfig with value equality, together with the builder
 * that checks required properties. Values pass from the builder, or from Jackson through the
 * builder, into the private constructor, which rejects null strings. toBuilder copies an instance
 * back into a builder so it can be edited and rebuilt.
 */
package org.zennoren.plugins.archive.indexer;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;

/**
 * Every field is final and set once in the constructor, so an instance never changes after build.
 */
final class AutoValue_ArchiveIndexSetConfig extends ArchiveIndexSetConfig {

  private final int shards;

  private final int replicas;

  private final String indexAnalyzer;

  private final String indexPrefix;

  private final boolean automatedShardManagementEnabled;

  private final long shardSizeBytes;

  /**
   * The only property allowed to be null; equals and hashCode treat null as a value of its own.
   */
  private final @Nullable Map<String, Set<String>> fieldRestrictions;

  /**
   * Reached only from build, which has already checked the required properties; the null checks
   * here repeat that guard for the two strings.
   */
  private AutoValue_ArchiveIndexSetConfig(
      int shards,
      int replicas,
      String indexAnalyzer,
      String indexPrefix,
      boolean automatedShardManagementEnabled,
      long shardSizeBytes,
      @Nullable Map<String, Set<String>> fieldRestrictions) {
    this.shards = shards;
    this.replicas = replicas;
    if (indexAnalyzer == null) {
      throw new NullPointerException("Null indexAnalyzer");
    }
    this.indexAnalyzer = indexAnalyzer;
    if (indexPrefix == null) {
      throw new NullPointerException("Null indexPrefix");
    }
    this.indexPrefix = indexPrefix;
    this.automatedShardManagementEnabled = automatedShardManagementEnabled;
    this.shardSizeBytes = shardSizeBytes;
    this.fieldRestrictions = fieldRestrictions;
  }

  @JsonProperty("shards")
  @Override
  public int shards() {
    return shards;
  }

  @JsonProperty("replicas")
  @Override
  public int replicas() {
    return replicas;
  }

  @JsonProperty("index_analyzer")
  @Override
  public String indexAnalyzer() {
    return indexAnalyzer;
  }

  @JsonProperty("index_prefix")
  @Override
  public String indexPrefix() {
    return indexPrefix;
  }

  @JsonProperty("automated_shard_management_enabled")
  @Override
  public boolean automatedShardManagementEnabled() {
    return automatedShardManagementEnabled;
  }

  @JsonProperty("shard_size_bytes")
  @Override
  public long shardSizeBytes() {
    return shardSizeBytes;
  }

  @JsonProperty("field_restrictions")
  @Override
  @Nullable
  public Map<String, Set<String>> fieldRestrictions() {
    return fieldRestrictions;
  }

  /**
   * Lists every property by name; an absent fieldRestrictions prints as null.
   */
  @Override
  public String toString() {
    return "ArchiveIndexSetConfig{"
        + "shards=" + shards + ", "
        + "replicas=" + replicas + ", "
        + "indexAnalyzer=" + indexAnalyzer + ", "
        + "indexPrefix=" + indexPrefix + ", "
        + "automatedShardManagementEnabled=" + automatedShardManagementEnabled + ", "
        + "shardSizeBytes=" + shardSizeBytes + ", "
        + "fieldRestrictions=" + fieldRestrictions
        + "}";
  }

  /**
   * Equal to any ArchiveIndexSetConfig, not only this class, whose accessors return the same
   * values; fieldRestrictions match when both are null or their maps are equal.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ArchiveIndexSetConfig) {
      ArchiveIndexSetConfig that = (ArchiveIndexSetConfig) o;
      return this.shards == that.shards()
          && this.replicas == that.replicas()
          && this.indexAnalyzer.equals(that.indexAnalyzer())
          && this.indexPrefix.equals(that.indexPrefix())
          && this.automatedShardManagementEnabled == that.automatedShardManagementEnabled()
          && this.shardSizeBytes == that.shardSizeBytes()
          && (this.fieldRestrictions == null ? that.fieldRestrictions() == null : this.fieldRestrictions.equals(that.fieldRestrictions()));
    }
    return false;
  }

  /**
   * Folds each field into the hash by multiplying by 1000003 and XORing in the field's hash: the
   * boolean adds 1231 or 1237 as Boolean.hashCode does, the long XORs its high and low halves as
   * Long.hashCode does, and a null fieldRestrictions adds 0. Equal values therefore always hash
   * equally.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= shards;
    h$ *= 1000003;
    h$ ^= replicas;
    h$ *= 1000003;
    h$ ^= indexAnalyzer.hashCode();
    h$ *= 1000003;
    h$ ^= indexPrefix.hashCode();
    h$ *= 1000003;
    h$ ^= automatedShardManagementEnabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (int) ((shardSizeBytes >>> 32) ^ shardSizeBytes);
    h$ *= 1000003;
    h$ ^= (fieldRestrictions == null) ? 0 : fieldRestrictions.hashCode();
    return h$;
  }

  @Override
  public ArchiveIndexSetConfig.Builder toBuilder() {
    return new AutoValue_ArchiveIndexSetConfig.Builder(this);
  }

  static final class Builder extends ArchiveIndexSetConfig.Builder {
    private int shards;
    private int replicas;
    private @Nullable String indexAnalyzer;
    private @Nullable String indexPrefix;
    private boolean automatedShardManagementEnabled;
    private long shardSizeBytes;
    private @Nullable Map<String, Set<String>> fieldRestrictions;
    /**
     * Primitive properties cannot show an unset state through null, so these bits record them: 1
     * shards, 2 replicas, 4 automatedShardManagementEnabled, 8 shardSizeBytes. The two strings
     * count as set when non-null, and fieldRestrictions is optional and has no bit.
     */
    private byte set$0;

    Builder() {
    }

    /**
     * Copying an existing value marks all four primitive bits as set (15 = 1|2|4|8), since the
     * source already held every one.
     */
    Builder(ArchiveIndexSetConfig source) {
      this.shards = source.shards();
      this.replicas = source.replicas();
      this.indexAnalyzer = source.indexAnalyzer();
      this.indexPrefix = source.indexPrefix();
      this.automatedShardManagementEnabled = source.automatedShardManagementEnabled();
      this.shardSizeBytes = source.shardSizeBytes();
      this.fieldRestrictions = source.fieldRestrictions();
      set$0 = (byte) 15;
    }

    @Override
    public ArchiveIndexSetConfig.Builder shards(int shards) {
      this.shards = shards;
      // Records that shards was given even when the value is 0, which the zero default alone could
      // not show.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public ArchiveIndexSetConfig.Builder replicas(int replicas) {
      this.replicas = replicas;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public ArchiveIndexSetConfig.Builder indexAnalyzer(String indexAnalyzer) {
      // A null string is rejected here at once, so it never reaches build.
      if (indexAnalyzer == null) {
        throw new NullPointerException("Null indexAnalyzer");
      }
      this.indexAnalyzer = indexAnalyzer;
      return this;
    }

    @Override
    public ArchiveIndexSetConfig.Builder indexPrefix(String indexPrefix) {
      if (indexPrefix == null) {
        throw new NullPointerException("Null indexPrefix");
      }
      this.indexPrefix = indexPrefix;
      return this;
    }

    @Override
    public ArchiveIndexSetConfig.Builder automatedShardManagementEnabled(boolean automatedShardManagementEnabled) {
      this.automatedShardManagementEnabled = automatedShardManagementEnabled;
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public ArchiveIndexSetConfig.Builder shardSizeBytes(long shardSizeBytes) {
      this.shardSizeBytes = shardSizeBytes;
      set$0 |= (byte) 8;
      return this;
    }

    @Override
    public ArchiveIndexSetConfig.Builder fieldRestrictions(@Nullable Map<String, Set<String>> fieldRestrictions) {
      // No bit is set: null is both a valid value and the default.
      this.fieldRestrictions = fieldRestrictions;
      return this;
    }

    @Override
    public ArchiveIndexSetConfig build() {
      // Fails with every missing property listed, not only the first. Example: with only shards
      // and indexPrefix set, set$0 is 1, so the message reads "Missing required properties:
      // replicas indexAnalyzer automatedShardManagementEnabled shardSizeBytes".
      if ((set$0 & 1) == 0
          || (set$0 & 2) == 0
          || this.indexAnalyzer == null
          || this.indexPrefix == null
          || (set$0 & 4) == 0
          || (set$0 & 8) == 0) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" shards");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" replicas");
        }
        if (this.indexAnalyzer == null) {
          missing.append(" indexAnalyzer");
        }
        if (this.indexPrefix == null) {
          missing.append(" indexPrefix");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" automatedShardManagementEnabled");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" shardSizeBytes");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ArchiveIndexSetConfig(
          this.shards,
          this.replicas,
          this.indexAnalyzer,
          this.indexPrefix,
          this.automatedShardManagementEnabled,
          this.shardSizeBytes,
          this.fieldRestrictions);
    }
  }

}

/*
 * Holds an immutable bundle of processing content made of six sets: pipelines, rules, lookup
 * tables, lookup caches, lookup data adapters and pipeline groups. Jackson serializes each set
 * under a snake_case key. Instances come only from the nested Builder, which rejects null at each
 * setter. build() requires all six sets, names any that were never set, and otherwise hands them
 * unchanged to the private constructor. Equality and hashing compare the six sets by content and
 * accept any BundleProcessingContent implementation.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.zennoren.plugins.pipelineprocessor.db.RuleDao;
import org.graylog2.lookup.dto.CacheDto;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.jspecify.annotations.Nullable;

final class AutoValue_BundleProcessingContent extends BundleProcessingContent {

  private final Set<PipelineDao> pipelines;

  private final Set<RuleDao> rules;

  private final Set<LookupTableDto> lookupTables;

  private final Set<CacheDto> lookupCaches;

  private final Set<DataAdapterDto> lookupDataAdapters;

  private final Set<BundleProcessingContent.PipelineGroup> pipelineGroups;

  /**
   * Stores the sets without copying or checking them, relying on build() having confirmed that
   * none is null.
   */
  private AutoValue_BundleProcessingContent(
      Set<PipelineDao> pipelines,
      Set<RuleDao> rules,
      Set<LookupTableDto> lookupTables,
      Set<CacheDto> lookupCaches,
      Set<DataAdapterDto> lookupDataAdapters,
      Set<BundleProcessingContent.PipelineGroup> pipelineGroups) {
    this.pipelines = pipelines;
    this.rules = rules;
    this.lookupTables = lookupTables;
    this.lookupCaches = lookupCaches;
    this.lookupDataAdapters = lookupDataAdapters;
    this.pipelineGroups = pipelineGroups;
  }

  @JsonProperty("pipelines")
  @Override
  public Set<PipelineDao> pipelines() {
    return pipelines;
  }

  @JsonProperty("rules")
  @Override
  public Set<RuleDao> rules() {
    return rules;
  }

  @JsonProperty("lookup_tables")
  @Override
  public Set<LookupTableDto> lookupTables() {
    return lookupTables;
  }

  @JsonProperty("lookup_caches")
  @Override
  public Set<CacheDto> lookupCaches() {
    return lookupCaches;
  }

  @JsonProperty("lookup_data_adapters")
  @Override
  public Set<DataAdapterDto> lookupDataAdapters() {
    return lookupDataAdapters;
  }

  @JsonProperty("pipeline_groups")
  @Override
  public Set<BundleProcessingContent.PipelineGroup> pipelineGroups() {
    return pipelineGroups;
  }

  @Override
  public String toString() {
    return "BundleProcessingContent{"
        + "pipelines=" + pipelines + ", "
        + "rules=" + rules + ", "
        + "lookupTables=" + lookupTables + ", "
        + "lookupCaches=" + lookupCaches + ", "
        + "lookupDataAdapters=" + lookupDataAdapters + ", "
        + "pipelineGroups=" + pipelineGroups
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any BundleProcessingContent and reads the other side through its accessors. Set
    // equality ignores element order, so two instances holding the same elements in differently
    // ordered sets compare equal.
    if (o instanceof BundleProcessingContent) {
      BundleProcessingContent that = (BundleProcessingContent) o;
      return this.pipelines.equals(that.pipelines())
          && this.rules.equals(that.rules())
          && this.lookupTables.equals(that.lookupTables())
          && this.lookupCaches.equals(that.lookupCaches())
          && this.lookupDataAdapters.equals(that.lookupDataAdapters())
          && this.pipelineGroups.equals(that.pipelineGroups());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the six set hashes in declaration order, multiplying by 1000003 before each XOR. A
    // set's hash is the sum of its elements' hashes, so order inside a set has no effect. An empty
    // set contributes 0, which leaves that step's multiplication as its only effect.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.pipelines.hashCode();
    h$ *= 1000003;
    h$ ^= this.rules.hashCode();
    h$ *= 1000003;
    h$ ^= this.lookupTables.hashCode();
    h$ *= 1000003;
    h$ ^= this.lookupCaches.hashCode();
    h$ *= 1000003;
    h$ ^= this.lookupDataAdapters.hashCode();
    h$ *= 1000003;
    h$ ^= this.pipelineGroups.hashCode();
    return h$;
  }

  static final class Builder extends BundleProcessingContent.Builder {
    /**
     * Each field is null until its setter is called, and build() uses that null to tell which sets
     * are missing.
     */
    private @Nullable Set<PipelineDao> pipelines;
    private @Nullable Set<RuleDao> rules;
    private @Nullable Set<LookupTableDto> lookupTables;
    private @Nullable Set<CacheDto> lookupCaches;
    private @Nullable Set<DataAdapterDto> lookupDataAdapters;
    private @Nullable Set<BundleProcessingContent.PipelineGroup> pipelineGroups;
    @Override
    public BundleProcessingContent.Builder pipelines(Set<PipelineDao> pipelines) {
      // Failing fast here with a message that names the property points to the faulty call site,
      // instead of a later, less specific failure in build().
      if (pipelines == null) {
        throw new NullPointerException("Null pipelines");
      }
      this.pipelines = pipelines;
      return this;
    }
    @Override
    public BundleProcessingContent.Builder rules(Set<RuleDao> rules) {
      if (rules == null) {
        throw new NullPointerException("Null rules");
      }
      this.rules = rules;
      return this;
    }
    @Override
    public BundleProcessingContent.Builder lookupTables(Set<LookupTableDto> lookupTables) {
      if (lookupTables == null) {
        throw new NullPointerException("Null lookupTables");
      }
      this.lookupTables = lookupTables;
      return this;
    }
    @Override
    public BundleProcessingContent.Builder lookupCaches(Set<CacheDto> lookupCaches) {
      if (lookupCaches == null) {
        throw new NullPointerException("Null lookupCaches");
      }
      this.lookupCaches = lookupCaches;
      return this;
    }
    @Override
    public BundleProcessingContent.Builder lookupDataAdapters(Set<DataAdapterDto> lookupDataAdapters) {
      if (lookupDataAdapters == null) {
        throw new NullPointerException("Null lookupDataAdapters");
      }
      this.lookupDataAdapters = lookupDataAdapters;
      return this;
    }
    @Override
    public BundleProcessingContent.Builder pipelineGroups(Set<BundleProcessingContent.PipelineGroup> pipelineGroups) {
      if (pipelineGroups == null) {
        throw new NullPointerException("Null pipelineGroups");
      }
      this.pipelineGroups = pipelineGroups;
      return this;
    }
    @Override
    public BundleProcessingContent build() {
      // All six sets are required; an empty set is accepted, but a never-set one is not.
      if (this.pipelines == null
          || this.rules == null
          || this.lookupTables == null
          || this.lookupCaches == null
          || this.lookupDataAdapters == null
          || this.pipelineGroups == null) {
        // Names each unset property in declaration order. For example, if only pipelines and rules
        // were set, the message is "Missing required properties: lookupTables lookupCaches
        // lookupDataAdapters pipelineGroups".
        StringBuilder missing = new StringBuilder();
        if (this.pipelines == null) {
          missing.append(" pipelines");
        }
        if (this.rules == null) {
          missing.append(" rules");
        }
        if (this.lookupTables == null) {
          missing.append(" lookupTables");
        }
        if (this.lookupCaches == null) {
          missing.append(" lookupCaches");
        }
        if (this.lookupDataAdapters == null) {
          missing.append(" lookupDataAdapters");
        }
        if (this.pipelineGroups == null) {
          missing.append(" pipelineGroups");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The caller's set objects become the instance's sets directly, so they are shared rather
      // than copied.
      return new AutoValue_BundleProcessingContent(
          this.pipelines,
          this.rules,
          this.lookupTables,
          this.lookupCaches,
          this.lookupDataAdapters,
          this.pipelineGroups);
    }
  }

}

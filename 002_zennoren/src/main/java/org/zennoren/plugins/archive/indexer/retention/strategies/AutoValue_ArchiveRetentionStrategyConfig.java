/*
 * Immutable value holder for a retention strategy config with its type name, maximum number of
 * indices and index action, serialized to JSON under snake_case names. The constructor is the only
 * way to create one and rejects a null type or index action. equals and hashCode go by those three
 * values.
 */
package org.zennoren.plugins.archive.indexer.retention.strategies;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.archive.job.IndexAction;

final class AutoValue_ArchiveRetentionStrategyConfig extends ArchiveRetentionStrategyConfig {

  private final String type;

  private final int maxNumberOfIndices;

  private final IndexAction indexAction;

  AutoValue_ArchiveRetentionStrategyConfig(
      String type,
      int maxNumberOfIndices,
      IndexAction indexAction) {
    // Null checks run in parameter order, so if both type and indexAction are null the message
    // names type. maxNumberOfIndices is taken as is, so zero and negative values are accepted.
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    this.maxNumberOfIndices = maxNumberOfIndices;
    if (indexAction == null) {
      throw new NullPointerException("Null indexAction");
    }
    this.indexAction = indexAction;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("max_number_of_indices")
  @Override
  public int maxNumberOfIndices() {
    return maxNumberOfIndices;
  }

  @JsonProperty("index_action")
  @Override
  public IndexAction indexAction() {
    return indexAction;
  }

  @Override
  public String toString() {
    return "ArchiveRetentionStrategyConfig{"
        + "type=" + type + ", "
        + "maxNumberOfIndices=" + maxNumberOfIndices + ", "
        + "indexAction=" + indexAction
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any ArchiveRetentionStrategyConfig with the same three values is equal; the other side is
    // read through its accessors rather than its fields.
    if (o instanceof ArchiveRetentionStrategyConfig) {
      ArchiveRetentionStrategyConfig that = (ArchiveRetentionStrategyConfig) o;
      return this.type.equals(that.type())
          && this.maxNumberOfIndices == that.maxNumberOfIndices()
          && this.indexAction.equals(that.indexAction());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starting from 1, each field is folded in by multiplying by 1000003 and then XOR-ing its
    // hash, so where a value sits in the sequence affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= maxNumberOfIndices;
    h$ *= 1000003;
    h$ ^= indexAction.hashCode();
    return h$;
  }

}

/*
 * Holds one fixed set of forest settings, with each accessor named for its JSON property. Equality
 * and hash code cover all five values. The nested builder records in one bitmask which of the four
 * int settings have been set, and build() refuses to create a value until every bit is present.
 * The random seed has no bit: it defaults to an empty Optional. toBuilder() starts a builder from
 * an existing value with all four bits already marked.
 */
package org.zennoren.plugins.rcf.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_ForestConfig extends ForestConfig {

  private final int shingleSize;

  private final int numberOfTrees;

  private final int sampleSize;

  private final int outputAfter;

  /**
   * The builder hands this in as Optional.empty() when no seed was given or the seed was null.
   */
  private final Optional<Long> randomSeed;

  private AutoValue_ForestConfig(
          int shingleSize,
          int numberOfTrees,
          int sampleSize,
          int outputAfter,
          Optional<Long> randomSeed) {
    this.shingleSize = shingleSize;
    this.numberOfTrees = numberOfTrees;
    this.sampleSize = sampleSize;
    this.outputAfter = outputAfter;
    this.randomSeed = randomSeed;
  }

  @JsonProperty(FIELD_SHINGLE_SIZE)
  @Override
  public int shingleSize() {
    return shingleSize;
  }

  @JsonProperty(FIELD_NUMBER_OF_TREES)
  @Override
  public int numberOfTrees() {
    return numberOfTrees;
  }

  @JsonProperty(FIELD_SAMPLE_SIZE)
  @Override
  public int sampleSize() {
    return sampleSize;
  }

  @JsonProperty(FIELD_OUTPUT_AFTER)
  @Override
  public int outputAfter() {
    return outputAfter;
  }

  @JsonProperty(FIELD_RANDOM_SEED)
  @Override
  public Optional<Long> randomSeed() {
    return randomSeed;
  }

  @Override
  public String toString() {
    return "ForestConfig{"
        + "shingleSize=" + shingleSize + ", "
        + "numberOfTrees=" + numberOfTrees + ", "
        + "sampleSize=" + sampleSize + ", "
        + "outputAfter=" + outputAfter + ", "
        + "randomSeed=" + randomSeed
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ForestConfig) {
      ForestConfig that = (ForestConfig) o;
      // Compares through the other object's accessors, so any ForestConfig with the same five
      // values counts as equal, not only instances of this class.
      return this.shingleSize == that.shingleSize()
           && this.numberOfTrees == that.numberOfTrees()
           && this.sampleSize == that.sampleSize()
           && this.outputAfter == that.outputAfter()
           && this.randomSeed.equals(that.randomSeed());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the fields in the same order equals checks them: start at 1, then for each field
    // multiply by 1000003 and XOR in the field's value. Two configs that are equal therefore
    // always get the same hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= shingleSize;
    h$ *= 1000003;
    h$ ^= numberOfTrees;
    h$ *= 1000003;
    h$ ^= sampleSize;
    h$ *= 1000003;
    h$ ^= outputAfter;
    h$ *= 1000003;
    h$ ^= randomSeed.hashCode();
    return h$;
  }

  @Override
  public ForestConfig.Builder toBuilder() {
    return new Builder(this);
  }

  static final class Builder extends ForestConfig.Builder {
    private int shingleSize;
    private int numberOfTrees;
    private int sampleSize;
    private int outputAfter;
    private Optional<Long> randomSeed = Optional.empty();
    /**
     * One bit per required setting: 1 shingleSize, 2 numberOfTrees, 4 sampleSize, 8 outputAfter.
     * 0xf means all four are set.
     */
    private byte set$0;
    Builder() {
    }
    private Builder(ForestConfig source) {
      this.shingleSize = source.shingleSize();
      this.numberOfTrees = source.numberOfTrees();
      this.sampleSize = source.sampleSize();
      this.outputAfter = source.outputAfter();
      this.randomSeed = source.randomSeed();
      // The source already holds every value, so all four bits are marked and build() succeeds
      // unless a setter changes this.
      set$0 = (byte) 0xf;
    }
    @Override
    public ForestConfig.Builder shingleSize(int shingleSize) {
      this.shingleSize = shingleSize;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public ForestConfig.Builder numberOfTrees(int numberOfTrees) {
      this.numberOfTrees = numberOfTrees;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public ForestConfig.Builder sampleSize(int sampleSize) {
      this.sampleSize = sampleSize;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public ForestConfig.Builder outputAfter(int outputAfter) {
      this.outputAfter = outputAfter;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    public ForestConfig.Builder randomSeed(@Nullable Long randomSeed) {
      // A null seed becomes an empty Optional, so the field is never left null by this setter.
      this.randomSeed = Optional.ofNullable(randomSeed);
      return this;
    }
    @Override
    public ForestConfig build() {
      // Example: if only shingleSize and sampleSize were set, set$0 is 5, and the message reads
      // "Missing required properties: numberOfTrees outputAfter". ForestConfig.Builder.create()
      // already sets outputAfter, so bit 8 is present from the start on that path.
      if (set$0 != 0xf) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" shingleSize");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" numberOfTrees");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" sampleSize");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" outputAfter");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ForestConfig(
          this.shingleSize,
          this.numberOfTrees,
          this.sampleSize,
          this.outputAfter,
          this.randomSeed);
    }
  }

}

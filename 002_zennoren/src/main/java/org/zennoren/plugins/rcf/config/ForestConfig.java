/*
 * Declares the forest settings as an abstract value, with all state held by the generated
 * AutoValue_ForestConfig. Jackson deserializes a config by calling Builder.create() and then the
 * setters matching each JSON property. create() presets outputAfter, so that setting may be left
 * out of JSON and code alike. Shingle size, number of trees and sample size must always be given,
 * and build() fails naming any that are missing.
 */
package org.zennoren.plugins.rcf.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

/**
 * Settings of a random cut forest: shingle size, number of trees, sample size, the number of inputs
 * before scores are output, and an optional random seed.
 */
@AutoValue
@JsonDeserialize(builder = ForestConfig.Builder.class)
public abstract class ForestConfig {
    public static final String FIELD_SHINGLE_SIZE = "shingle_size";
    public static final String FIELD_NUMBER_OF_TREES = "number_of_trees";
    public static final String FIELD_SAMPLE_SIZE = "sample_size";
    public static final String FIELD_OUTPUT_AFTER = "output_after";
    public static final String FIELD_RANDOM_SEED = "random_seed";

    // the forest library's own default: output after a quarter of its default sample size of 256
    public static final int DEFAULT_OUTPUT_AFTER = 32;

    @JsonProperty(FIELD_SHINGLE_SIZE)
    public abstract int shingleSize();

    @JsonProperty(FIELD_NUMBER_OF_TREES)
    public abstract int numberOfTrees();

    @JsonProperty(FIELD_SAMPLE_SIZE)
    public abstract int sampleSize();

    @JsonProperty(FIELD_OUTPUT_AFTER)
    public abstract int outputAfter();

    @JsonProperty(FIELD_RANDOM_SEED)
    public abstract Optional<Long> randomSeed();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Returns a builder preloaded with every value of this config. Changing one setting and
     * calling build() gives a modified copy.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Presetting marks outputAfter as set in the generated builder. A document without
            // output_after therefore still builds, with 32, and a later outputAfter(...) call
            // overrides it.
            return new AutoValue_ForestConfig.Builder().outputAfter(DEFAULT_OUTPUT_AFTER);
        }

        @JsonProperty(FIELD_SHINGLE_SIZE)
        public abstract Builder shingleSize(int shingleSize);

        @JsonProperty(FIELD_NUMBER_OF_TREES)
        public abstract Builder numberOfTrees(int numberOfTrees);

        @JsonProperty(FIELD_SAMPLE_SIZE)
        public abstract Builder sampleSize(int sampleSize);

        @JsonProperty(FIELD_OUTPUT_AFTER)
        public abstract Builder outputAfter(int outputAfter);

        /**
         * Takes a boxed Long so that null can be passed; null leaves the seed empty.
         */
        @JsonProperty(FIELD_RANDOM_SEED)
        public abstract Builder randomSeed(Long randomSeed);

        public abstract ForestConfig build();
    }
}

/*
 * Immutable implementation of FSBackendSettings that holds one output path, and a builder that
 * creates it. The builder's setter rejects null at once, and build() fails if the path was never
 * set, so every instance holds a non-null path. Equality and hashing use only that path.
 */
package org.zennoren.plugins.archive.backends.fs;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_FSBackendSettings extends FSBackendSettings {
    private final String outputPath;

    private AutoValue_FSBackendSettings(String outputPath) {this.outputPath = outputPath;}

    @Override
    @JsonProperty("output_path")
    public String outputPath() {return outputPath;}

    @Override
    public String toString() {
        return "FSBackendSettings{outputPath=" + outputPath + "}";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {return true;}
        // Equality holds for any FSBackendSettings with an equal path, read through its accessor,
        // so it does not depend on this concrete class.
        if (o instanceof FSBackendSettings that) {
            return outputPath.equals(that.outputPath());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        // Multiplying the seed 1 by 1000003 and then XOR-ing in the path hash gives 1000003 ^
        // outputPath.hashCode().
        h$ *= 1000003;
        h$ ^= outputPath.hashCode();
        return h$;
    }

    @Override
    public FSBackendSettings.Builder toBuilder() {
        return new AutoValue_FSBackendSettings.Builder(this);
    }

    static final class Builder extends FSBackendSettings.Builder {
        private @Nullable String outputPath;

        Builder() {}

        /**
         * Used by toBuilder to copy an existing instance into a builder, so callers can change the
         * path and build again.
         */
        Builder(FSBackendSettings source) {outputPath = source.outputPath();}

        @Override
        public FSBackendSettings.Builder outputPath(String outputPath) {
            if (outputPath == null) {throw new NullPointerException("Null outputPath");}
            this.outputPath = outputPath;
            return this;
        }

        @Override
        public FSBackendSettings build() {
            // Covers a builder whose setter was never called; an explicit null never gets this far
            // because the setter already threw.
            if (outputPath == null) {
                String missing = " outputPath";
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new org.zennoren.plugins.archive.backends.fs.AutoValue_FSBackendSettings(outputPath);
        }
    }
}

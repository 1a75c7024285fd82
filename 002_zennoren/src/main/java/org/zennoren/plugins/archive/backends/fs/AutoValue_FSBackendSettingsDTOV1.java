/*
 * Immutable implementation of FSBackendSettingsDTOV1 that holds a type string and an output path,
 * serialized as type and output_path. Its builder rejects null for either field as soon as the
 * setter is called. autoBuild refuses to construct unless both fields are set, and its message
 * names every field that is missing. Equality and hashing cover both fields in a fixed order.
 */
package org.zennoren.plugins.archive.backends.fs;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_FSBackendSettingsDTOV1 extends FSBackendSettingsDTOV1 {
    private final String type;
    private final String outputPath;

    private AutoValue_FSBackendSettingsDTOV1(String type, String outputPath) {
        this.type = type;
        this.outputPath = outputPath;
    }

    @Override
    @JsonProperty("type")
    public String type() {return type;}

    @Override
    @JsonProperty("output_path")
    public String outputPath() {return outputPath;}

    @Override
    public String toString() {
        return "FSBackendSettingsDTOV1{type=" + type + ", outputPath=" + outputPath + "}";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {return true;}
        // Matches any FSBackendSettingsDTOV1 whose type and output path are both equal, reading
        // them through the accessors.
        if (o instanceof FSBackendSettingsDTOV1 that) {
            return type.equals(that.type()) && outputPath.equals(that.outputPath());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        // Mixes the fields in order, type first and then path, giving ((1000003 ^ h(type)) *
        // 1000003) ^ h(outputPath); int overflow wraps silently, which is harmless for a hash.
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= outputPath.hashCode();
        return h$;
    }

    @Override
    public FSBackendSettingsDTOV1.Builder toBuilder() {
        return new AutoValue_FSBackendSettingsDTOV1.Builder(this);
    }

    static final class Builder extends FSBackendSettingsDTOV1.Builder {
        private @Nullable String type;
        private @Nullable String outputPath;

        Builder() {}

        /**
         * Copies both fields from an existing instance; toBuilder uses this so one field can be
         * changed before building again.
         */
        Builder(FSBackendSettingsDTOV1 source) {
            type = source.type();
            outputPath = source.outputPath();
        }

        @Override
        public FSBackendSettingsDTOV1.Builder type(String type) {
            if (type == null) {throw new NullPointerException("Null type");}
            this.type = type;
            return this;
        }

        @Override
        public FSBackendSettingsDTOV1.Builder outputPath(String outputPath) {
            if (outputPath == null) {throw new NullPointerException("Null outputPath");}
            this.outputPath = outputPath;
            return this;
        }

        @Override
        public FSBackendSettingsDTOV1 autoBuild() {
            // Collects every missing name before throwing. If neither field was set, the message
            // reads "Missing required properties: type outputPath". If only the path is missing,
            // only " outputPath" is appended.
            if (type == null || outputPath == null) {
                StringBuilder missing = new StringBuilder();
                if (type == null) {missing.append(" type");}
                if (outputPath == null) {missing.append(" outputPath");}
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new org.zennoren.plugins.archive.backends.fs.AutoValue_FSBackendSettingsDTOV1(
                    type,
                    outputPath);
        }
    }
}

package org.zennoren.plugins.illuminate.status;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * Whether an Illuminate bundle is active, and whether the deprecated 1.x content pack or pipelines
 * are installed.
 */
@AutoValue
public abstract class IlluminateStatus {
    @JsonProperty("deprecated_illuminate_enabled")
    public abstract boolean deprecatedIlluminateEnabled();

    @JsonProperty("illuminate_enabled")
    public abstract boolean illuminateEnabled();

    public static Builder builder() {
        return new AutoValue_IlluminateStatus.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder deprecatedIlluminateEnabled(boolean deprecatedIlluminateEnabled);

        public abstract Builder illuminateEnabled(boolean illuminateEnabled);

        public abstract IlluminateStatus build();
    }
}

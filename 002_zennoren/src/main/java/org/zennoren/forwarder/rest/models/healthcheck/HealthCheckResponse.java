/*
 * Holds the health reply that Jackson serializes as "healthy" plus a "checks" map from check name
 * to result. Callers get a builder from builder(), set healthy, call addResult once for each
 * check, and then call build(). The generated AutoValue class gathers the results into an
 * ImmutableMap.
 */
package org.zennoren.forwarder.rest.models.healthcheck;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

/**
 * Whether the forwarder is healthy, and the result of each health check by name.
 */
@JsonAutoDetect
@AutoValue
public abstract class HealthCheckResponse {
    @JsonProperty("healthy")
    public abstract boolean healthy();

    @JsonProperty("checks")
    public abstract ImmutableMap<String, CheckResult> checks();

    public static Builder builder() {
        return new AutoValue_HealthCheckResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder healthy(boolean healthy);

        abstract ImmutableMap.Builder<String, CheckResult> checksBuilder();

        /**
         * Names go into an ImmutableMap.Builder, so adding the same check name twice makes build()
         * throw instead of keeping one of the two results.
         */
        public Builder addResult(String name, CheckResult result) {
            checksBuilder().put(name, result);
            return this;
        }

        public abstract HealthCheckResponse build();
    }
}

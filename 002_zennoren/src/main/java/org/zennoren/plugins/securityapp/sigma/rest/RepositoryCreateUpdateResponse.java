/*
 * Reports, as JSON, the outcome of reading the rule files of a repository: a count of files read,
 * a count of failures, and the error messages. Builder.create() is the entry point for both
 * Jackson and code. It starts both counts at zero with no errors, so a response built or parsed
 * with nothing set reports nothing done.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import java.util.List;

/**
 * How many rule files of a cloned or refreshed repository were read, how many failed, and why.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = RepositoryCreateUpdateResponse.Builder.class)
@AutoValue
public abstract class RepositoryCreateUpdateResponse {
    @JsonProperty("success_count")
    public abstract int successCount();

    @JsonProperty("failure_count")
    public abstract int failureCount();

    @JsonProperty("errors")
    public abstract List<String> errors();

    public static Builder builder() {
        return Builder.create();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("success_count")
        public abstract Builder successCount(int successCount);

        @JsonProperty("failure_count")
        public abstract Builder failureCount(int failureCount);

        @JsonProperty("errors")
        public abstract Builder errors(List<String> errors);

        public abstract RepositoryCreateUpdateResponse build();

        /**
         * Zero counts and an immutable empty list make every key optional in JSON. An errors list
         * supplied later replaces this one rather than adding to it.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_RepositoryCreateUpdateResponse.Builder()
                    .successCount(0)
                    .failureCount(0)
                    .errors(List.of());
        }
    }
}

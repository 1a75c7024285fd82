/*
 * Models an error response body as an immutable AutoValue type holding an optional Error and a
 * numeric status, read by Jackson through builders created by @JsonCreator factories. Error nests
 * recursively through its root_cause list. ApiError.of builds such an error locally from a status
 * and a message, and getRootCauseReason extracts the message from either a parsed or a locally
 * built error.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = ApiError.Builder.class)
@AutoValue
public abstract class ApiError {
    @JsonProperty("error")
    @Nullable
    public abstract Error error();
    @JsonProperty("status")
    @Nullable
    public abstract Integer status();

    /**
     * Returns the top-level error's reason, not an entry of rootCauses; null when the response had
     * no error object.
     */
    public String getRootCauseReason() {
        Error error = error();
        if (error == null) {
            return null;
        }
        return error.reason();
    }

    /**
     * Example: of(403, "no access") gives status 403 and an Error with type UNKNOWN and both
     * reason and resource.id set to "no access". A null message fails, since reason is a required
     * property and the generated setter rejects null.
     */
    public static ApiError of(int status, String message) {
        return builder()
                .status(status)
                .error(Error.builder().type("UNKNOWN").reason(message).resourceId(message).build())
                .build();
    }

    public static Builder builder() {
        return Builder.builder();
    }

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder {
        @JsonProperty("error")
        public abstract Builder error(Error error);
        @JsonProperty("status")
        public abstract Builder status(Integer status);

        public abstract ApiError build();

        @JsonCreator
        public static Builder builder() {
            return new AutoValue_ApiError.Builder();
        }
    }

    @JsonDeserialize(builder = Error.Builder.class)
    @AutoValue
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Error {
        /**
         * Each root cause is itself an Error, so the same builder reads nested entries; null when
         * the key is missing.
         */
        @JsonProperty("root_cause")
        @Nullable
        public abstract List<Error> rootCauses();
        /**
         * type and reason are the only required fields, so a nested root cause lacking either one
         * fails the whole read.
         */
        @JsonProperty("type")
        public abstract String type();
        @JsonProperty("reason")
        public abstract String reason();
        @JsonProperty("index")
        @Nullable
        public abstract String index();
        @JsonProperty("index_uuid")
        @Nullable
        public abstract String indexUuid();
        /**
         * The JSON key contains a literal dot, so it matches a flat "resource.id" key, not an id
         * inside a resource object; NON_NULL drops it on output when unset.
         */
        @JsonProperty("resource.id")
        @Nullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public abstract String resourceId();
        @Nullable
        @JsonProperty("resource.type")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public abstract String resourceType();

        public static Builder builder() {
            return Builder.builder();
        }

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public abstract static class Builder {
            @JsonProperty("root_cause")
            public abstract Builder rootCauses(List<Error> rootCauses);
            @JsonProperty("type")
            public abstract Builder type(String type);
            @JsonProperty("reason")
            public abstract Builder reason(String reason);
            @JsonProperty("index")
            public abstract Builder index(String index);
            @JsonProperty("index_uuid")
            public abstract Builder indexUuid(String indexUuid);
            @JsonProperty("resource.id")
            public abstract Builder resourceId(String resourceId);
            @JsonProperty("resource.type")
            public abstract Builder resourceType(String resourceType);

            public abstract Error build();
            @JsonCreator
            public static Builder builder() {
                return new AutoValue_ApiError_Error.Builder();
            }
        }
    }
}

/*
 * Models an error response body with an optional error object and an optional numeric status.
 * Jackson reads it through the nested builders, and of() builds one locally. Error nests
 * recursively through root_cause, and getRootCauseReason() reads only the top-level reason.
 * Unknown keys are ignored at every level that carries the annotation.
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
     * Returns null when the body had no error object; otherwise returns the top-level reason,
     * without looking into rootCauses.
     */
    public String getRootCauseReason() {
        final Error apiError = error();
        if (apiError == null) {
            return null;
        }
        return apiError.reason();
    }

    /**
     * Builds an error without a server body. For example, of(404, "not found") gives status 404
     * and an Error of type UNKNOWN with reason "not found", with no root causes, index or resource
     * set.
     */
    public static ApiError of(final int code, final String reason) {
        return ApiError.builder()
                .status(code)
                .error(ApiError.Error.builder()
                        .type("UNKNOWN")
                        .reason(reason)
                        .build())
                .build();
    }

    public static Builder builder() {
        return Builder.builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonDeserialize(builder = Error.Builder.class)
    @AutoValue
    public static abstract class Error {
        /**
         * Each root cause is itself an Error, so the list can nest further; it may be null.
         */
        @JsonProperty("root_cause")
        @Nullable
        public abstract List<Error> rootCauses();

        /**
         * type and reason are the only Error properties not marked nullable.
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
         * The dot is part of the key, so Jackson matches a literal "resource.id" field, not a
         * nested resource object. NON_NULL drops the key from written JSON when the value is null.
         */
        @JsonProperty("resource.id")
        @Nullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public abstract String resourceId();

        @JsonProperty("resource.type")
        @Nullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public abstract String resourceType();

        public static Builder builder() {
            return Builder.builder();
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public static abstract class Builder {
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

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty("error")
        public abstract Builder error(Error error);

        /**
         * Boxed Integer, so a missing status stays null instead of becoming 0.
         */
        @JsonProperty("status")
        public abstract Builder status(Integer status);

        public abstract ApiError build();

        @JsonCreator
        public static Builder builder() {
            return new AutoValue_ApiError.Builder();
        }
    }
}

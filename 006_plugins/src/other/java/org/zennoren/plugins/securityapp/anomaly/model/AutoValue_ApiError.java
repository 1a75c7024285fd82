/*
 * Immutable value for an error reply holding an optional nested Error and an optional status code,
 * each bound to the JSON key of the same name. Its Builder has no required fields, so build()
 * never throws, and an empty builder yields an object whose two accessors return null. equals and
 * hashCode match null only with null.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_ApiError extends ApiError {

    private final ApiError.Error error;
    private final Integer status;

    private AutoValue_ApiError(
            @Nullable ApiError.Error error,
            @Nullable Integer status) {
        this.error = error;
        this.status = status;
    }

    /**
     * No NON_NULL inclusion here, so whether a null error or status is written follows the
     * mapper's settings.
     */
    @JsonProperty("error")
    @Nullable
    @Override
    public ApiError.Error error() {
        return error;
    }

    @JsonProperty("status")
    @Nullable
    @Override
    public Integer status() {
        return status;
    }

    @Override
    public String toString() {
        return "ApiError{"
                + "error=" + error + ", "
                + "status=" + status
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ApiError) {
            ApiError that = (ApiError) o;
            return (this.error == null ? that.error() == null : this.error.equals(that.error()))
                    && (this.status == null ? that.status() == null : this.status.equals(that.status()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // With both fields null the result is 1 * 1000003 * 1000003 wrapped to int, which is
        // -721379959.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (error == null) ? 0 : this.error.hashCode();
        h$ *= 1000003;
        h$ ^= (status == null) ? 0 : this.status.hashCode();
        return h$;
    }

    static final class Builder extends ApiError.Builder {
        private ApiError.Error error;
        private Integer status;
        Builder() {
        }
        @Override
        public ApiError.Builder error(ApiError.Error error) {
            this.error = error;
            return this;
        }
        @Override
        public ApiError.Builder status(Integer status) {
            this.status = status;
            return this;
        }
        @Override
        public ApiError build() {
            // Passes both values through unchecked, including null for any setter never called.
            return new AutoValue_ApiError(
                    this.error,
                    this.status);
        }
    }
}

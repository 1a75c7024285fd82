/*
 * Holds a CrowdStrike request's client id, secret and base URL as an immutable value, filled
 * through a mutable builder that the abstract CrowdStrikeRequestImpl type exposes. Every property
 * may be null: the builder stores whatever it gets, and build copies the three fields into a new
 * instance, so an untouched builder yields a value with all three null.
 */
package org.zennoren.enterprise.integrations.crowdstrike.api.requests;

import java.util.Objects;

import javax.annotation.Nullable;

final class AutoValue_CrowdStrikeRequestImpl extends CrowdStrikeRequestImpl {
    private final @Nullable String clientId;
    private final @Nullable String clientSecret;
    private final @Nullable String apiBaseUrl;

    private AutoValue_CrowdStrikeRequestImpl(@Nullable String clientId, @Nullable String clientSecret, @Nullable String apiBaseUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.apiBaseUrl = apiBaseUrl;
    }

    @Override
    public @Nullable String clientId() {
        return clientId;
    }

    @Override
    public @Nullable String clientSecret() {
        return clientSecret;
    }

    @Override
    public @Nullable String apiBaseUrl() {
        return apiBaseUrl;
    }

    @Override
    public String toString() {
        return "CrowdStrikeRequestImpl{" + "clientId=" + clientId + ", " + "clientSecret=" + clientSecret + ", " + "apiBaseUrl=" + apiBaseUrl + "}";
    }

    /**
     * Equality holds against any CrowdStrikeRequestImpl, not only this class. It compares the
     * three values through their accessors with null-tolerant Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof CrowdStrikeRequestImpl that) {
            return Objects.equals(clientId, that.clientId()) && Objects.equals(clientSecret, that.clientSecret()) && Objects.equals(apiBaseUrl, that.apiBaseUrl());
        }
        return false;
    }

    /**
     * Hashes the same three values that equals compares, so equal requests share a hash code,
     * nulls included.
     */
    @Override
    public int hashCode() {
        return Objects.hash(clientId, clientSecret, apiBaseUrl);
    }

    /**
     * Setters return the builder for chaining and keep the last value set; the builder can be
     * reused, and each build copies the values current at that moment.
     */
    static final class Builder extends CrowdStrikeRequestImpl.Builder {
        private String clientId;
        private String clientSecret;
        private String apiBaseUrl;

        Builder() {
        }

        @Override
        public CrowdStrikeRequestImpl.Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        @Override
        public CrowdStrikeRequestImpl.Builder clientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        @Override
        public CrowdStrikeRequestImpl.Builder apiBaseUrl(String apiBaseUrl) {
            this.apiBaseUrl = apiBaseUrl;
            return this;
        }

        @Override
        public CrowdStrikeRequestImpl build() {
            return new AutoValue_CrowdStrikeRequestImpl(clientId, clientSecret, apiBaseUrl);
        }
    }
}

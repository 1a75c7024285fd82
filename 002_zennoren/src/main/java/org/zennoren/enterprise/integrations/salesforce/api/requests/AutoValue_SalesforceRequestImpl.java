/*
 * Immutable value for a SalesforceRequestImpl that holds a client id, a client secret and a base
 * URL, any of which may be null. The nested Builder collects the three values, and build passes
 * them to the private constructor. Unset values stay null, and build never fails.
 */
package org.zennoren.enterprise.integrations.salesforce.api.requests;

import javax.annotation.Nullable;

final class AutoValue_SalesforceRequestImpl extends SalesforceRequestImpl {
    private final @Nullable String clientId;
    private final @Nullable String clientSecret;
    private final @Nullable String baseUrl;

    private AutoValue_SalesforceRequestImpl(@Nullable String clientId, @Nullable String clientSecret, @Nullable String baseUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.baseUrl = baseUrl;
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
    public @Nullable String baseUrl() {
        return baseUrl;
    }

    @Override
    public String toString() {
        return "SalesforceRequestImpl{clientId=" + clientId + ", clientSecret=" + clientSecret + ", baseUrl=" + baseUrl + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equality holds against any SalesforceRequestImpl with the same three values, read
        // through its accessors; two nulls count as equal.
        if (o instanceof SalesforceRequestImpl that) {
            return java.util.Objects.equals(clientId, that.clientId())
                    && java.util.Objects.equals(clientSecret, that.clientSecret())
                    && java.util.Objects.equals(baseUrl, that.baseUrl());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the three hashes in a fixed order, with a null counting as 0, so values that are
        // equal under equals get equal hashes.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (clientId == null) ? 0 : clientId.hashCode();
        h$ *= 1000003;
        h$ ^= (clientSecret == null) ? 0 : clientSecret.hashCode();
        h$ *= 1000003;
        h$ ^= (baseUrl == null) ? 0 : baseUrl.hashCode();
        return h$;
    }

    /**
     * No setter checks for null, and calling a setter twice keeps the last value.
     */
    static final class Builder extends SalesforceRequestImpl.Builder {
        private String clientId;
        private String clientSecret;
        private String baseUrl;

        Builder() {
        }

        @Override
        public SalesforceRequestImpl.Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        @Override
        public SalesforceRequestImpl.Builder clientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        @Override
        public SalesforceRequestImpl.Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        @Override
        public SalesforceRequestImpl build() {
            return new AutoValue_SalesforceRequestImpl(clientId, clientSecret, baseUrl);
        }
    }
}

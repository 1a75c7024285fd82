/*
 * Immutable value that holds the five Mimecast API 1.0 credential strings behind
 * MimecastRequestImpl, plus a mutable Builder that collects them and passes them to the private
 * constructor. Any field may be null: neither the constructor nor build() checks anything, so a
 * setter that is never called leaves its field null. Equality and hashing cover all five fields,
 * so two requests holding the same strings compare equal.
 */
package org.zennoren.enterprise.integrations.mimecast.api.requests;

import java.util.Objects;

import javax.annotation.Nullable;

final class AutoValue_MimecastRequestImpl extends MimecastRequestImpl {
    private final @Nullable String baseUrl;
    private final @Nullable String accessKey;
    private final @Nullable String secretKey;
    private final @Nullable String appId;
    private final @Nullable String appKey;

    private AutoValue_MimecastRequestImpl(@Nullable String baseUrl, @Nullable String accessKey, @Nullable String secretKey, @Nullable String appId, @Nullable String appKey) {
        this.baseUrl = baseUrl;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.appId = appId;
        this.appKey = appKey;
    }

    @Override
    public @Nullable String baseUrl() {
        return baseUrl;
    }

    @Override
    public @Nullable String accessKey() {
        return accessKey;
    }

    @Override
    public @Nullable String secretKey() {
        return secretKey;
    }

    @Override
    public @Nullable String appId() {
        return appId;
    }

    @Override
    public @Nullable String appKey() {
        return appKey;
    }

    @Override
    public String toString() {
        // Renders all five fields by name, in declaration order.
        return "MimecastRequestImpl{" + "baseUrl=" + baseUrl + ", " + "accessKey=" + accessKey + ", " + "secretKey=" + secretKey + ", " + "appId=" + appId + ", " + "appKey=" + appKey + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any MimecastRequestImpl, not only this class, and reads the other side through
        // its accessors; Objects.equals treats two nulls as equal.
        if (o instanceof MimecastRequestImpl that) {
            return Objects.equals(baseUrl, that.baseUrl()) && Objects.equals(accessKey, that.accessKey()) && Objects.equals(secretKey, that.secretKey()) && Objects.equals(appId, that.appId()) && Objects.equals(appKey, that.appKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps the two consistent; a null
        // field counts as 0 inside Objects.hash.
        return Objects.hash(baseUrl, accessKey, secretKey, appId, appKey);
    }

    /**
     * Mutable; calling a setter twice keeps the last value, and build() can be called again to get
     * a separate, equal instance.
     */
    static final class Builder extends MimecastRequestImpl.Builder {
        private String baseUrl;
        private String accessKey;
        private String secretKey;
        private String appId;
        private String appKey;

        Builder() {
        }

        @Override
        public MimecastRequestImpl.Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        @Override
        public MimecastRequestImpl.Builder accessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        @Override
        public MimecastRequestImpl.Builder secretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        @Override
        public MimecastRequestImpl.Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        @Override
        public MimecastRequestImpl.Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        @Override
        public MimecastRequestImpl build() {
            return new AutoValue_MimecastRequestImpl(baseUrl, accessKey, secretKey, appId, appKey);
        }
    }
}

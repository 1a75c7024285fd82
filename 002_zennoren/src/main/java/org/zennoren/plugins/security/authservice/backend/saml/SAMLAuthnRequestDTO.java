/*
 * Describes the stored form of one SAML authentication request, built immutably through an
 * AutoValue builder that Jackson also uses when reading documents. The request ID, backend ID and
 * creation time are required, and the response timestamp stays empty until a response is recorded.
 * SAMLAuthnRequestService matches requests with no response timestamp, older than a given age, by
 * these same field names.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.time.ZonedDateTime;
import java.util.Optional;

import org.graylog2.database.BuildableMongoEntity;

/**
 * SAML authentication request database entity that stores the request ID, the backend ID and the request timestamps.
 */
@AutoValue
@JsonDeserialize(builder = SAMLAuthnRequestDTO.Builder.class)
public abstract class SAMLAuthnRequestDTO implements BuildableMongoEntity<SAMLAuthnRequestDTO, SAMLAuthnRequestDTO.Builder> {

    public static final String FIELD_ID = "id";
    /**
     * These keys are used both for JSON mapping and in SAMLAuthnRequestService filters and
     * indexes, so a rename must change both places together.
     */
    public static final String FIELD_AUTH_BACKEND_ID = "auth_backend_id";
    public static final String FIELD_REQUEST_ID = "request_id";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_RESPONSE_RECEIVED_AT = "response_received_at";

    @JsonProperty(FIELD_REQUEST_ID)
    public abstract String requestId();

    @JsonProperty(FIELD_AUTH_BACKEND_ID)
    public abstract String authBackendId();

    @JsonProperty(FIELD_CREATED_AT)
    public abstract ZonedDateTime createdAt();

    /**
     * Empty means no response has been recorded; a null passed to the builder setter maps to
     * Optional.empty().
     */
    @JsonProperty(FIELD_RESPONSE_RECEIVED_AT)
    public abstract Optional<ZonedDateTime> responseReceivedAt();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder implements BuildableMongoEntity.Builder<SAMLAuthnRequestDTO, Builder> {

        @JsonCreator
        public static Builder create() {
            // Sets no defaults, so build() throws unless requestId, authBackendId and createdAt
            // are all given; responseReceivedAt may be left unset.
            return new AutoValue_SAMLAuthnRequestDTO.Builder();
        }

        @JsonProperty(FIELD_REQUEST_ID)
        public abstract Builder requestId(final String requestId);

        @JsonProperty(FIELD_AUTH_BACKEND_ID)
        public abstract Builder authBackendId(final String authBackendId);

        @JsonProperty(FIELD_CREATED_AT)
        public abstract Builder createdAt(final ZonedDateTime createdAt);

        @JsonProperty(FIELD_RESPONSE_RECEIVED_AT)
        public abstract Builder responseReceivedAt(@Nullable final ZonedDateTime responseReceivedAt);

        @Override
        public abstract SAMLAuthnRequestDTO build();
    }
}

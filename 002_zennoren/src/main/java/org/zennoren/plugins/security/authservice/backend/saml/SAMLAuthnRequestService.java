package org.zennoren.plugins.security.authservice.backend.saml;

import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Clock;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.exists;
import static com.mongodb.client.model.Filters.gte;
import static com.mongodb.client.model.Filters.or;

/**
 * Stores outstanding SAML authentication requests so each response can be matched to its request
 * once only.
 */
@Singleton
public class SAMLAuthnRequestService {

    public static final String COLLECTION_NAME = "saml_authn_requests";
    /**
     * A TTL index on created_at deletes requests after about an hour. A maxRequestAge in consume
     * longer than this cannot reliably match older requests.
     */
    public static final Duration EXPIRE_AFTER = Duration.ofHours(1);

    private final Clock clock;
    private final MongoCollection<SAMLAuthnRequestDTO> collection;

    @Inject
    public SAMLAuthnRequestService(final Clock clock, final MongoCollections mongoCollections) {
        this.clock = clock;
        this.collection = mongoCollections.collection(COLLECTION_NAME, SAMLAuthnRequestDTO.class);
        this.collection.createIndex(Indexes.ascending(SAMLAuthnRequestDTO.FIELD_CREATED_AT),
                new IndexOptions().expireAfter(EXPIRE_AFTER.toSeconds(), TimeUnit.SECONDS));
        // A request ID may appear only once per backend, so inserting a duplicate pair fails.
        this.collection.createIndex(Indexes.ascending(SAMLAuthnRequestDTO.FIELD_AUTH_BACKEND_ID, SAMLAuthnRequestDTO.FIELD_REQUEST_ID),
                new IndexOptions().unique(true));
    }

    /**
     * Inserts a new SAML authentication request.
     *
     * @param requestDTO the SAML authentication request DTO object to be inserted.
     * @return the ID of the newly inserted SAML authentication request.
     */
    public String create(final SAMLAuthnRequestDTO requestDTO) {
        // Fails if the same request ID was already stored for the same backend.
        return MongoUtils.insertedIdAsString(this.collection.insertOne(requestDTO));
    }

    /**
     * Finds, validates, and consumes a SAML authentication request.
     * <p>
     * If the request ID is found and valid to be consumed, this operation marks it as used and returns an optional DTO
     * object containing the request and the associated authentication backend.
     * If no matching or valid request is found, an empty Optional is returned.
     *
     * @param backendId     The ID of the SAML authentication backend.
     * @param requestId     The ID of the SAML authentication request.
     * @param maxRequestAge The maximum allowed age of the SAML authentication request. If the request is older than
     *                      this value, it will not be updated, and the method returns an empty Optional.
     * @return An Optional containing the DTO of the matched and consumed authentication request object,
     * or an empty Optional if no matching or valid request is found.
     */
    public Optional<SAMLAuthnRequestDTO> consume(final String backendId, final String requestId, final Duration maxRequestAge) {

        // Only match the request with the given request ID that belongs to the given backend.
        final var filter = and(
                eq(SAMLAuthnRequestDTO.FIELD_AUTH_BACKEND_ID, backendId),
                eq(SAMLAuthnRequestDTO.FIELD_REQUEST_ID, requestId),
                // Only match requests that have not been consumed yet
                or(
                        eq(SAMLAuthnRequestDTO.FIELD_RESPONSE_RECEIVED_AT, null),
                        exists(SAMLAuthnRequestDTO.FIELD_RESPONSE_RECEIVED_AT, false)
                ),
                // Only match requests which were created within maxRequestAge
                gte(SAMLAuthnRequestDTO.FIELD_CREATED_AT, clock.instant().minus(maxRequestAge).atZone(ZoneOffset.UTC))
        );

        // Marks the request as consumed with the current UTC time, so a second response carrying
        // the same request ID no longer matches the filter.
        final var update = Updates.set(SAMLAuthnRequestDTO.FIELD_RESPONSE_RECEIVED_AT, clock.instant().atZone(ZoneOffset.UTC));

        // The filter and the update run as one atomic step. If two responses race for the same
        // request, only one gets a result and the other gets empty.
        final var requestResponse = this.collection.findOneAndUpdate(filter, update);

        return Optional.ofNullable(requestResponse);
    }
}

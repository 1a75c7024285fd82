/*
 * Stores ExternalAction entities in the "external_action" Mongo collection through the
 * ContentUiDbService base, adding lookup by action id and a type check on save. save runs validate
 * first, so a null action or an unsupported type raises IllegalArgumentException before super.save
 * is reached.
 */
package org.zennoren.plugins.contentui;

import com.mongodb.client.model.Indexes;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollections;

/**
 * A database service for managing {@link ExternalAction}
 */
public class ExternalActionDbService extends ContentUiDbService<ExternalAction> {
    /**
     * Only "http-get" is accepted, and the match is exact and case-sensitive, so "HTTP-GET" is
     * rejected.
     */
    private static final List<String> VALID_TYPES = Collections.singletonList("http-get");
    private static final Bson UNIQUE_KEYS = Indexes.ascending("action_id");
    private static final String COLLECTION_NAME = "external_action";

    @Inject
    public ExternalActionDbService(MongoCollections mongoCollections) {
        super(mongoCollections, COLLECTION_NAME, ExternalAction.class);
    }

    @Override
    protected Optional<Bson> createUniqueIndexKeys() {
        // Hands the base class action_id as the unique index key.
        return Optional.of(UNIQUE_KEYS);
    }

    /**
     * find an external action by its action id
     *
     * @param actionId the action id
     * @return the external action or empty if not found
     */
    public Optional<ExternalAction> findByActionId(String actionId) {
        return findOne("action_id", actionId);
    }

    @Override
    public ExternalAction save(ExternalAction externalAction) {
        // Validation must come before the base save so that an invalid action is never written.
        validate(externalAction);
        return super.save(externalAction);
    }

    private void validate(ExternalAction externalAction) {
        if (externalAction == null) {
            throw new IllegalArgumentException("External Action must not be null");
        } else if (!StringUtils.isBlank(externalAction.type())) {
            // A blank type (null, "" or spaces) skips this check and falls through to the error,
            // giving for null "Invalid External Action Type 'null'."
            if (VALID_TYPES.contains(externalAction.type())) {
                return;
            }
        }
        String error = String.format(Locale.ENGLISH, "Invalid External Action Type '%s'.", externalAction.type());
        throw new IllegalArgumentException(error);
    }
}

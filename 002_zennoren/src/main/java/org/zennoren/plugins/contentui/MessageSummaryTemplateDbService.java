package org.zennoren.plugins.contentui;

import com.mongodb.client.model.Indexes;

import jakarta.inject.Inject;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollections;

/**
 * A database service for accessing and managing single MessageSummaryTemplate items
 */
public class MessageSummaryTemplateDbService extends ContentUiDbService<MessageSummaryTemplate> {
    /**
     * References have the form "summaryTemplate.<templateId>", e.g. "summaryTemplate.login" names
     * templateId "login".
     */
    public static final String REF_PREFIX = "summaryTemplate.";
    /**
     * Keys for the unique index on template_id, which backs findByTemplateId returning a single
     * template.
     */
    private static final Bson UNIQUE_KEYS = Indexes.ascending(MessageSummaryTemplate.FLD_TEMPLATE_ID);
    private static final String COLLECTION_NAME = "message_summary_template";
    /**
     * This map goes from templateId to summary text only. It is loaded on the first
     * getSummaryTemplate call that sees a reference and kept for the life of this instance.
     */
    private Map<String, String> summaryTemplatesById;

    @Inject
    public MessageSummaryTemplateDbService(MongoCollections mongoCollections) {
        super(mongoCollections, COLLECTION_NAME, MessageSummaryTemplate.class);
    }

    /**
     * Null or unprefixed values pass without a lookup. Only a prefixed reference must resolve to a
     * stored templateId.
     */
    public void assertValidSummaryTemplateReference(String summaryTemplateRef) {
        if (!isSummaryTemplateReference(summaryTemplateRef)) {
            return;
        }
        var actualTemplateId = getActualTemplateId(summaryTemplateRef);
        var opt = findByTemplateId(actualTemplateId);
        if (opt.isEmpty()) {
            // throw a validation error if the reference is not found
            var error = String.format(Locale.ENGLISH, "Summary Template '%s' does not exist", actualTemplateId);
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Returns empty when the category holds no reference. A reference to a missing template throws
     * instead of returning empty.
     */
    public Optional<MessageSummaryTemplate> getReferencedSummaryTemplate(EventTypeCategory etc)
            throws IllegalArgumentException {
        Optional<MessageSummaryTemplate> mst;
        if (isSummaryTemplateReference(etc.summaryTemplate())) {
            var templateId = getActualTemplateId(etc.summaryTemplate());
            mst = findByTemplateId(templateId);
            if (mst.isEmpty()) {
                throw new IllegalArgumentException("Message Summary Template does not exist. " + etc.summaryTemplate());
            }
        } else {
            mst = Optional.empty();
        }
        return mst;
    }

    /**
     * find a template by its unique templateId
     *
     * @param id the unique template id
     * @return the message summary template or empty if not found
     */
    public Optional<MessageSummaryTemplate> findByTemplateId(String id) {
        return findOne(MessageSummaryTemplate.FLD_TEMPLATE_ID, id);
    }

    @Override
    protected Optional<Bson> createUniqueIndexKeys() {
        return Optional.of(UNIQUE_KEYS);
    }

    /**
     * Checks if the summaryTemplate property of an {@link org.zennoren.plugins.contentui.EventTypeCategory} references
     * a {@link MessageSummaryTemplate} or not.
     * <p>
     * If it references it, it will return the underlying MessageSummaryTemplate summary value. Otherwise, it will
     * return the originally provided summary value.
     *
     * @param etc the event type entity category to pull from
     * @return the summary message or null
     */
    public String getSummaryTemplate(EventTypeCategory etc) {
        // Non-reference values, including null, are returned unchanged.
        var summary = etc.summaryTemplate();
        if (isSummaryTemplateReference(etc.summaryTemplate())) {
            if (summaryTemplatesById == null) {
                try (var stream = streamAll()) {
                    // If two templates share a templateId, the first summary seen is kept instead
                    // of toMap throwing.
                    summaryTemplatesById = stream.collect(
                            Collectors.toMap(MessageSummaryTemplate::templateId, MessageSummaryTemplate::summary, (a, b) -> a)
                    );
                }
            }

            var key = getActualTemplateId(etc.summaryTemplate());
            // Unlike getReferencedSummaryTemplate, an unknown id does not throw. For example,
            // "summaryTemplate.missing" is returned as-is.
            summary = summaryTemplatesById.getOrDefault(key, etc.summaryTemplate());
        }
        return summary;
    }

    public static boolean isSummaryTemplateReference(String summaryTemplateRef) {
        return summaryTemplateRef != null && summaryTemplateRef.startsWith(REF_PREFIX);
    }

    /**
     * Strips the prefix, e.g. "summaryTemplate.login" becomes "login". The caller must pass a
     * non-null value.
     */
    public static String getActualTemplateId(String summaryTemplateRef) {
        return summaryTemplateRef.replace(REF_PREFIX, "");
    }
}

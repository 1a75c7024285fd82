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
 * A database service for accessing and managing single IndicatorTemplate items
 */
public class IndicatorTemplateDbService extends ContentUiDbService<IndicatorTemplate> {
    /**
     * Keys for the unique index on type. Lookups by type expect at most one template per type.
     */
    private static final Bson UNIQUE_KEY = Indexes.ascending(IndicatorTemplate.FLD_TYPE);
    private static final String COLLECTION_NAME = "indicator_template";
    public static final String REF_VAR = "indicatorTemplate";
    /**
     * References have the form "indicatorTemplate.<type>", e.g. "indicatorTemplate.severity" names
     * type "severity".
     */
    public static final String REF_PREFIX = REF_VAR + ".";
    /**
     * This map is filled by loadTemplatesByTypeIfMissing and kept for the life of this instance.
     * findByType and string-based lookups query the database on every call.
     */
    private Map<String, IndicatorTemplate> templatesByType;

    @Inject
    public IndicatorTemplateDbService(MongoCollections mongoCollections) {
        super(mongoCollections, COLLECTION_NAME, IndicatorTemplate.class);
    }

    /**
     * Null or unprefixed values are accepted without a lookup. Only a prefixed reference must
     * resolve to a stored type.
     */
    public void assertValidTemplateReference(String indicatorTemplateRef) {
        if (!isIndicatorTemplateReference(indicatorTemplateRef)) {
            return;
        }
        var actualIndicatorTemplateType = getActualIndicatorTemplate(indicatorTemplateRef);
        var opt = findByType(actualIndicatorTemplateType);
        if (opt.isEmpty()) {
            // throw a validation error if the reference is not found
            var error = String.format(Locale.ENGLISH, "Indicator Template Reference '%s' does not exist", actualIndicatorTemplateType);
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Returns empty when the category holds no reference. A reference to a type that is not stored
     * throws instead of returning empty.
     */
    public Optional<IndicatorTemplate> getReferencedIndicatorTemplate(EventTypeCategory etc)
            throws IllegalArgumentException {
        Optional<IndicatorTemplate> template;
        if (isIndicatorTemplateReference(etc.indicatorTemplate())) {
            var type = getActualIndicatorTemplate(etc.indicatorTemplate());
            template = findByType(type);
            if (template.isEmpty()) {
                throw new IllegalArgumentException("Indicator Template does not exist. " + etc.indicatorTemplate());
            }
        } else {
            template = Optional.empty();
        }
        return template;
    }

    /**
     * find a template by its unique type
     *
     * @param type the indicator template type
     * @return the indicator template or empty if not found
     */
    public Optional<IndicatorTemplate> findByType(String type) {
        return findOne(IndicatorTemplate.FLD_TYPE, type);
    }

    @Override
    protected Optional<Bson> createUniqueIndexKeys() {
        return Optional.of(UNIQUE_KEY);
    }

    public static boolean isIndicatorTemplateReference(String indicatorTemplateRef) {
        return indicatorTemplateRef != null && indicatorTemplateRef.startsWith(REF_PREFIX);
    }

    /**
     * Looks up a single {@link IndicatorTemplate} by type that is referenced as {@code indicatorTemplate.VALUE}.
     *
     * @param indicatorTemplateRef the full referenced string
     * @return the indicator template if found, otherwise null
     * @throws IllegalArgumentException if the template type does not exist as a referenced indicator template
     */
    public IndicatorTemplate getReferencedIndicatorTemplate(String indicatorTemplateRef) {
        // The result stays null when the argument is not a reference.
        IndicatorTemplate template = null;
        if (isIndicatorTemplateReference(indicatorTemplateRef)) {
            var type = getActualIndicatorTemplate(indicatorTemplateRef);
            template = findByType(type).orElse(null);
            if (template == null) {
                throw new IllegalArgumentException("Indicator Template does not exist. " + indicatorTemplateRef);
            }
        }
        return template;
    }

    private void loadTemplatesByTypeIfMissing() {
        if (templatesByType == null) {
            // The stream from streamAll is closed once collecting finishes.
            try (var stream = streamAll()) {
                // If two templates share a type, the first one seen is kept. Without this merge
                // function, toMap would throw IllegalStateException on duplicates.
                templatesByType = stream.collect(Collectors.toMap(IndicatorTemplate::type, e -> e, (a, b) -> a));
            }
        }
    }

    /**
     * Returns the raw template type that follows the initial 'indicatorTemplate.'
     *
     * @param indicatorTemplateRef the full indicator template reference string
     * @return the indicator template type portion of the reference
     */
    public static String getActualIndicatorTemplate(String indicatorTemplateRef) {
        // Strips the prefix, e.g. "indicatorTemplate.severity" becomes "severity". Callers check
        // isIndicatorTemplateReference first, so a null value never reaches this method.
        return indicatorTemplateRef.replace(REF_PREFIX, "");
    }
}

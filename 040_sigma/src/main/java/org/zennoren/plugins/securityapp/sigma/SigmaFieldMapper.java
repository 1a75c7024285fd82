package org.zennoren.plugins.securityapp.sigma;

import com.okta.commons.lang.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.zennoren.plugins.illuminate.processing.state.LookupTableServiceProvider;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryBuilder;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryCreationException;
import org.zennoren.plugins.securityapp.sigma.rules.detection.Detection;
import org.zennoren.plugins.securityapp.sigma.rules.detection.DetectionSearch;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SearchIdentifier;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;
import org.graylog2.lookup.LookupTableService;
import org.graylog2.plugin.lookup.LookupResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sigma Field Mapper
 * Attempts to map rules to event indices by looking up Fields in the 'core-sigma-field-map' lookup and converting to
 * Security App event equivalents. Each rule condition is iteratively processed and individually mapped. Fields without
 * a mapping are kept as they are; if an error is encountered while mapping the conditions, the original conditions
 * are kept.
 * NOTE: this assumes that Sigma Rules are well formed (correct syntax).
 */
public class SigmaFieldMapper {

    private static final Logger LOG = LoggerFactory.getLogger(SigmaFieldMapper.class);
    private static final String LOOKUP_TABLE = "core-sigma-field-map";

    private final LookupTableServiceProvider lookupTableServiceProvider;

    // PIPE_FUNCTION keywords
    private static final String COUNT = "count";
    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String AVG = "avg";
    private static final String SUM = "sum";
    private static final String BY = "by";
    private static final String GT = ">";
    private static final String LT = "<";

    /**
     * Tokens are matched case-insensitively against this set. Operators such as ">=" or "=" are
     * not in it, so they go through the lookup and stay unchanged when the table has no entry for
     * them.
     */
    private static final Set<String> PIPE_FUNCTION_KEYWORDS = new HashSet<>(Arrays.asList(
            COUNT, MIN, MAX, AVG, SUM, BY, GT, LT
    ));

    @Inject
    public SigmaFieldMapper(LookupTableServiceProvider lookupTableServiceProvider) {
        this.lookupTableServiceProvider = lookupTableServiceProvider;
    }

    /**
     * Returns a new rule built from the old one. Search keys stay the same, and only the field of
     * each search identifier is remapped.
     */
    public SigmaDetectionRule mapFields(SigmaDetectionRule rule) {
        Map<String, DetectionSearch> mappedSearches = new HashMap<>();
        for (Map.Entry<String, DetectionSearch> search : rule.detection().searches().entrySet()) {
            mappedSearches.put(search.getKey(), search.getValue().toBuilder().searches(mapSearchIdentifiers(search.getValue().searches())).build());
        }
        Detection mappedDetection = rule.detection().toBuilder()
                .searches(mappedSearches)
                .condition(mapConditions(rule.detection().condition()))
                .build();
        return rule.toBuilder().detection(mappedDetection).build();
    }

    /**
     * The query string of the rule's detection after its fields were mapped.
     */
    public String getQueryStringWithMappedFields(SigmaDetectionRule rule) throws SigmaQueryCreationException {
        return SigmaQueryBuilder.createQueryString(mapFields(rule).detection());
    }

    /**
     * The mapped name of one field, or the field itself when it has no mapping.
     */
    public String getSingleMappedField(String field) {
        return mapField(field);
    }

    /**
     * This is all or nothing. If any single condition throws, the conditions mapped so far are
     * discarded and the original list is returned.
     */
    private List<String> mapConditions(List<String> conditions) {
        List<String> mappedConditions = new ArrayList<>();
        for (String condition : conditions) {
            try {
              mappedConditions.add(mapCondition(condition));
            } catch (Exception e) {
                LOG.error("Error mapping Rule Condition.", e);
                return conditions;
            }
        }
        return mappedConditions;
    }

    /**
     * A condition without a pipe comes back unchanged, and the search expression before the pipe
     * is never mapped. Example: "sel | count(user) by host > 5" splits into "sel " and "
     * count(user) by host > 5". The tokens become count(<mapped user>), by, <mapped host>, > and
     * 5, and they are rejoined as "sel | count(...) by ... > 5".
     */
    private String mapCondition(String condition) {
        String mappedCondition = condition;
        // handle pipe functions, where the first element should always be a field
        String [] postPipe = StringUtils.split(condition, "|");
        if (postPipe.length > 1) {
            mappedCondition = postPipe[0];
            String [] tokens = mapConditionTokens(StringUtils.split(postPipe[1], " "));
            mappedCondition += ("| " + StringUtils.join(tokens, " "));
        }
        return mappedCondition;
    }

    /**
     * Rewrites the array in place and returns the same array. Runs of spaces were already
     * collapsed by the split, so no token is empty. isNumeric accepts digits only, so "-1" or
     * "1.5" are looked up as if they were fields.
     */
    private String[] mapConditionTokens(String[] tokens) {
        for (int i=0; i < tokens.length; i++) {
            String token = tokens[i];
            // handle functions with field inside: e.g count(username) >= 1 OR sum(bytes), we only want field
            if (token.contains("(")) {
                // This is null when there is no closing parenthesis, and the token is then kept as
                // is.
                String field = StringUtils.substringBetween(token, "(", ")");
                tokens[i] = field != null ? token.replace(field, mapField(field)) : token;
                continue;
            }
            // map token unless keyword, integer
            if (!PIPE_FUNCTION_KEYWORDS.contains(token.toLowerCase()) && !StringUtils.isNumeric(token)) {
                tokens[i] = token.replace(token, mapField(token));
            }
        }
        return tokens;
    }

    private Set<SearchIdentifier> mapSearchIdentifiers(Set<SearchIdentifier> searches) {
        Set<SearchIdentifier> mappedSearchIds = new HashSet<>();
        for(SearchIdentifier si : searches) {
            mappedSearchIds.add(si.toBuilder().field(mapField(si.field())).build());
        }
        return mappedSearchIds;
    }

    /**
     * Builds a fresh lookup function on every call. It falls back to the input field when the
     * provider yields null (the NullPointerException case), when the table is missing, or when the
     * value is null or empty. A non-String value fails the cast with ClassCastException:
     * mapConditions turns that into the original conditions, but mapSearchIdentifiers lets it
     * escape from mapFields.
     */
    private String mapField(String field) {
        LookupTableService.Function lookupTable;
        try {
            lookupTable = lookupTableServiceProvider.get()
                    .newBuilder()
                    .lookupTable(LOOKUP_TABLE)
                    .build();
        } catch (NullPointerException e) {
            LOG.debug("Couldn't load Sigma field mapping lookup table <{}>", LOOKUP_TABLE);
            return field;
        }

        if (lookupTable.getTable() == null) {
            LOG.debug("Couldn't load Sigma field mapping lookup table <{}>", LOOKUP_TABLE);
            return field;
        }

        final LookupResult lookupResult = lookupTable.lookup(field);

        if (lookupResult == null || Objects.isEmpty(lookupResult.singleValue())) {
            LOG.debug("No mapping found for field <{}>", field);
            return field;

        }

        return (String) lookupResult.singleValue();
    }
}

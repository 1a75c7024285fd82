/*
 * Builds a SigmaDetectionRule from a Sigma rule that has already been read into a Jackson JsonNode
 * tree, and separately checks such a tree and returns readable error messages. parse fills one
 * builder in two passes, required fields first and optional fields second, so a missing title,
 * logsource or detection stops it before any optional field is read. validate never fails on a bad
 * rule; it collects messages instead. Only when the detection block has a non-empty condition does
 * validate reparse that block through parseDetection and try SigmaQueryBuilder on it, which
 * reports unsupported modifiers, aggregation conditions and query-building errors. Both paths
 * split each search key on "|" into a field name and a list of modifiers.
 */
package org.zennoren.plugins.securityapp.sigma.rules.detection;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.sigma.SigmaRuleParsingException;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryBuilder;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryCreationException;
import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRuleParser;
import org.zennoren.plugins.securityapp.sigma.rules.Status;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;
import static org.graylog2.shared.utilities.StringUtils.toUpperCase;

public class SigmaDetectionRuleParser {

    public static Logger LOG = LoggerFactory.getLogger(SigmaDetectionRuleParser.class);

    /**
     * Field names handed to SigmaRuleParser.validateOptionalFields, only when validate is called
     * with validateOptionalFields set.
     */
    private static final String[] OPTIONAL_ARRAY_FIELDS = new String[]{ "tags", "fields", "falsepositives", "references", "related" };

    /**
     * Converts a node into List<String>; it is shared by the optional list fields and by
     * conditions given as an array.
     */
    private final ObjectReader listStringReader = new YAMLMapper().readerFor(new TypeReference<List<String>>() {});

    public SigmaDetectionRule parse(JsonNode ruleObj) throws SigmaRuleParsingException {

        final SigmaDetectionRule.Builder ruleBuilder = SigmaDetectionRule.builder();
        try {
            setRequiredFields(ruleBuilder, ruleObj);
            setOptionalFields(ruleBuilder, ruleObj);
        } catch (Exception e) {
            LOG.error("{}", e.getMessage());
            if (e instanceof SigmaRuleParsingException) {
                throw (SigmaRuleParsingException) e;
            } else {
                throw new SigmaRuleParsingException(e.getMessage());
            }
        }

        return ruleBuilder.build();
    }

    /**
     * Returns every problem found as a message, and an empty list when the rule passes; callers
     * get messages rather than exceptions for structural errors.
     */
    public List<String> validate(JsonNode ruleObj, boolean validateOptionalFields) {

        final List<String> errors = new ArrayList<>();
        final List<String> missingRequiredFields = new ArrayList<>();
        JsonNode detectionNode = null;
        boolean validDetection = false;

        try {
            SigmaRuleParser.validateTitleNode(ruleObj, missingRequiredFields, errors);

            // has() is true even when the key holds null, so "logsource:" with no value is
            // reported as "must be a dictionary" rather than as missing.
            if (!ruleObj.has("logsource")) {
                missingRequiredFields.add("logsource");
            } else {
                final JsonNode logsourceNode = ruleObj.path("logsource");
                if (!logsourceNode.isObject()) {
                    errors.add(f("Field '%s' must be a dictionary.", "logsource"));
                }
            }

            if (!ruleObj.has("detection")) {
                missingRequiredFields.add("detection");
            } else {
                detectionNode = ruleObj.path("detection");

                // If detection is not a map, has("condition") is false and this error is reported.
                // An empty array passes this check, because it is neither null nor text;
                // parseDetection then rejects the empty list, and the rule gets the generic
                // "Unable to parse 'detection'" message.
                if (!detectionNode.has("condition")) {
                    errors.add(f("Missing required field '%s' in '%s'.", "condition", "detection"));
                } else {
                    final JsonNode conditionNode = detectionNode.path("condition");
                    if (conditionNode.isNull()
                            || (conditionNode.isTextual() && conditionNode.asText().isEmpty())) {
                        errors.add(f("Field '%s' must not be empty.", "condition"));
                    } else {
                        validDetection = true;
                    }
                }
            }

            SigmaRuleParser.validateStatusNode(ruleObj, errors);
            SigmaRuleParser.validateLevelNode(ruleObj, errors);

            if (validateOptionalFields) {
                SigmaRuleParser.validateOptionalFields(ruleObj, OPTIONAL_ARRAY_FIELDS, errors);
            }

        } catch (Exception e) {
            // Any exception from the checks above yields one generic message, but missing fields
            // gathered before it are still reported below.
            errors.add("Unable to parse YAML source.");
        }

        // Example: with logsource and detection both absent, this adds "Missing required fields:
        // logsource, detection."; with only detection absent it adds "Missing required field:
        // detection."
        if (!missingRequiredFields.isEmpty()) {
            errors.add(f("Missing required field%s: %s.",
                    (missingRequiredFields.size()>1) ? "s" : "",
                    String.join(", ", missingRequiredFields)));
        }

        // detectionNode is non-null whenever validDetection is true, since the flag is set only
        // inside the branch that assigns it.
        if (validDetection) {
            validateSupportedOperations(detectionNode, errors);
        }

        return errors;
    }

    private void validateSupportedOperations(JsonNode detectionNode, List<String> errors) {

        try {
            Detection detection = parseDetection(detectionNode);

            //Search identifiers
            Set<String> unsupportedModifiers = new HashSet<>();
            // Modifiers from every search are pooled into one set, so a modifier used in several
            // searches is named once; identifiers whose key had no "|" carry null modifiers and
            // are skipped.
            for (Map.Entry<String, DetectionSearch> search : detection.searches().entrySet()) {
                for (SearchIdentifier identifier : search.getValue().searches()) {
                    if (identifier.modifiers() != null) {
                        unsupportedModifiers.addAll(identifier.modifiers().stream()
                                .filter(SigmaQueryBuilder.UNSUPPORTED_MODIFIERS::contains)
                                .collect(Collectors.toSet()));
                    }
                }
            }
            if (!unsupportedModifiers.isEmpty()) {
                errors.add(f("Searches contain unsupported modifiers: %s",
                        String.join(", ", unsupportedModifiers)));
            }

            //Conditions
            Set<String> invalidConditions = detection.condition().stream()
                    .filter(c -> c.contains("|"))
                    .collect(Collectors.toSet());
            if (!invalidConditions.isEmpty()) {
                errors.add("Conditions with aggregations are not supported.");
            }

            // The query string is discarded; the call is made only so that a
            // SigmaQueryCreationException can add its message to the list.
            SigmaQueryBuilder.createQueryString(detection);

        } catch (SigmaRuleParsingException e) {
            errors.add(f("Unable to parse '%s' object due to unknown error.", "detection"));
        } catch (SigmaQueryCreationException e) {
            errors.add(e.getMessage());
        }
    }

    /**
     * Each field that is present is read with asText and each absent one becomes null. Status and
     * level are upper-cased before valueOf, so "stable" maps to STABLE. An unknown value throws
     * IllegalArgumentException, which parse turns into a parsing exception.
     */
    private void setOptionalFields(SigmaDetectionRule.Builder ruleBuilder, JsonNode ruleNode) throws IOException {

        final String id = ruleNode.has("id") ? ruleNode.path("id").asText() : null;
        final String name = ruleNode.has("name") ? ruleNode.path("name").asText() : null;
        final Status status = ruleNode.has("status") ? Status.valueOf(toUpperCase(ruleNode.path("status").asText())) : null;
        final String description = ruleNode.has("description") ? ruleNode.path("description").asText() : null;
        final String author = ruleNode.has("author") ? ruleNode.path("author").asText() : null;
        final Level level = ruleNode.has("level") ? Level.valueOf(toUpperCase(ruleNode.path("level").asText())) : null;

        // An unparseable date only produces a warning and leaves the date unset; it does not
        // reject the rule.
        if (ruleNode.has("date")) {
            final String dateStr = ruleNode.path("date").asText();
            try {
                DateTime dateTime = SigmaRuleParser.parseDate(dateStr);
                ruleBuilder.date(dateTime);
            } catch (IllegalArgumentException e) {
                LOG.warn(f("Invalid date '%s' for rule '%s'. %s.",
                        dateStr, ruleNode.path("title").asText(), e.getMessage()));
            }
        }

        // A value that cannot be read as a list of strings throws IOException, which propagates
        // out to parse.
        List<String> references = ruleNode.has("references") ? listStringReader.readValue(ruleNode.path("references")) : null;
        List<String> falsePositives = ruleNode.has("falsepositives") ? listStringReader.readValue(ruleNode.path("falsepositives")) : null;
        List<String> tags = ruleNode.has("tags") ? listStringReader.readValue(ruleNode.path("tags")) : null;

        ruleBuilder.id(id)
                .name(name)
                .status(status)
                .author(author)
                .description(description)
                .level(level)
                .falsePositives(falsePositives)
                .references(references)
                .tags(tags);
    }

    /**
     * REQUIRED fields:
     *  - logsource
     *  - detection
     *  - title
     */
    private void setRequiredFields(SigmaDetectionRule.Builder ruleBuilder, JsonNode ruleNode) throws SigmaRuleParsingException {
        // path() returns a MissingNode for an absent key, which the check below detects; a key
        // that is present with a null value is not treated as missing.
        final JsonNode titleNode = ruleNode.path("title");
        final JsonNode logSourceNode = ruleNode.path("logsource");
        final JsonNode detectionNode = ruleNode.path("detection");

        if (titleNode.isMissingNode() || logSourceNode.isMissingNode() || detectionNode.isMissingNode()) {
            throw new SigmaRuleParsingException(f("Missing one or more required fields: [%s, %s, %s]", "title", "detection", "logsource"));
        }
        final String title = titleNode.asText();
        // LogSource is built without checking that the node is a map; for a scalar, every has() is
        // false, so all four attributes end up null.
        final LogSource logSource = parseLogSource(logSourceNode);
        final Detection detection = parseDetection(detectionNode);

        ruleBuilder.title(title)
                .logSource(logSource)
                .detection(detection);
    }

    /**
     * The condition is required, as a string or an array of strings; an absent or scalar non-text
     * condition yields null and the whole detection is rejected.
     */
    private Detection parseDetection(JsonNode detectionNode) throws SigmaRuleParsingException {
        final List<String> condition = parseCondition(detectionNode.path("condition"));
        if (condition == null || condition.isEmpty()) {
            // Drop rule if no condition is found.
            throw new SigmaRuleParsingException("Detection object must have a condition or array of conditions.");
        }
        final String timeframe = detectionNode.has("timeframe") ? detectionNode.path("timeframe").asText() : null;

        final Map<String, DetectionSearch> searches = new HashMap<>();
        // Every key other than condition and timeframe names a search. A map gives a MAP search
        // with one identifier per inner key. An array whose first element is a map gives a LIST
        // search that merges the identifiers of its elements. A plain string or any other array,
        // including an empty one, uses the key itself as the field, for example "keywords: [a, b]"
        // gives field "keywords" with the array as values. Numbers, booleans and null are
        // rejected.
        final Iterator<Map.Entry<String, JsonNode>> it = detectionNode.fields();
        while (it.hasNext()) {
            final Map.Entry<String, JsonNode> entry = it.next();
            final String key = entry.getKey();
            if (key.equals("condition") || key.equals("timeframe")) {
                continue;
            }
            final JsonNode value = entry.getValue();

            if (value.isObject()) {
                final DetectionSearch.Builder searchBuilder = DetectionSearch.builder();
                final Set<SearchIdentifier> searchIdentifiers = parseSearchIdentifiers(value);
                searchBuilder.searches(searchIdentifiers);
                searchBuilder.type(DetectionSearch.Type.MAP);
                searches.put(key, searchBuilder.build());
            } else if (value.isArray() && !value.isEmpty() && value.get(0).isObject()) {
                final Set<SearchIdentifier> searchIdentifiers = new HashSet<>();
                // Elements after the first are not checked; a non-map element has no fields, so it
                // adds no identifiers.
                value.forEach(v -> searchIdentifiers.addAll(parseSearchIdentifiers(v)));
                final DetectionSearch.Builder searchBuilder = DetectionSearch.builder();
                searchBuilder.searches(searchIdentifiers);
                searchBuilder.type(DetectionSearch.Type.LIST);
                searches.put(key, searchBuilder.build());
            } else if (value.isArray() || value.isTextual()) {
                // Key/value pair NOT nested in a map.
                final SearchIdentifier.Builder builder = SearchIdentifier.builder();
                populateSearchFieldAndModifiers(builder, key);
                builder.values(value);

                final DetectionSearch.Builder searchBuilder = DetectionSearch.builder();
                searchBuilder.searches(Collections.singleton(builder.build()));
                searchBuilder.type(DetectionSearch.Type.LIST);
                searches.put(key, searchBuilder.build());
            } else {
                throw new SigmaRuleParsingException("Search identifier must be either a map or list.");
            }
        }
        return Detection.builder()
                .condition(condition)
                .timeframe(timeframe)
                .searches(searches)
                .build();
    }

    private List<String> parseCondition(JsonNode conditionNode) throws SigmaRuleParsingException {
        final List<String> condition;
        if (conditionNode.isTextual()) {
            // A single condition string is wrapped so that callers always handle a list.
            condition = Collections.singletonList(conditionNode.asText());
        } else if (conditionNode.isArray()) {
            try {
                condition = listStringReader.readValue(conditionNode);
            } catch (IOException e) {
                throw new SigmaRuleParsingException("Unable to parse condition.");
            }
        } else {
            condition = null;
        }
        return condition;
    }

    /**
     * Each inner key becomes one identifier whose values are the raw node, left for the query
     * builder to interpret.
     */
    private Set<SearchIdentifier> parseSearchIdentifiers(JsonNode values) {
        final Set<SearchIdentifier> searchIdentifiers = new HashSet<>();
        Iterator<Map.Entry<String, JsonNode>> it = values.fields();
        while (it.hasNext()) {
            final Map.Entry<String, JsonNode> entry = it.next();
            final String key = entry.getKey();
            final JsonNode val = entry.getValue();

            LOG.debug("\t{}: {}", key, val);
            final SearchIdentifier.Builder builder = SearchIdentifier.builder();
            populateSearchFieldAndModifiers(builder, key);
            builder.values(val);
            searchIdentifiers.add(builder.build());
        }
        return searchIdentifiers;
    }

    /**
     * Example: "CommandLine|contains|all" gives field "CommandLine" and modifiers [contains, all].
     * Java's split drops trailing empty parts, so "Image|" gives field "Image" with an empty
     * modifier list rather than null, and "|x" gives an empty field name.
     */
    private void populateSearchFieldAndModifiers(SearchIdentifier.Builder builder, String value) {
        if (value.contains("|")) {
            final String[] parts = value.split("\\|");
            builder.field(parts[0])
                    .modifiers(Arrays.asList(Arrays.copyOfRange(parts, 1, parts.length)));
        } else {
            builder.field(value);
        }
    }

    /**
     * Each of the four attributes is copied as text when its key is present and is otherwise null.
     */
    private LogSource parseLogSource(JsonNode logSourceNode) {
        return LogSource.Builder.create()
                .category(logSourceNode.has("category") ? logSourceNode.path("category").asText() : null)
                .definition(logSourceNode.has("definition") ? logSourceNode.path("definition").asText() : null)
                .product(logSourceNode.has("product") ? logSourceNode.path("product").asText() : null)
                .service(logSourceNode.has("service") ? logSourceNode.path("service").asText() : null)
                .build();
    }

}

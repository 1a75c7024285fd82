/*
 * Reads Sigma rules written in YAML and checks them. parse and validate both load the text into a
 * JSON tree with the injected YAML mapper. They then hand it to the detection parser when a
 * "detection" key is present, otherwise to the correlation parser when "correlation" is present.
 * parse returns a rule or throws, while validate gathers every problem into a list and never
 * throws. The public static helpers check single fields and add messages to lists supplied by the
 * caller.
 */
package org.zennoren.plugins.securityapp.sigma.rules;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.sigma.SigmaRuleParsingException;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleValidationResponse;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRuleParser;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRuleParser;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class SigmaRuleParser {
    private static final Logger LOG = LoggerFactory.getLogger(SigmaRuleParser.class);

    /**
     * The order matters: parseDate tries these patterns first to last and keeps the first that
     * parses.
     */
    private static final List<String> DATE_FORMATS = Arrays.asList(
            "yyyy/MM/dd",
            "yyyy-MM-dd"
    );

    /**
     * Upper-cased only for the error message, giving "YYYY/MM/DD, YYYY-MM-DD".
     */
    private static final String DATE_FORMATS_STRING = String.join(", ", DATE_FORMATS).toUpperCase(Locale.ROOT);
    /**
     * Keys that validateOptionalFields requires to hold a string or a number when present.
     */
    public static final String[] OPTIONAL_STRING_FIELDS = {SigmaRule.FIELD_DESCRIPTION, SigmaRule.FIELD_AUTHOR,
            SigmaRule.FIELD_ID};
    private final ObjectMapper yamlMapper;
    private final SigmaDetectionRuleParser detectionRuleParser;
    private final SigmaCorrelationRuleParser correlationRuleParser;
    /**
     * Upper bound on the rule text length in Java chars (String.length), not in UTF-8 bytes.
     */
    private final int maxRuleLength;

    @Inject
    public SigmaRuleParser(
            SigmaDetectionRuleParser detectionRuleParser,
            SigmaCorrelationRuleParser correlationRuleParser,
            @SigmaYamlMapper ObjectMapper yamlMapper,
            @Named("sigma_max_rule_length") int maxRuleLength) {
        this.yamlMapper = yamlMapper;
        this.detectionRuleParser = detectionRuleParser;
        this.correlationRuleParser = correlationRuleParser;
        this.maxRuleLength = maxRuleLength;
    }

    /**
     * Picks the parser from the top-level keys. A document with both "detection" and "correlation"
     * is handled as a detection rule because that key is checked first.
     */
    public SigmaRule parse(InputStream stream) throws SigmaRuleParsingException {
        try {
            final JsonNode ruleObj = yamlMapper.readValue(stream, JsonNode.class);

            if (!ruleObj.path("detection").isMissingNode()) {
                return detectionRuleParser.parse(ruleObj);
            } else if (!ruleObj.path("correlation").isMissingNode()) {
                return correlationRuleParser.parse(ruleObj);
            }
            throw new SigmaRuleParsingException(f("Unrecognized Sigma rule type. Supported types are %s and %s",
                    "detection", "correlation"));

        } catch (Exception e) {
            LOG.error("{}", e.getMessage());
            if (e instanceof SigmaRuleParsingException) {
                throw (SigmaRuleParsingException) e;
            }
            throw new SigmaRuleParsingException(e.getMessage());
        }
    }

    /**
     * Returns a response rather than throwing, so callers get every problem at once.
     * validateOptionalFields is passed through to the sub-parsers, which decide what it enables.
     */
    public SigmaRuleValidationResponse validate(String source, boolean validateOptionalFields) {
        final List<String> errors = new ArrayList<>();
        final int ruleSize = source.length();
        boolean isTemporal = false;

        // Going over the limit is recorded but does not stop parsing, so a long rule still reports
        // its other errors. For example, 5000 chars against a limit of 4096 adds "length 5000
        // exceeds ... [4096]" and the YAML is still checked.
        if (ruleSize > maxRuleLength) {
            errors.add(f("The supplied rule (length %d) exceeds the maximum rule length [%d]",
                    ruleSize, maxRuleLength));
        }

        // The source is encoded as UTF-8 to feed the mapper's stream reader; try-with-resources
        // closes the stream.
        try (final InputStream input = new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8))) {
            final JsonNode ruleObj = yamlMapper.readValue(input, JsonNode.class);
            final JsonNode detectionNode = ruleObj.path("detection");
            final JsonNode correlationNode = ruleObj.path("correlation");
            if (!detectionNode.isMissingNode()) {
                errors.addAll(detectionRuleParser.validate(ruleObj, validateOptionalFields));
            } else if (!correlationNode.isMissingNode()) {
                var correlationValidation = correlationRuleParser.validate(ruleObj, validateOptionalFields);
                errors.addAll(correlationValidation.errors());
                // Only the correlation path can make a rule temporal; detection rules and
                // unparseable input keep false.
                isTemporal = correlationValidation.isTemporal();
            } else {
                errors.add(f("Unrecognized Sigma rule type. Supported types are %s and %s",
                        "detection", "correlation"));

            }
        } catch (Exception e) {
            // The exception message is joined right after the period with no space.
            errors.add("Unable to parse YAML source." + e.getMessage());
        }

        return SigmaRuleValidationResponse.create(errors, isTemporal);
    }


    /**
     * Each pattern is tried in turn, and a failed parse maps to null so the next pattern is tried.
     * A value like "yyyy-MM-dd" fails the slash pattern and matches the second. If neither parses,
     * an IllegalArgumentException lists both formats.
     */
    public static DateTime parseDate(String dateString) {
        return DATE_FORMATS.stream()
                .map(formatter -> {
                    try {
                        return DateTime.parse(dateString, DateTimeFormat.forPattern(formatter));
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(f("Field '%s' must be use one of the supported formats: [%s]",
                        SigmaRule.FIELD_DATE, DATE_FORMATS_STRING)));
    }

    /**
     * A missing title goes into missingRequiredFields, leaving the caller to report it with the
     * other absent keys. A title that is present but is not text, or is longer than 256 chars,
     * adds the title message to errors; a 300-char title or a numeric title both fail.
     */
    public static void validateTitleNode(JsonNode ruleObj, List<String> missingRequiredFields, List<String> errors) {
        if (!ruleObj.has(SigmaRule.FIELD_TITLE)) {
            missingRequiredFields.add(SigmaRule.FIELD_TITLE);
        } else {
            String invalidTitleMsg = f("Field '%s' must be a string between 1 and 256 characters long.", SigmaRule.FIELD_TITLE);
            JsonNode titleNode = ruleObj.path(SigmaRule.FIELD_TITLE);
            if (titleNode.isTextual()) {
                if (titleNode.asText().length() > 256) {
                    errors.add(invalidTitleMsg);
                }
            } else {
                errors.add(invalidTitleMsg);
            }
        }
    }

    /**
     * An absent status is allowed. A non-text node throws IllegalArgumentException on purpose, so
     * it shares the catch block with unknown names, since Status.valueOf throws that type too.
     */
    public static void validateStatusNode(JsonNode ruleObj, List<String> errors) {
        if (ruleObj.has(SigmaRule.FIELD_STATUS)) {
            try {
                final JsonNode statusNode = ruleObj.path(SigmaRule.FIELD_STATUS);
                if (!statusNode.isTextual()) {
                    throw new IllegalArgumentException();
                }
                // The text goes through StringUtils.toUpperCase before valueOf, so the lookup does
                // not depend on the case of the YAML value.
                Status.valueOf(StringUtils.toUpperCase(statusNode.asText()));
            } catch (IllegalArgumentException e) {
                // The message lists the allowed values in lower case and declaration order:
                // "stable, test, experimental, deprecated, unsupported".
                var validValues = Arrays.stream(Status.values())
                        .map(Enum::name)
                        .map(StringUtils::toLowerCase)
                        .collect(Collectors.joining(", "));
                errors.add(f("Field '%s' must be a valid value: %s.", SigmaRule.FIELD_STATUS,
                        validValues));
            }
        }
    }

    /**
     * Same scheme as validateStatusNode, checked against the Level names. The message lists
     * "critical, high, medium, low, informational, unknown".
     */
    public static void validateLevelNode(JsonNode ruleObj, List<String> errors) {
        if (ruleObj.has(SigmaRule.FIELD_LEVEL)) {
            try {
                final JsonNode levelNode = ruleObj.path(SigmaRule.FIELD_LEVEL);
                if (!levelNode.isTextual()) {
                    throw new IllegalArgumentException();
                }
                Level.valueOf(StringUtils.toUpperCase(levelNode.asText()));
            } catch (IllegalArgumentException e) {
                var validValues = Arrays.stream(Level.values())
                        .map(Enum::name)
                        .map(StringUtils::toLowerCase)
                        .collect(Collectors.joining(", "));
                errors.add(f("Field '%s' must be a valid value: %s.", SigmaRule.FIELD_LEVEL,
                        validValues));
            }
        }
    }

    /**
     * Adds at most one message for string fields and one for array fields, then checks the dates.
     * Names follow array order and the message switches to plural when needed. Given author: [x]
     * and id: {y}, it reads "The following fields must be of type string: author, id", while
     * description: 5 passes because numbers count as strings.
     */
    public static void validateOptionalFields(JsonNode ruleObj, String[] optionalArrayFields, List<String> errors) {
        List<String> invalidStringFields = validateOptionalFields(ruleObj, OPTIONAL_STRING_FIELDS, true);
        if (!invalidStringFields.isEmpty()) {
            errors.add(f("The following field%s must be of type string: %s",
                    invalidStringFields.size() > 1 ? "s" : "",
                    String.join(", ", invalidStringFields)));
        }
        List<String> invalidArrayFields = validateOptionalFields(ruleObj, optionalArrayFields, false);
        if (!invalidArrayFields.isEmpty()) {
            errors.add(f("The following field%s must be of type array: %s",
                    invalidArrayFields.size() > 1 ? "s" : "",
                    String.join(", ", invalidArrayFields)));
        }
        validateDates(ruleObj, errors);
    }

    /**
     * Because && binds tighter than ||, the test reads: present AND ((string mode AND neither text
     * nor number) OR (array mode AND not an array)). Absent keys are never flagged.
     */
    private static List<String> validateOptionalFields(JsonNode ruleObj, String[] fieldNames, boolean stringField) {
        List<String> invalidFields = new ArrayList<>();
        for (String field : fieldNames) {
            if (ruleObj.has(field) &&
                    (stringField && !ruleObj.get(field).isTextual() && !ruleObj.get(field).isNumber()
                            || !stringField && !ruleObj.get(field).isArray())) {
                invalidFields.add(field);
            }
        }
        return invalidFields;
    }

    /**
     * date and modified are checked one after the other, so a bad value in each adds two messages.
     * The node's text is what gets parsed.
     */
    private static void validateDates(JsonNode ruleObj, List<String> errors) {
        if (ruleObj.has(SigmaRule.FIELD_DATE)) {
            String dateStr = ruleObj.path(SigmaRule.FIELD_DATE).asText();
            try {
                parseDate(dateStr);
            } catch (IllegalArgumentException e) {
                errors.add(e.getMessage());
            }
        }
        if (ruleObj.has(SigmaRule.FIELD_MODIFIED)) {
            String dateStr = ruleObj.path(SigmaRule.FIELD_MODIFIED).asText();
            try {
                parseDate(dateStr);
            } catch (IllegalArgumentException e) {
                errors.add(e.getMessage());
            }
        }
    }
}

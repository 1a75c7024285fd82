/*
 * Converts a Sigma correlation rule held as a Jackson tree into a SigmaCorrelationRule, and
 * separately checks such a tree and collects every problem. parse throws SigmaRuleParsingException
 * at the first failure. validate returns all messages in a Validation and relies on
 * SigmaRuleParser's shared checks for title, status, level and optional fields. Only validate
 * enforces the operator count, the value_count field and a non-blank rules value. One reusable
 * ObjectReader turns list nodes into string lists.
 */
package org.zennoren.plugins.securityapp.sigma.rules.correlation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zennoren.plugins.securityapp.sigma.SigmaRuleParsingException;
import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRuleParser;
import org.zennoren.plugins.securityapp.sigma.rules.Status;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;
import static org.graylog2.shared.utilities.StringUtils.toUpperCase;

/**
 * Turns a Sigma correlation rule already read into a Jackson tree into a SigmaCorrelationRule, and
 * separately lists validation errors for the same tree, as SigmaDetectionRuleParser does for
 * detection rules.
 */
public class SigmaCorrelationRuleParser {
    private static final Logger LOG = LoggerFactory.getLogger(SigmaCorrelationRuleParser.class);

    /**
     * These keys go to SigmaRuleParser.validateOptionalFields and match the keys parse reads with
     * list, including the all-lowercase falsepositives.
     */
    private static final String[] OPTIONAL_ARRAY_FIELDS = new String[]{"tags", "falsepositives", "references"};
    /**
     * This order sets the order of the per-operator number errors in validateCondition.
     */
    private static final String[] CONDITION_OPERATORS = new String[]{Condition.FIELD_GT, Condition.FIELD_GTE,
            Condition.FIELD_LT, Condition.FIELD_LTE, Condition.FIELD_EQ};

    /**
     * ObjectReader is immutable, so one instance serves rules, group-by and the optional list
     * fields on every call.
     */
    private final ObjectReader listStringReader = new YAMLMapper().readerFor(new TypeReference<List<String>>() {});

    /**
     * The errors of a correlation rule (empty when it is valid) and whether it is a temporal one.
     */
    public record Validation(List<String> errors, boolean isTemporal) {
    }

    public SigmaCorrelationRule parse(JsonNode ruleObj) throws SigmaRuleParsingException {
        // path yields a missing node instead of null, so isMissingNode can test both required keys
        // before anything is built.
        final JsonNode titleNode = ruleObj.path("title");
        final JsonNode correlationNode = ruleObj.path(SigmaCorrelationRule.FIELD_CORRELATION);
        if (titleNode.isMissingNode() || correlationNode.isMissingNode()) {
            throw new SigmaRuleParsingException(f("Missing one or more required fields: [%s, %s]", "title", "correlation"));
        }
        // Status and level text is upper-cased before valueOf, e.g. "high" becomes "HIGH". An
        // unknown name, an unknown correlation type or an unreadable list ends in the generic
        // catch below.
        try {
            return SigmaCorrelationRule.builder()
                    .title(titleNode.asText())
                    .correlation(parseCorrelation(correlationNode))
                    .id(text(ruleObj, "id"))
                    .name(text(ruleObj, "name"))
                    .status(ruleObj.has("status") ? Status.valueOf(toUpperCase(ruleObj.path("status").asText())) : null)
                    .description(text(ruleObj, "description"))
                    .author(text(ruleObj, "author"))
                    .level(ruleObj.has("level") ? Level.valueOf(toUpperCase(ruleObj.path("level").asText())) : null)
                    .date(ruleObj.has("date") ? parseDate(ruleObj, "date") : null)
                    .modified(ruleObj.has("modified") ? parseDate(ruleObj, "modified") : null)
                    .references(list(ruleObj, "references"))
                    .falsePositives(list(ruleObj, "falsepositives"))
                    .tags(list(ruleObj, "tags"))
                    .build();
        } catch (SigmaRuleParsingException e) {
            // Parsing errors raised below, such as a non-numeric operator, pass through unchanged
            // and unlogged.
            throw e;
        } catch (Exception e) {
            // Any other failure is logged and re-thrown with only its message attached.
            LOG.error("{}", e.getMessage());
            throw new SigmaRuleParsingException(e.getMessage());
        }
    }

    /**
     * Gathers every problem instead of stopping at the first one.
     */
    public Validation validate(JsonNode ruleObj, boolean validateOptionalFields) {
        // Problems go to errors as they are found. Absent required keys are gathered in
        // missingRequiredFields and reported together as one message at the end.
        final List<String> errors = new ArrayList<>();
        final List<String> missingRequiredFields = new ArrayList<>();
        boolean isTemporal = false;

        SigmaRuleParser.validateTitleNode(ruleObj, missingRequiredFields, errors);
        final JsonNode correlationNode = ruleObj.path(SigmaCorrelationRule.FIELD_CORRELATION);
        // A missing, scalar or list correlation value gives only this error and skips every inner
        // check.
        if (!correlationNode.isObject()) {
            errors.add(f("Field '%s' must be a dictionary.", SigmaCorrelationRule.FIELD_CORRELATION));
        } else {
            CorrelationType type = null;
            if (!correlationNode.has(Correlation.FIELD_TYPE)) {
                missingRequiredFields.add(Correlation.FIELD_TYPE);
            } else {
                try {
                    // fromSource trims and upper-cases, e.g. " Value_Count " becomes VALUE_COUNT.
                    // An unknown name leaves type null, which also skips the condition check.
                    type = CorrelationType.fromSource(correlationNode.path(Correlation.FIELD_TYPE).asText());
                    isTemporal = type.isTemporal();
                } catch (IllegalArgumentException e) {
                    errors.add(f("Field '%s' must be one of: event_count, value_count, temporal, temporal_ordered.", Correlation.FIELD_TYPE));
                }
            }
            final JsonNode rulesNode = correlationNode.path(Correlation.FIELD_RULES);
            if (rulesNode.isMissingNode()) {
                missingRequiredFields.add(Correlation.FIELD_RULES);
            } else if (!(rulesNode.isTextual() && !rulesNode.asText().isBlank()) && !(rulesNode.isArray() && !rulesNode.isEmpty())) {
                errors.add(f("Field '%s' must name at least one rule.", Correlation.FIELD_RULES));
            }
            if (!correlationNode.has(Correlation.FIELD_TIMESPAN)) {
                missingRequiredFields.add(Correlation.FIELD_TIMESPAN);
            }
            // Temporal types take no condition, so for them a condition is neither required nor
            // examined.
            if (type != null && !type.isTemporal()) {
                validateCondition(correlationNode.path(Correlation.FIELD_CONDITION), type, missingRequiredFields, errors);
            }
        }

        SigmaRuleParser.validateStatusNode(ruleObj, errors);
        SigmaRuleParser.validateLevelNode(ruleObj, errors);
        if (validateOptionalFields) {
            SigmaRuleParser.validateOptionalFields(ruleObj, OPTIONAL_ARRAY_FIELDS, errors);
        }

        // e.g. missing type and timespan gives "Missing required fields: type, timespan."; a
        // single entry drops the plural s.
        if (!missingRequiredFields.isEmpty()) {
            errors.add(f("Missing required field%s: %s.",
                    (missingRequiredFields.size() > 1) ? "s" : "",
                    String.join(", ", missingRequiredFields)));
        }
        return new Validation(errors, isTemporal);
    }

    private void validateCondition(JsonNode conditionNode, CorrelationType type, List<String> missingRequiredFields, List<String> errors) {
        // An absent condition joins the shared missing-field message instead of adding its own
        // error.
        if (conditionNode.isMissingNode()) {
            missingRequiredFields.add(Correlation.FIELD_CONDITION);
            return;
        }
        if (!conditionNode.isObject()) {
            errors.add(f("Field '%s' must be a dictionary.", Correlation.FIELD_CONDITION));
            return;
        }
        // Each operator key that is present counts even when its value is not a number, so {gt:
        // [1]} yields a number error but passes the count.
        int operators = 0;
        for (String operator : CONDITION_OPERATORS) {
            if (conditionNode.has(operator)) {
                operators++;
                if (!conditionNode.path(operator).canConvertToLong()) {
                    errors.add(f("Condition '%s' must be a number.", operator));
                }
            }
        }
        // e.g. {gte: 5, lte: 10} passes, while {} or {gt: 1, lt: 9, eq: 5} fails.
        if (operators == 0 || operators > 2) {
            errors.add("A condition must have one or two of: gt, gte, lt, lte, eq.");
        }
        // asText("") treats a missing field key like a blank one; event_count conditions may carry
        // a field without complaint.
        if (type == CorrelationType.VALUE_COUNT && conditionNode.path(Condition.FIELD_FIELD).asText("").isBlank()) {
            errors.add(f("A %s condition must name a field.", "value_count"));
        }
    }

    private Correlation parseCorrelation(JsonNode node) throws SigmaRuleParsingException, IOException {
        // Only presence is checked here. A present but unknown type fails later in fromSource,
        // inside parse's generic catch.
        if (!node.has(Correlation.FIELD_TYPE) || !node.has(Correlation.FIELD_RULES) || !node.has(Correlation.FIELD_TIMESPAN)) {
            throw new SigmaRuleParsingException(f("Missing one or more required fields in '%s': [%s, %s, %s]",
                    "correlation", Correlation.FIELD_TYPE, Correlation.FIELD_RULES, Correlation.FIELD_TIMESPAN));
        }
        final JsonNode rulesNode = node.path(Correlation.FIELD_RULES);
        // A single string becomes a one-element list, so "rule_a" and ["rule_a"] give the same
        // result.
        final List<String> rules = rulesNode.isTextual() ? List.of(rulesNode.asText()) : listStringReader.readValue(rulesNode);
        final JsonNode groupByNode = node.path(Correlation.FIELD_GROUP_BY);
        // A missing group-by stays null. Otherwise the set keeps first-seen order and drops
        // repeats, e.g. ["host", "user", "host"] gives [host, user].
        final Set<String> groupBy = groupByNode.isMissingNode() ? null
                : new LinkedHashSet<>(groupByNode.isTextual() ? List.of(groupByNode.asText()) : listStringReader.readValue(groupByNode));
        final JsonNode conditionNode = node.path(Correlation.FIELD_CONDITION);
        // A condition that is absent or not an object becomes null without any error.
        final Condition condition = conditionNode.isObject() ? Condition.builder()
                .field(conditionNode.has(Condition.FIELD_FIELD) ? conditionNode.path(Condition.FIELD_FIELD).asText() : null)
                .gt(number(conditionNode, Condition.FIELD_GT))
                .gte(number(conditionNode, Condition.FIELD_GTE))
                .lt(number(conditionNode, Condition.FIELD_LT))
                .lte(number(conditionNode, Condition.FIELD_LTE))
                .eq(number(conditionNode, Condition.FIELD_EQ))
                .build() : null;
        return Correlation.builder()
                .type(CorrelationType.fromSource(node.path(Correlation.FIELD_TYPE).asText()))
                .rules(rules)
                .groupBy(groupBy)
                .timespan(node.path(Correlation.FIELD_TIMESPAN).asText())
                .condition(condition)
                .build();
    }

    /**
     * An absent key gives null, leaving the property unset. A value that cannot convert to long,
     * such as a list, fails the whole parse.
     */
    private static Long number(JsonNode node, String field) throws SigmaRuleParsingException {
        if (!node.has(field)) {
            return null;
        }
        if (!node.path(field).canConvertToLong()) {
            throw new SigmaRuleParsingException(f("Condition '%s' must be a number.", field));
        }
        return node.path(field).asLong();
    }

    private static String text(JsonNode node, String field) {
        return node.has(field) ? node.path(field).asText() : null;
    }

    /**
     * A value that Jackson cannot read as a list of strings raises IOException, which parse wraps
     * into SigmaRuleParsingException.
     */
    private List<String> list(JsonNode node, String field) throws IOException {
        return node.has(field) ? listStringReader.readValue(node.path(field)) : null;
    }

    /**
     * A bad date is logged as a warning with the rule's title and left null, so it never fails the
     * parse.
     */
    private static DateTime parseDate(JsonNode node, String field) {
        try {
            return SigmaRuleParser.parseDate(node.path(field).asText());
        } catch (IllegalArgumentException e) {
            LOG.warn("Invalid {} '{}' for rule '{}'.", field, node.path(field).asText(), node.path("title").asText());
            return null;
        }
    }
}

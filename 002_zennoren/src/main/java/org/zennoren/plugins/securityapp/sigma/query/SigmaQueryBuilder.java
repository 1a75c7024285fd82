/*
 * Turns a Sigma detection into a QueryList tree. Each named search becomes a query built from its
 * field values and modifiers. Each condition string is split into tokens, converted to Reverse
 * Polish Notation with a shunting-yard pass, and evaluated against those searches. The search map
 * is built first because both the conversion and the evaluation look names up in it. Results of
 * several conditions are OR-ed together. Unknown tokens, unsupported modifiers, empty values and
 * unmatched search names raise SigmaQueryCreationException, and escapeRegExSpecialChars is a
 * separate helper that backslash-escapes regex metacharacters.
 */
package org.zennoren.plugins.securityapp.sigma.query;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import org.apache.commons.io.FilenameUtils;
import org.apache.shiro.util.CollectionUtils;
import org.zennoren.plugins.securityapp.sigma.rules.detection.Detection;
import org.zennoren.plugins.securityapp.sigma.rules.detection.DetectionSearch;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SearchIdentifier;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigmaQueryBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(SigmaQueryBuilder.class);

    private static final String regExSpecialChars = "<([{/\\^-=$!|]})?*+.>~";
    /**
     * Prefixes every character with a backslash, so each one can sit inside the character class
     * below without being read as class syntax such as ] or ^.
     */
    private static final String regExSpecialCharsRE = regExSpecialChars.replaceAll(".", "\\\\$0");
    private static final Pattern reCharsREP = Pattern.compile("[" + regExSpecialCharsRE + "]");
    public static final String REGEX_WILDCARD = ".*";

    public static final String AND = "AND";
    public static final String OR = "OR";
    public static final String NOT = "NOT";
    public static final String AND_NOT = "AND NOT";

    private static final String ONE = "1";
    private static final String ONE_OF = "1 OF";
    private static final String ALL = "ALL";
    private static final String ALL_OF = "ALL OF";

    private static final String CONTAINS = "CONTAINS";
    private static final String ENDS_WITH = "ENDSWITH";
    private static final String STARTS_WITH = "STARTSWITH";
    private static final String REGULAR_EXPRESSION = "RE";

    /**
     * Operator spellings accepted by assertValidConditions, compared case-insensitively; the
     * two-word forms are produced by consolidateOperators from separate words.
     */
    private static final List<String> SUPPORTED_CONDITION_OPERATORS = Arrays.asList(AND, OR, NOT, AND_NOT,
            ONE_OF, ALL_OF);
    private static final String LEFT_PAREN = "(";
    private static final String RIGHT_PAREN = ")";

    public static final String PIPE = "|";

    public static final String BASE64 = "base64";
    public static final String BASE64_OFFSET = "base64_offset";
    public static final String UTF16LE = "utf16le";
    public static final String UTF16BE = "utf16be";
    public static final String WIDE = "wide";
    public static final String UTF16 = "utf16";
    public static final String WIN_DASH = "windash";

    // Sigma value modifiers that are not supported
    public static Set<String> UNSUPPORTED_MODIFIERS = new HashSet<>(Arrays.asList(BASE64, BASE64_OFFSET, UTF16LE, UTF16BE, WIDE,
            UTF16, WIN_DASH));

    public static String createQueryString(Detection detection) throws SigmaQueryCreationException {
        // Same tree as createQueryList, rendered through QueryList.toQueryString.
        return createQueryList(detection).toQueryString();
    }

    public static QueryList createQueryList(Detection detection) throws SigmaQueryCreationException {
        // Built before any condition is parsed, because the RPN conversion needs the search names
        // to tell operands from operators.
        Map<String, QueryList> searchMap = createSearchMap(detection);

        QueryList query = new QueryList();
        // Each condition string is converted and evaluated on its own, and the results are joined
        // with OR, so a detection with conditions A and B matches when either one does.
        for (String condition : detection.condition()) {
            Queue<String> rpn = getRpnConditionsList(condition, searchMap);
            query.addQuery(getCombinedQueryListFromRpnConditions(rpn, searchMap), OR);
        }
        return query;
    }

    /**
     * Create a map of the Detection's Searches.
     * Each entry has the search name as key, and the query as value
     *
     * @param detection a Sigma Detection
     * @return a map of Keys and Queries
     */
    private static Map<String, QueryList> createSearchMap(Detection detection) throws SigmaQueryCreationException {
        Map<String, QueryList> searchMap = new HashMap<>();
        for (Map.Entry<String, DetectionSearch> entry : detection.searches().entrySet()) {
            // A search whose single identifier holds an array under a field named like the search
            // itself is treated as a keyword list with no field; every other search becomes
            // field/value matches.
            if (isSearchAKeywordList(entry)) {
                searchMap.put(entry.getKey(), createKeywordListQuery(entry.getValue()));
            } else {
                searchMap.put(entry.getKey(), createFieldMappingQueryForSet(entry.getValue()));
            }
        }
        return searchMap;
    }

    /**
     * Expects to receive the RPN to be processed
     * Parses the RPN List to a single query list and returns it
     *
     * @param conditionQueue   a queue of tokens in Reverse Polish Notation
     * @param searchMap a mapping of Search-Identifiers to their corresponding queries
     * @return the final query list
     */
    private static QueryList getCombinedQueryListFromRpnConditions(Queue<String> conditionQueue, Map<String,
            QueryList> searchMap) throws SigmaQueryCreationException {
        // Validates the whole queue before evaluation starts, so an unknown token fails without
        // producing a partial result.
        assertValidConditions(conditionQueue, searchMap);
        // Serves as the operand stack: results are pushed back with addQuery and taken off with
        // pop.
        QueryList queryStack = new QueryList();
        while (!conditionQueue.isEmpty()) {
            String token = conditionQueue.poll();
            switch (token.toUpperCase(Locale.ROOT)) {
                // 1 OF and ALL OF only change how the top entry, typically the match list from
                // resolveSearchName for a wildcard, joins its members; nothing below it is
                // touched.
                case ONE_OF -> {
                    QueryList query = queryStack.pop();
                    query.setOperators(OR);
                    queryStack.addQuery(query, "");
                }
                case ALL_OF -> {
                    QueryList query = queryStack.pop();
                    query.setOperators(AND);
                    queryStack.addQuery(query, "");
                }
                case OR -> {
                    QueryList query = new QueryList();
                    // The first pop is the right operand; adding the second pop first keeps the
                    // written left-to-right order, so RPN a b OR yields a OR b.
                    QueryList first = queryStack.pop();
                    query.addQuery(queryStack.pop(), OR);
                    query.addQuery(first, OR);
                    queryStack.addQuery(query, "");
                }
                case AND -> {
                    QueryList query = new QueryList();
                    QueryList first = queryStack.pop();
                    query.addQuery(queryStack.pop(), AND);
                    query.addQuery(first, AND);
                    queryStack.addQuery(query, "");
                }
                case AND_NOT -> {
                    QueryList query = new QueryList();
                    // Trace for 'sel and not filter': the RPN is sel filter AND NOT, so first is
                    // filter, sel is popped next and added before it; with an empty stack only
                    // first is added.
                    QueryList first = queryStack.pop();

                    if (!queryStack.isEmpty()) {
                        query.addQuery(queryStack.pop(), AND_NOT);
                    }
                    query.addQuery(first, AND_NOT);

                    queryStack.addQuery(query, "");
                }
                case NOT -> {
                    // Negation is applied to the popped query itself, which is then pushed back.
                    QueryList query = queryStack.pop();
                    query.negate();
                    queryStack.addQuery(query, "");
                }
                // Any other token is a search name or wildcard pattern, expanded into the list of
                // matching searches.
                default -> queryStack.addQuery(resolveSearchName(token, searchMap), "");
            }
        }
        return queryStack;
    }

    /**
     * FilenameUtils treats "*" and "?" as wildcards. The matches are wrapped in a new list in the
     * map's iteration order.
     */
    private static QueryList resolveSearchName(String search, Map<String, QueryList> searchMap) throws SigmaQueryCreationException {
        // Matching is case-sensitive; 'sel*' would match keys sel1 and selection, while a plain
        // name matches only the identical key.
        List<String> matchingKeyList = searchMap.keySet().stream()
                .filter(k -> FilenameUtils.wildcardMatch(k, search))
                .toList();

        if (CollectionUtils.isEmpty(matchingKeyList)) {
            LOG.debug("Could not find Search-Identifier matching <{}>", search);
            throw new SigmaQueryCreationException(StringUtils.f("Could not find Search-Identifier matching <%s>", search));
        }

        // Even a single exact match is wrapped in a list, which ONE_OF and ALL_OF can then set
        // operators on.
        return new QueryList(matchingKeyList.stream().map(searchMap::get).toList());
    }

    private static boolean isSearchAKeywordList(Map.Entry<String, DetectionSearch> search) {
        // True only with exactly one identifier whose values node is a JSON array and whose field
        // equals the search name, ignoring case.
        return search.getValue().searches().size() == 1 &&
                search.getValue().searches().iterator().next().values().isArray() &&
                search.getKey().equalsIgnoreCase(search.getValue().searches().iterator().next().field());
    }

    private static QueryList createKeywordListQuery(DetectionSearch search) throws SigmaQueryCreationException {
        // A keyword list uses its only identifier: modifiers are applied to the values first, then
        // the values are joined with OR, or with AND when 'all' is given, and no field is set.
        SearchIdentifier searchIdentifier = search.searches().iterator().next();
        return applyLogicalOperator(OR,
                applyValueModifiers(searchIdentifier.modifiers(), createListFromJsonArray(searchIdentifier.values())),
                searchIdentifier.modifiers());
    }

    private static QueryList createFieldMappingQuery(SearchIdentifier searchIdentifier) throws SigmaQueryCreationException {
        // Same value handling as a keyword list, but the result is bound to the identifier's
        // field.
        QueryList queryList = applyLogicalOperator(OR,
                applyValueModifiers(searchIdentifier.modifiers(), createListFromJsonArray(searchIdentifier.values())),
                searchIdentifier.modifiers());
        queryList.setField(searchIdentifier.field());
        return queryList;
    }

    private static QueryList applyLogicalOperator(String operator, QueryList values, List<String> modifiers) {
        // Only the exact spellings 'ALL' and 'all' are checked here; other casings still reach AND
        // through applyValueModifiers, which upper-cases modifiers and runs first.
        if (modifiers != null && (modifiers.contains(ALL) || modifiers.contains(ALL.toLowerCase(Locale.ROOT)))) {
            values.setOperators(AND);
        } else {
            values.setOperators(operator);
        }
        return values;
    }

    /**
     * Applies value modifiers to a list of query values if they are supported.
     *
     * @param queryList the query values to apply modifiers to
     * @return QueryList with modifiers applied
     */
    private static QueryList applyValueModifiers(List<String> modifiers, QueryList queryList)
            throws SigmaQueryCreationException {

        // Null or empty modifier lists leave the values untouched; in every case the same instance
        // is mutated and returned.
        if (CollectionUtils.isEmpty(modifiers)) return queryList;

        for (String modifier : modifiers)
        switch (modifier.toUpperCase(Locale.ROOT)) {
            case CONTAINS -> {
                // CONTAINS is expressed by applying both the ENDSWITH and the STARTSWITH handling
                // to the values.
                queryList.applyEndsWith();
                queryList.applyStartsWith();
            }
            case ENDS_WITH -> queryList.applyEndsWith();
            case STARTS_WITH -> queryList.applyStartsWith();
            case REGULAR_EXPRESSION -> queryList.applyIsRegexp();
            case ALL ->
                // No field in Graylog to apply this. But it is implicitly added to the field mapping operator
                queryList.setOperators(AND);
            default -> {
                // Every other modifier, including the encodings listed in UNSUPPORTED_MODIFIERS,
                // aborts query creation.
                LOG.debug("<{}> is not a supported modifier.", modifier);
                throw new SigmaQueryCreationException(StringUtils.f("<%s> is not a supported modifier.", modifier));
            }
        }
        return queryList;
    }

    private static QueryList createListFromJsonArray(JsonNode node) throws SigmaQueryCreationException {
        if (node.isArray()) {
            // Every element is checked before any is converted, so one empty entry fails the whole
            // list; an empty array yields an empty list.
            for (JsonNode listNode : node) {
                if (listNode.asText().isEmpty()) {
                    throw new SigmaQueryCreationException(StringUtils.f("Empty field values are not supported."));
                }
            }
            // The boolean records whether the value was a JSON string: 42 gives the text '42' with
            // false.
            return new QueryList(StreamSupport.stream(node.spliterator(), false).map(n -> new QueryList(n.asText(), n.isTextual())).toList());
        } else {
            // A scalar becomes a single value; objects and other containers fall through to the
            // error.
            if (node.isValueNode()) {
                if (node.asText().isEmpty()) {
                    throw new SigmaQueryCreationException(StringUtils.f("Empty field values are not supported."));
                }
                return new QueryList(node.asText(), node.isTextual());
            } else {
                LOG.debug("Unable to parse JsonNode of type <{}>", node.getNodeType());
                throw new SigmaQueryCreationException(StringUtils.f("Unable to parse JsonNode of type <%s>", node.getNodeType()));
            }
        }
    }

    private static QueryList createFieldMappingQueryForSet(DetectionSearch search) throws SigmaQueryCreationException {
        List<QueryList> queryList = new ArrayList<>();
        // Each identifier is turned into a field query before the type is checked, so value and
        // modifier errors are reported first.
        for (SearchIdentifier si : search.searches()) {
            queryList.add(createFieldMappingQuery(si));
        }

        QueryList queries = new QueryList(queryList);

        // LIST searches match if any entry matches, while MAP searches need every field to match.
        if (search.type() == DetectionSearch.Type.LIST) {
            queries.setOperators(OR);
        } else if (search.type() == DetectionSearch.Type.MAP) {
            queries.setOperators(AND);
        } else {
            throw new SigmaQueryCreationException("Field mapping does not have a valid type.");
        }

        return queries;
    }

    /**
     * Returns a list of conditions in Reverse Polish Notation, that have a mapping in the corresponding searchMap.
     * <p>
     * Transform a condition, eg:
     * <p>
     * "selection1 and selection2"
     * <p>
     * into:
     * <p>
     * "selection1 selection2 and"
     *
     * @param conditions A string describing a boolean logical expression
     * @param searchMap  map of queries
     * @return Reverse Polish Notation list of a set of conditions
     */
    private static Queue<String> getRpnConditionsList(String conditions, Map<String, QueryList> searchMap) {
        // Trace for 'a or b and c': a is queued, OR pushed, b queued; AND binds tighter than OR,
        // so it is pushed on top; c is queued, and draining gives a b c AND OR.
        List<String> conditionTokens = consolidateOperators(conditions);

        Iterator<String> tokenIt = conditionTokens.iterator();
        Queue<String> queue = new ArrayDeque<>();
        Deque<String> stack = new ArrayDeque<>();

        while (tokenIt.hasNext()) {
            String token = tokenIt.next();

            // Telling operands apart needs the search map, so a word that is neither a known name
            // nor contains '*' is handled as an operator here and is rejected later if
            // unsupported.
            if (isOperand(token, searchMap)) {
                queue.add(token);
            } else if (token.equals(LEFT_PAREN)) {
                stack.push(LEFT_PAREN);
            } else if (token.equals(RIGHT_PAREN)) {
                // Moves operators to the output until the matching '(' and then discards that
                // parenthesis.
                while (!stack.peek().equals(LEFT_PAREN)) {
                    queue.add(stack.pop());
                }
                stack.pop();
            } else {
                // Pops while the stacked operator binds at least as tightly, which makes equal
                // operators left-associative: a or b or c becomes a b OR c OR.
                while (!stack.isEmpty() && !stack.peek().equals(LEFT_PAREN) &&
                        getPrecedence(token) <= getPrecedence(stack.peek())) {
                    queue.add(stack.pop());
                }
                stack.push(token);
            }
        }
        // Leftover operators are emitted last, top of the stack first.
        while (!stack.isEmpty()) {
            queue.add(stack.pop());
        }
        return queue;
    }

    private static List<String> splitConditions(String conditions) {
        // Splits the conditions at parentheses and at spaces
        List<String> conditionsList = new ArrayList<>();
        String token = "";
        // split("") yields single characters and only the space separates words, so tabs or
        // newlines stay inside tokens; '(a or b)' gives (, a, or, b, ).
        for (String c : conditions.split("")) {
            if (!(c.equals(LEFT_PAREN) || c.equals(RIGHT_PAREN))) {
                if (c.equals(" ")) {
                    if (!token.isEmpty()) conditionsList.add(token);
                    token = "";
                } else {
                    token += c;
                }
            } else {
                if (!token.isEmpty()) conditionsList.add(token);
                conditionsList.add(c);
                token = "";
            }
        }
        if (!token.isEmpty()) conditionsList.add(token);
        return conditionsList;
    }

    private static List<String> consolidateOperators(String conditions) {
        List<String> rawConditions = splitConditions(conditions);
        List<String> consolidatedConditions = new ArrayList<>();
        for (int i = 0; i < rawConditions.size(); i++) {
            // '1' and 'all' become a single operator token, and the i++ skips the following word,
            // expected to be 'of', without checking it.
            if (rawConditions.get(i).equalsIgnoreCase(ONE)) {
                consolidatedConditions.add(ONE_OF);
                i++;
            } else if (rawConditions.get(i).equalsIgnoreCase(ALL)) {
                consolidatedConditions.add(ALL_OF);
                i++;
            } else if (rawConditions.get(i).equalsIgnoreCase(AND) && i < rawConditions.size() - 1 &&
                    rawConditions.get(i+1).equalsIgnoreCase(NOT)) {
                consolidatedConditions.add(AND_NOT);
                i++;
            } else if (rawConditions.get(i).equalsIgnoreCase(NOT)) {
                consolidatedConditions.add(NOT);
            } else {
                consolidatedConditions.add(rawConditions.get(i));
            }
        }
        return consolidatedConditions;
    }

    /**
     * Get the precedence order of a given logical operator
     *
     * @param token the token whose precedence to get
     * @return precedence rank
     */
    private static int getPrecedence(String token) {
        // Higher numbers bind tighter; anything else gets -1, so it is popped by any incoming
        // operator.
        return switch (token.toUpperCase(Locale.ROOT)) {
            case OR -> 1;
            case AND -> 2;
            case AND_NOT -> 3;
            case NOT -> 4;
            case ONE_OF, ALL_OF -> 5;
            default -> -1;
        };
    }

    /**
     * Checks if the current token is an operand, ie. corresponds to an existing Search-Identifier or contains a wildcard
     *
     * @param token current token of conditions
     * @return true if token is a Search-Identifier or a wildcard pattern, false otherwise
     */
    private static boolean isOperand(String token, Map<String, QueryList> searchMap) {
        // Wildcard patterns count as operands even if no key matches; resolveSearchName reports
        // that later.
        return searchMap.containsKey(token) || token.contains("*");
    }

    private static boolean isSupportedOperator(String token) {
        // The comparison ignores case, so 'and' and 'AND' are both accepted.
        return SUPPORTED_CONDITION_OPERATORS.stream().anyMatch(op -> op.equalsIgnoreCase(token));
    }

    /**
     * Assert that all tokens in the conditionList are valid operands or operators
     */
    private static void assertValidConditions(Queue<String> conditionList, Map<String, QueryList> searchMap)
            throws SigmaQueryCreationException {
        // Walks every token in the RPN queue without consuming it.
        for (String token : conditionList) {
            boolean validOperand = isOperand(token, searchMap);
            boolean validOperator = isSupportedOperator(token);
            if (!validOperand && !validOperator) {
                LOG.debug("<{}> is not a valid Search-Identifier or supported operator.", token);
                throw new SigmaQueryCreationException(StringUtils.f("<%s> is not a valid Search-Identifier or supported operator.", token));
            }
        }
    }

    public static String escapeRegExSpecialChars(String s) {
        // Example: 'a.b' becomes 'a\.b'; a backslash first becomes two, which the second
        // replacement turns into the class [\\], so 'a\b' ends as 'a[\\]b'.
        Matcher m = reCharsREP.matcher(s);
        return m.replaceAll("\\\\$0").replaceAll("\\\\\\\\", "[\\\\\\\\]");
    }
}

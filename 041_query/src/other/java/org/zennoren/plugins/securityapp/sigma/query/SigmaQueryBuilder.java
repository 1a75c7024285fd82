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
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.apache.commons.io.FilenameUtils;
import org.apache.shiro.util.CollectionUtils;
import org.zennoren.plugins.securityapp.sigma.Detection;
import org.zennoren.plugins.securityapp.sigma.SearchIdentifier;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for converting the yaml rule format of a sigma rule to a Graylog searchable query string.
 */
public class SigmaQueryBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(SigmaQueryBuilder.class);

    public static final String AND = "AND";
    public static final String OR = "OR";
    public static final String NOT = "NOT";
    public static final String AND_NOT = "AND NOT";

    public static final String EXISTS = "_exists_";
    private static final String ONE = "1";
    private static final String ONE_OF = "1 OF";
    private static final String ALL = "ALL";
    private static final String ALL_OF = "ALL OF";
    private static final String CONTAINS = "CONTAINS";
    private static final String ENDS_WITH = "ENDSWITH";
    private static final String STARTS_WITH = "STARTSWITH";
    private static final String LEFT_PAREN = "(";
    private static final String RIGHT_PAREN = ")";
    private static final String FUNCTION_PERENS = "()";

    private static final List<String> SUPPORTED_CONDITION_OPERATORS = Arrays.asList(AND, OR, NOT, AND_NOT, ONE_OF, ALL_OF);


    public static final String PIPE = "|";
    public static final String BASE64 = "base64";
    public static final String BASE64_OFFSET = "base64_offset";
    public static final String UTF16LE = "utf16le";
    public static final String UTF16BE = "utf16be";
    public static final String WIDE = "wide";
    public static final String UTF16 = "utf16";
    public static final String WIN_DASH = "windash";

    public static Set<String> UNSUPPORTED_MODIFIERS = new HashSet<>(Arrays.asList(
            BASE64,
            BASE64_OFFSET,
            UTF16LE,
            UTF16BE,
            WIDE,
            UTF16,
            WIN_DASH));

    /**
     * Sigma rules are very permissive in the structure of their detection.
     * We need to convert anything to a string representation that can be used within the Graylog search bar.
     * <p>
     * This method should always be preferred over using the "createQueryList" method, since it creates
     * a string representation directly.
     *
     * @param detection The detection that should be converted to a Graylog query string.
     * @return A string representation of the detection
     * @throws SigmaQueryCreationException if the detection is malformed.
     */
    public static String createQueryString(Detection detection) throws SigmaQueryCreationException {
        return createQueryList(detection).toQueryString();
    }


    /**
     * Creates a QueryList from the detection that can be turned into a query string.
     *
     * @param detection The detection that should be converted to a Graylog query string.
     * @return A QueryList that can be turned into a string representation of the detection
     * @throws SigmaQueryCreationException if the detection is malformed.
     */
    public static QueryList createQueryList(Detection detection) throws SigmaQueryCreationException {
        /*
         Creating query template by
         1. Create query for every Search-Identifier
         2. Combine queries of Search-Identifiers according to the list of condition operators. The queries are queued in
         RPN order so the output query string is valid
        */
        Map<String, QueryList> searchMap = createSearchMap(detection);
        QueryList query = new QueryList();
        for (String condition : detection.condition()) {
            Queue<String> rpn = getRpnConditionsList(condition, searchMap);
            // Each condition line becomes one child. The first operator is dropped when rendered,
            // so two conditions read "c1 OR c2".
            query.addQuery(getCombinedQueryListFromRpnConditions(rpn, searchMap), OR);
        }
        return query;
    }

    /**
     * Turn the search-identifiers of the detection into a Map
     */
    private static Map<String, QueryList> createSearchMap(Detection detection) throws SigmaQueryCreationException {
        Map<String, QueryList> searchMap = new HashMap<>();
        for (Map.Entry<String, Set<SearchIdentifier>> entry : detection.searches().entrySet()) {
            if (isSearchAKeywordList(entry)) {
                // A keyword list holds exactly one identifier, as checked by isSearchAKeywordList.
                searchMap.put(entry.getKey(), createKeywordListQuery(entry.getValue().iterator().next()));
                continue;
            }

            searchMap.put(entry.getKey(), createFieldMappingQueryForSet(entry.getValue()));
        }
        return searchMap;
    }


    /**
     * Creates a Query string by combining the queries of the list of conditions into one query.
     * The conditions are combined in RPN order, from which the Query depth is derived. The path is analysed and
     * the query string is built using the intermediate QueryList class, which can be turned into a string as last
     * operation.
     *
     * @param conditionQueue The queued list of conditions of the detection
     * @param searchMap      The mapping of search-field -> search-content
     */
    private static QueryList getCombinedQueryListFromRpnConditions(Queue<String> conditionQueue,
                                                                   Map<String, QueryList> searchMap) throws SigmaQueryCreationException {
        assertValidConditions(conditionQueue, searchMap);
        // Used as an operand stack through addQuery and pop. A well-formed RPN queue leaves
        // exactly one child.
        var queryStack = new QueryList();
        while (!conditionQueue.isEmpty()) {
            String token = conditionQueue.poll();
            switch (token.toUpperCase()) {
                case ALL_OF: {
                    // This changes the operators of the popped list's children, unless the name
                    // matched exactly one key: that list is the instance held in searchMap and
                    // keeps its own operators.
                    var query = queryStack.pop();
                    if (searchMap.values().stream().noneMatch(v -> v == query)) {
                        query.setOperators(AND);
                    }
                    queryStack.addQuery(query, "");
                    break;
                }
                case ONE_OF: {
                    var query = queryStack.pop();
                    if (searchMap.values().stream().noneMatch(v -> v == query)) {
                        query.setOperators(OR);
                    }
                    queryStack.addQuery(query, "");
                    break;
                }
                case AND_NOT: {
                    QueryList query = new QueryList();
                    QueryList first = queryStack.pop();
                    // The left operand is taken only if one remains on the stack.
                    if (!queryStack.isEmpty()) {
                        query.addQuery(queryStack.pop(), AND_NOT);
                    }
                    query.addQuery(first, AND_NOT);
                    queryStack.addQuery(query, "");
                    break;
                }
                case AND: {
                    QueryList query = new QueryList();
                    QueryList first = queryStack.pop();
                    // The second pop is the left operand, so it is added first to keep the order
                    // of the condition text.
                    query.addQuery(queryStack.pop(), AND);
                    query.addQuery(first, AND);
                    queryStack.addQuery(query, "");
                    break;
                }
                case OR: {
                    QueryList query = new QueryList();
                    QueryList first = queryStack.pop();
                    query.addQuery(queryStack.pop(), OR);
                    query.addQuery(first, OR);
                    queryStack.addQuery(query, "");
                    break;
                }
                case NOT: {
                    QueryList query = new QueryList(List.of(queryStack.pop()));
                    // The operand is wrapped, so the instance held in searchMap is not toggled.
                    query.negate();
                    queryStack.addQuery(query, "");
                    break;
                }
                default:
                    queryStack.addQuery(resolveSearchName(token, searchMap), "");
                    break;
            }
        }
        return queryStack;
    }


    /**
     * A detection condition/search-identifier can contain a wildcard ("*"). To find out if any search-field/search-content
     * is mapped for this condition (which can be used by later functions), we need to resolve the wildcard.
     *
     * @param search    The search name, which can contain wildcards
     * @param searchMap The mapping of all search-field -> search-content identifiers in the current rule
     */
    private static QueryList resolveSearchName(String search, Map<String, QueryList> searchMap) throws SigmaQueryCreationException {
        // Matching is case-sensitive. With keys sel1, sel2 and filter, "sel*" yields a list of
        // sel1 and sel2.
        List<String> matchingKeyList = searchMap.keySet().stream()
                .filter(k -> FilenameUtils.wildcardMatch(k, search))
                .toList();

        if (CollectionUtils.isEmpty(matchingKeyList)) {
            LOG.error("Could not find Search-Identifier matching <{}>", search);
            throw new SigmaQueryCreationException(StringUtils.f("Could not find Search-Identifier matching <%s>", search));
        }
        // Several matches get blank operators, which ONE_OF or ALL_OF replaces.
        return matchingKeyList.size() == 1
                ? searchMap.get(matchingKeyList.get(0))
                : new QueryList(matchingKeyList.stream().map(searchMap::get).toList());
    }

    private static boolean isSearchAKeywordList(Map.Entry<String, Set<SearchIdentifier>> search) {
        return search.getValue().size() == 1 // a single identifier whose values are a list
                && search.getValue().iterator().next().values().isArray()
                // and the identifier field has the same name as the key. If the key is a custom label
                // this is not a keyword list,
                && search.getKey().equalsIgnoreCase(search.getValue().iterator().next().field());
    }

    /**
     * This list can be either in the form of the yaml list:
     * -something
     * -something_else
     * <p>
     * or the keywords of the sigma detection
     * "Any phrase with a wildcard"
     */
    private static QueryList createKeywordListQuery(SearchIdentifier searchIdentifier) throws SigmaQueryCreationException {
        return applyLogicalOperator(OR,
                applyValueModifiers(searchIdentifier.modifiers(), createListFromJsonArray(searchIdentifier.values())),
                searchIdentifier.modifiers());
    }

    /**
     * This creates a searchable string from a field mapping detection in the form of
     * field: Value
     */
    private static QueryList createFieldMappingQuery(SearchIdentifier searchIdentifier) throws SigmaQueryCreationException {
        // Value modifiers run before the operator is chosen. ALL leads to AND between values;
        // otherwise the values are joined with OR.
        QueryList queryList =
                applyLogicalOperator(OR,
                        applyValueModifiers(searchIdentifier.modifiers(), createListFromJsonArray(searchIdentifier.values())),
                        searchIdentifier.modifiers());
        queryList.setField(searchIdentifier.field());
        return queryList;
    }

    private static QueryList applyLogicalOperator(String operator, QueryList values, List<String> modifiers) {
        // Only the exact spellings "ALL" and "all" are recognized here.
        if (modifiers != null && (modifiers.contains(ALL) || modifiers.contains(ALL.toLowerCase()))) {
            values.setOperators(AND);
        } else {
            values.setOperators(operator);
        }
        return values;
    }

    /**
     * Applies the value modifiers on the current values.
     *
     * @param modifiers       A list of all modifiers
     * @param queryList The query list to work on
     * @return The modified query list
     */
    private static QueryList applyValueModifiers(List<String> modifiers, QueryList queryList) throws SigmaQueryCreationException {
        if (CollectionUtils.isEmpty(modifiers)) {
            return queryList;
        }

        for (String modifier : modifiers) {
            switch (modifier.toUpperCase()) {
                case CONTAINS -> {
                    queryList.applyModifierBefore("/.*");
                    queryList.applyModifierAfter(".*/");
                }
                case ENDS_WITH -> {
                    queryList.applyModifierBefore("/.*");
                    queryList.applyModifierAfter("/");
                }
                case STARTS_WITH -> {
                    queryList.applyModifierBefore("/");
                    queryList.applyModifierAfter(".*/");
                }
                case ALL -> {
                    queryList.setOperators(AND);
                }
                default -> {
                    LOG.error("<{}> is not a supported modifier.", modifier);
                    throw new SigmaQueryCreationException(StringUtils.f("<%s> is not a supported modifier.", modifier));
                }
            }
        }
        return queryList;

    }

    private static QueryList createListFromJsonArray(JsonNode node) throws SigmaQueryCreationException {
        if (!node.isArray()) {
            if (node.isValueNode()) {
                // Only a scalar is checked for empty text. Array elements are used as they are.
                if (node.asText().isEmpty()) {
                    throw new SigmaQueryCreationException(StringUtils.f("Empty field values are not supported"));
                }
                return new QueryList(node.asText(), node.isTextual());
            } else {
                LOG.error("Unable to parse JsonNode of type <{}>", node.getNodeType());
                throw new SigmaQueryCreationException(StringUtils.f("Unable to parse JsonNode of type <%s>", node.getNodeType()));
            }
        }
        // Each array element becomes a leaf. Operators stay blank until applyLogicalOperator sets
        // them.
        return new QueryList(StreamSupport
                .stream(node.spliterator(), false)
                .map(n -> new QueryList(n.asText(), n.isTextual()))
                .toList());
    }

    /**
     * Creates a QueryList from a SigmaSearchIdentifierSet.
     * If there are more than one search-identifier containing the same key, create a combined query of the sub-queries.
     * Since there must only be on value per key possible, we assume that an "AND" operator is to be used.
     *
     * @return Query string for the set
     */
    private static QueryList createFieldMappingQueryForSet(Set<SearchIdentifier> searchIdentifiers) throws SigmaQueryCreationException {
        final List<QueryList> queryList = new ArrayList<>();
        for (SearchIdentifier si : searchIdentifiers) {
            queryList.add(createFieldMappingQuery(si));
        }
        // All identifiers in one search must hold, hence AND between their field queries.
        var queries =  new QueryList(queryList);
        queries.setOperators(AND);
        return queries;
    }

    /**
     * Uses the shunting-yard algorithm
     * to create a Queue of the infix order.
     * This queue can be used to build the query by iterating it from the front and building the query from the
     * leafes of the query path by putting them in the stack and replacing them by a combined query string every time
     * an operation is mentioned, but means working always from left to right.
     *
     * @param conditions  Conditions of a single detection
     * @param searchMap   Should contain all identifiers that are named within the conditions
     * @return Queue of all conditions and operator in RPN (reverse polish notation) order.
     */
    private static Queue<String> getRpnConditionsList(String conditions, Map<String, QueryList> searchMap) {
        // Example: "a OR b AND NOT c" yields the queue a b c AND NOT OR.
        List<String> conditionTokens = consolidateOperators(conditions);
        Iterator<String> tokenIt = conditionTokens.iterator();
        final Queue<String> queue = new ArrayDeque<>();
        final Deque<String> stack = new ArrayDeque<>();
        while (tokenIt.hasNext()) {
            final String token = tokenIt.next();
            // Operands are checked first, so a search named like an operator is treated as an
            // operand.
            if (isOperand(token, searchMap)) {
                queue.add(token);
                continue;
            }

            if (token.equals(LEFT_PAREN)) {
                stack.push(LEFT_PAREN);
                continue;
            }
            if (token.equals(RIGHT_PAREN)) {
                // A ")" relies on a matching "(" already being on the stack.
                while (!stack.peek().equals(LEFT_PAREN)) {
                    queue.add(stack.pop());
                }
                stack.pop();
                continue;
            }
            // Using <= makes equal-precedence operators left-associative: "a OR b OR c" gives a b
            // OR c OR. Unknown tokens reach the stack with precedence -1 and are only rejected
            // later by assertValidConditions.
            while (!stack.isEmpty() && !stack.peek().equals(LEFT_PAREN) && getPrecedence(token) <= getPrecedence(stack.peek())) {
                queue.add(stack.pop());
            }
            stack.push(token);
        }

        while (!stack.isEmpty()) {
            queue.add(stack.pop());
        }
        return queue;
    }


    /**
     * Splits a string of conditions into it's separate values by space and parens.
     *
     * @return List of split conditions
     */
    private static List<String> splitConditions(String conditions) {
        List<String> conditionsList = new ArrayList<>();
        String token = "";
        // split("") yields one-character strings. Only a plain space separates tokens, and parens
        // are tokens of their own: "(a or b)" gives "(", "a", "or", "b", ")".
        for (String c : conditions.split("")) {
            if (c.equals(LEFT_PAREN) || c.equals(RIGHT_PAREN)) {
                if (!token.isEmpty()) {
                    conditionsList.add(token);
                }
                conditionsList.add(c);
                token = "";
            } else if (c.equals(" ")) {
                if (!token.isEmpty()) {
                    conditionsList.add(token);
                }
                token = "";
            } else {
                token += c;
            }
        }
        if (!token.isEmpty()) {
            conditionsList.add(token);
        }
        return conditionsList;
    }

    private static List<String> consolidateOperators(String conditions) {
        final List<String> rawConditions = splitConditions(conditions);
        final List<String> consolidatedConditions = new ArrayList<>();
        for (int i = 0; i < rawConditions.size(); i++) {
            // "1 of x" and "all of x" become ONE_OF or ALL_OF followed by x. The skipped token is
            // not checked.
            if (rawConditions.get(i).equalsIgnoreCase(ONE)) {
                consolidatedConditions.add(ONE_OF);
                i++; // skip next token
                continue;
            }
            if (rawConditions.get(i).equalsIgnoreCase(ALL)) {
                consolidatedConditions.add(ALL_OF);
                i++; // skip next token
                continue;
            }

            // AND NOT is merged only when NOT directly follows AND. A lone NOT stays unary.
            if (rawConditions.get(i).equalsIgnoreCase(AND)
                    && i < rawConditions.size() - 1
                    && rawConditions.get(i + 1).equalsIgnoreCase(NOT)) {
                consolidatedConditions.add(AND_NOT);
                i++; // skip next token
                continue;
            }

            if (rawConditions.get(i).equalsIgnoreCase(NOT)) {
                consolidatedConditions.add(NOT);
                continue;
            }

            // Kept unchanged. Such a token passes assertValidConditions only if it names a search
            // or contains "*".
            if (rawConditions.get(i).contains(FUNCTION_PERENS)) {
                // The condition detection contains a function. We can only ignore this for now.
                consolidatedConditions.add(rawConditions.get(i));
                continue;
            }

            // Other tokens keep their original case. Only the merged tokens and NOT become the
            // uppercase constants.
            consolidatedConditions.add(rawConditions.get(i));
        }
        return consolidatedConditions;
    }

    private static int getPrecedence(String token) {
        // Matching is case-insensitive against the constants. Any other token, parens included, gets
        // -1.
        return switch (token.toUpperCase()) {
            case OR -> 1;
            case AND -> 2;
            case AND_NOT -> 3;
            case NOT -> 4;
            case ONE_OF, ALL_OF -> 5;
            default -> -1;
        };
    }

    private static boolean isOperand(String token, Map<String, QueryList> searchMap) {
        // Any token containing "*" counts as an operand even if no key matches. In that case
        // resolveSearchName throws later.
        return searchMap.containsKey(token) || token.contains("*");
    }

    private static boolean isSupportedOperator(String token) {
        // Case-insensitive, like getPrecedence.
        return SUPPORTED_CONDITION_OPERATORS.stream().anyMatch(op -> op.equalsIgnoreCase(token));
    }

    /**
     * Throws an exception if any of the conditions are not a valid operator or operand.
     *
     * @param searchMap     Should contain all identifiers that are named within the conitions
     * @throws SigmaQueryCreationException if a condition is neither a known operand nor a supported operator
     */
    private static void assertValidConditions(Queue<String> conditionList, Map<String, QueryList> searchMap)
            throws SigmaQueryCreationException {
        // The whole queue is checked before any token is consumed, so nothing is built for an
        // invalid condition.
        for (String token : conditionList) {
            boolean validOperand = isOperand(token, searchMap);
            boolean validOperator = isSupportedOperator(token);
            if (!validOperand && !validOperator) {
                LOG.error("<{}> is not a valid Search-Identifier or supported operator.", token);
                throw new SigmaQueryCreationException(StringUtils.f("<%s> is not a valid Search-Identifier or supported operator.", token));
            }
        }
    }

}

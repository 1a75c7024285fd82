package org.zennoren.plugins.securityapp.sigma.query;

import com.beust.jcommander.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.lucene.queryparser.classic.QueryParserBase;

/**
 * Intermediate class to keep a query hierarchy.
 * Final conversion to string will create a query string with balanced braces and operators based on its hierarchy.
 */
public class QueryList {
    private String query = "";
    private String field = "";
    private boolean negate = false;
    // The value as given, before escaping; regular expressions are built from it.
    private String rawQuery = "";
    private boolean regexp = false;
    private final List<QueryList> queryLists = new ArrayList<>();
    /**
     * Keyed by instance, since QueryList keeps Object's equals and hashCode. Adding the same
     * instance twice leaves one entry holding the last operator.
     */
    private final Map<QueryList, String> operators = new HashMap<>();

    private static final InetAddressValidator INET_ADDRESS_VALIDATOR = InetAddressValidator.getInstance();

    public QueryList(String query, boolean isTextual) {
        setQuery(query, isTextual);
    }

    public QueryList(List<QueryList> queries) {
        queryLists.addAll(queries);
        // Children start with blank operators. Until setOperators runs, they are joined with two
        // spaces, e.g. "A  B".
        queries.forEach(q -> operators.put(q, ""));
    }

    public QueryList() {
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query, boolean isTextual) {
        boolean isIp = INET_ADDRESS_VALIDATOR.isValidInet4Address(query);
        this.rawQuery = query;

        final String escapedQuery = QueryParserBase.escape(query);
        // Escaping runs before any modifier is added, so the slashes and ".*" added later by
        // applyModifierBefore/After stay unescaped. IPv4 addresses stay unquoted even when
        // textual.
        this.query = isTextual && !isIp ? "\"" + escapedQuery + "\"" : escapedQuery;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public QueryList setOperators(String operator) {
        queryLists.forEach(q -> operators.put(q, operator));
        return this;
    }

    public void addQuery(QueryList query, String operator) {
        queryLists.add(query);
        operators.put(query, operator);
    }


    public boolean isEmpty() {
        return query.isEmpty() && field.isEmpty() && queryLists.isEmpty();
    }

    public String toQueryString() {
        if (!query.isEmpty()) {
            final String value = regexp ? "/" + query + "/" : query;
            final String leaf = wrapParens(field.isEmpty() ? value : field + ": " + value);
            return negate ? wrapParens("NOT " + leaf) : leaf;
        }
        final var queriesAndOperands = new ArrayList<String>();
        for (QueryList ql : queryLists) {
            queriesAndOperands.add(operators.get(ql)); // the first operator is always in the form <Query>  <Operator> <Query>...
            queriesAndOperands.add(ql.toQueryString());
        }
        // The first child's operator is dropped, so children [A:"", B:AND] render as "A AND B" and
        // then "(A AND B)". A node with neither a query nor children has nothing to remove here.
        queriesAndOperands.remove(0);
        String queryString = Strings.join(" ", queriesAndOperands);
        if (!field.isEmpty()) {
            queryString = field + ": " + (queriesAndOperands.size() > 1 ? wrapParens(queryString) : queryString);
        }

        // A single child without a field is not wrapped again.
        queryString = queryLists.size() < 2 && field.isEmpty()
                ? queryString
                : wrapParens(queryString);

        return negate ? wrapParens("NOT " + queryString) : queryString;
    }

    public void applyModifierBefore(String mod) {
        if (!query.isEmpty()) {
            query = mod + query;
        } else {
            queryLists.forEach(q -> q.applyModifierBefore(mod));
        }
    }

    public void applyModifierAfter(String mod) {
        if (!query.isEmpty()) {
            query = query + mod;
        } else {
            queryLists.forEach(q -> q.applyModifierAfter(mod));
        }
    }

    /**
     * The value may be preceded by anything: the leaf becomes a regular expression of its escaped
     * value with a leading wildcard.
     */
    public void applyEndsWith() {
        if (!query.isEmpty()) {
            asRegexp();
            query = SigmaQueryBuilder.REGEX_WILDCARD + query;
        } else {
            queryLists.forEach(QueryList::applyEndsWith);
        }
    }

    /**
     * The value may be followed by anything: the leaf becomes a regular expression of its escaped
     * value with a trailing wildcard.
     */
    public void applyStartsWith() {
        if (!query.isEmpty()) {
            asRegexp();
            query = query + SigmaQueryBuilder.REGEX_WILDCARD;
        } else {
            queryLists.forEach(QueryList::applyStartsWith);
        }
    }

    /**
     * The value is a regular expression itself and is used unescaped.
     */
    public void applyIsRegexp() {
        if (!query.isEmpty()) {
            regexp = true;
            query = rawQuery;
        } else {
            queryLists.forEach(QueryList::applyIsRegexp);
        }
    }

    private void asRegexp() {
        if (!regexp) {
            regexp = true;
            query = SigmaQueryBuilder.escapeRegExSpecialChars(rawQuery);
        }
    }

    private String wrapParens(String string) {
        return "(" + string + ")";
    }

    /**
     * Removes the most recently added child, so addQuery and pop make this node a stack. Throws
     * IndexOutOfBoundsException when there are no children.
     */
    public QueryList pop() {
        QueryList q = queryLists.remove(queryLists.size() - 1);
        operators.remove(q);
        return q;
    }

    public List<QueryList> getQueryLists() {
        return queryLists;
    }

    public void negate() {
        // Toggles, so negating twice cancels out.
        negate = !negate;
    }

}

// Stand-in for the host server's search query parser: the server that loads the plug-ins is not part of this project.
package org.graylog2.search;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Parses "term field:value ..." : a bare term searches the default field; an unknown field is an error. */
public class SearchQueryParser {
    public static final SearchQueryOperators DEFAULT_OPERATOR = SearchQueryOperators.EQUALS;
    public static final SearchQueryOperators DEFAULT_STRING_OPERATOR = SearchQueryOperators.REGEX;

    private final String defaultField;
    private final Map<String, SearchQueryField> fields;

    public SearchQueryParser(String defaultField, Map<String, SearchQueryField> fields) {
        this.defaultField = defaultField;
        this.fields = fields;
    }

    /** The given fields, each searched under its own name. */
    public SearchQueryParser(String defaultField, java.util.Set<String> allowedFields) {
        this(defaultField, allowedFields, "");
    }

    /** The given fields, each searched under the prefix followed by its name (e.g. "referencedViews.title"). */
    public SearchQueryParser(String defaultField, java.util.Set<String> allowedFields, String dbFieldPrefix) {
        this(dbFieldPrefix.isEmpty() ? defaultField : dbFieldPrefix + defaultField, prefixed(allowedFields, dbFieldPrefix));
    }

    private static Map<String, SearchQueryField> prefixed(java.util.Set<String> allowedFields, String prefix) {
        final Map<String, SearchQueryField> fields = new LinkedHashMap<>();
        allowedFields.forEach(field -> fields.put(field, SearchQueryField.create(prefix + field)));
        return fields;
    }

    public SearchQuery parse(String query) {
        final Map<String, List<String>> values = new LinkedHashMap<>();
        final Multimap<String, FieldValue> queryMap = ArrayListMultimap.create();
        if (query != null && !query.isBlank()) {
            // Tokens are split on each run of whitespace, so a quoted value such as title:"my
            // view" becomes two tokens in this stub, while the host's parser keeps a quoted value
            // that contains spaces as one value.
            for (String token : query.trim().split("\\s+")) {
                final boolean negate = token.startsWith("-") && token.indexOf(':') > 1;
                if (negate) {
                    token = token.substring(1);
                }
                final int colon = token.indexOf(':');
                final String field = colon > 0 ? token.substring(0, colon) : defaultField;
                String value = colon > 0 ? token.substring(colon + 1) : token;
                SearchQueryOperators operator = DEFAULT_OPERATOR;
                for (String[] prefix : new String[][]{{">=", "GREATER_EQUALS"}, {"<=", "LESS_EQUALS"}, {">", "GREATER"}, {"<", "LESS"}}) {
                    if (value.startsWith(prefix[0])) {
                        operator = SearchQueryOperators.valueOf(prefix[1]);
                        value = value.substring(prefix[0].length());
                        break;
                    }
                }
                final SearchQueryField queryField = fields.get(field);
                if (queryField == null && !field.equals(defaultField)) {
                    throw new IllegalArgumentException("Unknown field <" + field + ">");
                }
                final String dbField = queryField == null || queryField.getDbField() == null ? field : queryField.getDbField();
                values.computeIfAbsent(dbField, k -> new ArrayList<>()).add(value);
                final boolean date = queryField != null && queryField.getFieldType() == SearchQueryField.Type.DATE;
                final boolean number = queryField != null && queryField.getFieldType() == SearchQueryField.Type.DOUBLE;
                final Object parsed = date ? DateTime.parse(value).withZone(DateTimeZone.UTC) : number ? Double.valueOf(value) : value;
                queryMap.put(dbField, new FieldValue(parsed, operator, negate));
            }
        }
        return new SearchQuery(query, values, queryMap);
    }

    /** One searched value of a field. */
    public static class FieldValue {
        private final Object value;
        private final SearchQueryOperators operator;
        private final boolean negate;

        public FieldValue(Object value) {
            this(value, DEFAULT_OPERATOR, false);
        }

        public FieldValue(Object value, SearchQueryOperators operator, boolean negate) {
            this.value = value;
            this.operator = operator;
            this.negate = negate;
        }

        public Object getValue() {
            return value;
        }

        /** How the value is compared: EQUALS unless the query gave ">", ">=", "<" or "<=" before it. */
        public SearchQueryOperators getOperator() {
            return operator;
        }

        /** Whether the query excluded the value ("-field:value"). */
        public boolean isNegate() {
            return negate;
        }
    }
}

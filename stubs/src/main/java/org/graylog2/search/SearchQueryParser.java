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

    public SearchQuery parse(String query) {
        final Map<String, List<String>> values = new LinkedHashMap<>();
        final Multimap<String, FieldValue> queryMap = ArrayListMultimap.create();
        if (query != null && !query.isBlank()) {
            for (String token : query.trim().split("\\s+")) {
                final int colon = token.indexOf(':');
                final String field = colon > 0 ? token.substring(0, colon) : defaultField;
                final String value = colon > 0 ? token.substring(colon + 1) : token;
                final SearchQueryField queryField = fields.get(field);
                if (queryField == null && !field.equals(defaultField)) {
                    throw new IllegalArgumentException("Unknown field <" + field + ">");
                }
                final String dbField = queryField == null || queryField.getDbField() == null ? field : queryField.getDbField();
                values.computeIfAbsent(dbField, k -> new ArrayList<>()).add(value);
                final boolean date = queryField != null && queryField.getFieldType() == SearchQueryField.Type.DATE;
                queryMap.put(dbField, new FieldValue(date ? DateTime.parse(value).withZone(DateTimeZone.UTC) : value));
            }
        }
        return new SearchQuery(query, values, queryMap);
    }

    /** One searched value of a field. */
    public static class FieldValue {
        private final Object value;

        public FieldValue(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }
}

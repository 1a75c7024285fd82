// Stand-in for the host server's search query parser: the server that loads the plug-ins is not part of this project.
package org.graylog2.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Parses "term field:value ..." : a bare term searches the default field; an unknown field is an error. */
public class SearchQueryParser {
    private final String defaultField;
    private final Map<String, SearchQueryField> fields;

    public SearchQueryParser(String defaultField, Map<String, SearchQueryField> fields) {
        this.defaultField = defaultField;
        this.fields = fields;
    }

    public SearchQuery parse(String query) {
        final Map<String, List<String>> values = new LinkedHashMap<>();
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
            }
        }
        return new SearchQuery(query, values);
    }
}

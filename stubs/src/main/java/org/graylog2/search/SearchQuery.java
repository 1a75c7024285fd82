// Stand-in for the host server's parsed search query: the server that loads the plug-ins is not part of this project.
package org.graylog2.search;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.mongodb.client.model.Filters;
import org.bson.conversions.Bson;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Database field to searched values; a document matches when every field matches one of its values (substring, any case). */
public class SearchQuery {
    private final String queryString;
    private final Map<String, List<String>> values;
    private final Multimap<String, SearchQueryParser.FieldValue> queryMap;

    SearchQuery(String queryString, Map<String, List<String>> values) {
        this(queryString, values, ImmutableMultimap.of());
    }

    SearchQuery(String queryString, Map<String, List<String>> values, Multimap<String, SearchQueryParser.FieldValue> queryMap) {
        this.queryString = queryString;
        this.values = values;
        this.queryMap = queryMap;
    }

    /** Database field to its parsed values (a DATE field's values as DateTime). */
    public Multimap<String, SearchQueryParser.FieldValue> getQueryMap() {
        return queryMap;
    }

    public SearchQuery(String queryString) {
        this(queryString, Map.of());
    }

    public String getQueryString() {
        return queryString;
    }

    public Bson toBson() {
        if (values.isEmpty()) {
            return Filters.empty();
        }
        return Filters.and(values.entrySet().stream()
                .map(e -> Filters.or(e.getValue().stream()
                        .map(v -> Filters.regex(e.getKey(), Pattern.compile(Pattern.quote(v), Pattern.CASE_INSENSITIVE)))
                        .collect(Collectors.toList())))
                .collect(Collectors.toList()));
    }
}

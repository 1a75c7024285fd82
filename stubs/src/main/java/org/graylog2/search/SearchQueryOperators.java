// Stand-in for the host server's search query operators: the server that loads the plug-ins is not part of this project.
package org.graylog2.search;

import com.mongodb.client.model.Filters;
import org.bson.conversions.Bson;

import java.util.regex.Pattern;

/** How a searched value is compared with a database field. */
public enum SearchQueryOperators {
    EQUALS, NOT_EQUALS, REGEX, GREATER, GREATER_EQUALS, LESS, LESS_EQUALS;

    public Bson buildBson(String key, Object value) {
        return switch (this) {
            case EQUALS -> Filters.eq(key, value);
            case NOT_EQUALS -> Filters.ne(key, value);
            case REGEX -> Filters.regex(key, Pattern.compile(Pattern.quote(String.valueOf(value)), Pattern.CASE_INSENSITIVE));
            case GREATER -> Filters.gt(key, value);
            case GREATER_EQUALS -> Filters.gte(key, value);
            case LESS -> Filters.lt(key, value);
            case LESS_EQUALS -> Filters.lte(key, value);
        };
    }
}

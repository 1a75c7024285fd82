// Stand-in for the host server's search query operators: the server that loads the plug-ins is not part of this project.
package org.graylog2.search;

import com.mongodb.client.model.Filters;
import org.bson.conversions.Bson;

import java.util.regex.Pattern;

/** How one searched value is compared with a database field. */
public interface SearchQueryOperator {
    Bson buildBson(String key, Object value);

    /** The value as a regular expression, any case; an empty value matches everything. */
    final class Regexp implements SearchQueryOperator {
        @Override
        public Bson buildBson(String key, Object value) {
            return Filters.regex(key, Pattern.compile(String.valueOf(value), Pattern.CASE_INSENSITIVE));
        }
    }
}

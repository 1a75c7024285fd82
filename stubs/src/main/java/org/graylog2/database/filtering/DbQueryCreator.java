// Stand-in for the host server's entity list query builder: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.filtering;

import com.mongodb.client.model.Filters;
import org.bson.conversions.Bson;
import org.graylog2.rest.resources.entities.EntityAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Builds a MongoDB filter from an entity list's query and filters. The query text is matched,
 * case-insensitively, as a substring of the default field, or of a searchable attribute when given
 * as "attribute:text". Each filter "attribute:value" must match the value exactly; filters on the
 * same attribute are alternatives.
 */
public class DbQueryCreator {
    private final String defaultField;
    private final Map<String, EntityAttribute> attributes;

    public DbQueryCreator(String defaultField, List<EntityAttribute> attributes) {
        this.defaultField = defaultField;
        this.attributes = attributes.stream().collect(Collectors.toMap(EntityAttribute::id, Function.identity(), (a, b) -> a));
    }

    public Bson createDbQuery(List<String> filters, String query) {
        final List<Bson> parts = new ArrayList<>();
        if (query != null && !query.isBlank()) {
            String field = defaultField;
            String text = query.trim();
            final int colon = text.indexOf(':');
            if (colon > 0 && attributes.containsKey(text.substring(0, colon))
                    && attributes.get(text.substring(0, colon)).searchable()) {
                field = text.substring(0, colon);
                text = text.substring(colon + 1);
            }
            parts.add(Filters.regex(field, Pattern.quote(text), "i"));
        }
        if (filters != null) {
            filters.stream()
                    .filter(filter -> filter.indexOf(':') > 0)
                    .collect(Collectors.groupingBy(filter -> filter.substring(0, filter.indexOf(':')),
                            Collectors.mapping(filter -> filter.substring(filter.indexOf(':') + 1), Collectors.toList())))
                    .forEach((field, values) -> parts.add(Filters.in(field, values)));
        }
        return parts.isEmpty() ? Filters.empty() : Filters.and(parts);
    }
}

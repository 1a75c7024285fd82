// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.elasticsearch;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the parameters ($name$) that a query string uses. */
public class QueryStringParser {
    private static final Pattern PARAMETER = Pattern.compile("\\$([a-zA-Z_]\\w*)\\$");

    public QueryMetadata parse(String queryString) {
        final Set<String> names = new LinkedHashSet<>();
        if (queryString != null) {
            final Matcher matcher = PARAMETER.matcher(queryString);
            while (matcher.find()) {
                names.add(matcher.group(1));
            }
        }
        return new QueryMetadata(Set.copyOf(names));
    }

    public record QueryMetadata(Set<String> usedParameterNames) implements org.zennoren.plugins.views.search.QueryMetadata {
    }
}

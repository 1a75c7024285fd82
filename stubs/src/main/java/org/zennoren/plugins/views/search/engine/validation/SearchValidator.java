// Stand-in for the host server's search validation: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.engine.validation;

import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.permissions.SearchUser;

import java.util.Set;
import java.util.stream.Collectors;

/** Checks a search before it runs; the errors it finds stop the search. */
public interface SearchValidator {
    Set<SearchError> validate(Query query, SearchUser searchUser);

    default Set<SearchError> validate(Search search, SearchUser searchUser) {
        return search.queries().stream()
                .flatMap(query -> validate(query, searchUser).stream())
                .collect(Collectors.toSet());
    }
}

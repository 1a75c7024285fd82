/*
 * Checks the user once against the investigations read permission; with it, the query passes
 * untouched, and without it, each search type of the investigations kind becomes an error naming
 * the permission.
 */
package org.zennoren.plugins.securityapp.investigations.searchtype;

import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.investigations.rest.InvestigationPermissions;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.engine.validation.SearchValidator;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.errors.SearchTypeError;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/**
 * Stops a search whose investigations list the user may not read: one error per such search type.
 */
public class InvestigationsListPermissionsValidator implements SearchValidator {
    @Override
    public Set<SearchError> validate(Query query, SearchUser searchUser) {
        // A permitted user gets an empty set, so the search types of the query are not looked at
        // here.
        if (searchUser.isPermitted(InvestigationPermissions.INVESTIGATIONS_READ)) {
            return Set.of();
        }
        // Comparing from the constant side keeps a search type with a null type() from throwing;
        // the cast lets the errors collect as a Set<SearchError>.
        return query.searchTypes().stream()
                .filter(searchType -> InvestigationsList.NAME.equals(searchType.type()))
                .map(searchType -> (SearchError) new SearchTypeError(query, searchType.id(),
                        "Missing permission to read investigations: " + InvestigationPermissions.INVESTIGATIONS_READ))
                .collect(Collectors.toSet());
    }
}

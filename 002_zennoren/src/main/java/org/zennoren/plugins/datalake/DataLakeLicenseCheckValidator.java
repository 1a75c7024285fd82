/*
 * Search validator that returns a single QueryError when a query contains Data Lake search
 * elements and the Enterprise license is not valid; otherwise it returns an empty set.
 */
package org.zennoren.plugins.datalake;

import jakarta.inject.Inject;

import java.util.Set;

import org.zennoren.plugins.enterprise.EnterpriseLicenseCheck;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.engine.validation.DataLakeSearchValidator;
import org.zennoren.plugins.views.search.errors.QueryError;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.permissions.SearchUser;

public class DataLakeLicenseCheckValidator extends DataLakeSearchValidator {
    private final LicenseCheck licenseCheck;

    @Inject
    public DataLakeLicenseCheckValidator(EnterpriseLicenseCheck licenseCheck) {
        this.licenseCheck = licenseCheck;
    }

    @Override
    public Set<SearchError> validate(Query query, SearchUser searchUser) {
        // The query is inspected first, so the license is consulted only for Data Lake queries,
        // and other queries pass without a license.
        if (containsDataLakeSearchElements(query) && !this.licenseCheck.isValid()) {
            return Set.of(new QueryError(query, "Data Lake query not possible, missing Enterprise license."));
        }
        return Set.of();
    }
}

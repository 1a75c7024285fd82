/*
 * Refuses to create a stream destination filter rule aimed at the "data-lake" destination type
 * when the enterprise license check fails, by throwing IllegalStateException. Rules for any other
 * destination type pass without the license being queried.
 */
package org.zennoren.plugins.datalake.output;

import jakarta.inject.Inject;

import org.zennoren.plugins.enterprise.EnterpriseLicenseCheck;
import org.zennoren.plugins.license.LicenseCheck;
import org.graylog2.streams.filters.DestinationFilterCreationValidator;
import org.graylog2.streams.filters.StreamDestinationFilterRuleDTO;

public class DataLakeFilterCreationValidator implements DestinationFilterCreationValidator {
    private final LicenseCheck licenseCheck;

    @Inject
    public DataLakeFilterCreationValidator(EnterpriseLicenseCheck licenseCheck) {
        this.licenseCheck = licenseCheck;
    }

    @Override
    public void validate(final StreamDestinationFilterRuleDTO dto) throws IllegalStateException {
        // Data lake destination filters require a valid enterprise license
        if ("data-lake".equals(dto.destinationType()) && !licenseCheck.isValid()) {
            // The type comparison is exact and case-sensitive.
            throw new IllegalStateException("Invalid enterprise license detected, please renew your license before proceeding!");
        }
    }
}

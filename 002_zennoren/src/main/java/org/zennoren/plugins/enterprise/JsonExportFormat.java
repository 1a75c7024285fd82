/*
 * Offers JSON as an export format whose use depends on the enterprise license. mimeType gives the
 * JSON media type. hasError returns empty when the license check passes, and otherwise returns a
 * message explaining the refusal.
 */
package org.zennoren.plugins.enterprise;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.MediaType;

import java.util.Optional;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.views.search.export.ExportFormat;
import org.graylog2.rest.MoreMediaTypes;

public class JsonExportFormat implements ExportFormat {
    private final LicenseCheck licenseCheck;

    @Inject
    public JsonExportFormat(EnterpriseLicenseCheck licenseCheck) {
        this.licenseCheck = licenseCheck;
    }

    @Override
    public MediaType mimeType() {
        return MoreMediaTypes.APPLICATION_JSON_TYPE;
    }

    @Override
    public Optional<String> hasError() {
        // The license is asked on every call rather than cached here, so the answer follows the
        // current state of the license check.
        return licenseCheck.isValid() ? Optional.empty() : Optional.of("Unable to export as JSON - Enterprise license is missing or invalid!");
    }
}

/*
 * Offers NDJSON, with one JSON document per line, as an export format gated on the enterprise
 * license. mimeType returns the NDJSON media type. hasError returns empty when the injected check
 * passes, or a refusal message when it does not.
 */
package org.zennoren.plugins.enterprise;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.MediaType;

import java.util.Optional;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.views.search.export.ExportFormat;
import org.graylog2.rest.MoreMediaTypes;

public class NDJsonExportFormat implements ExportFormat {
    private final LicenseCheck licenseCheck;

    @Inject
    public NDJsonExportFormat(EnterpriseLicenseCheck licenseCheck) {
        this.licenseCheck = licenseCheck;
    }

    @Override
    public MediaType mimeType() {
        return MoreMediaTypes.APPLICATION_NDJSON_TYPE;
    }

    @Override
    public Optional<String> hasError() {
        // Validity is re-evaluated on each call; nothing here remembers an earlier result.
        return licenseCheck.isValid() ? Optional.empty() : Optional.of("Unable to export as NDJSON - Enterprise license is missing or invalid!");
    }
}

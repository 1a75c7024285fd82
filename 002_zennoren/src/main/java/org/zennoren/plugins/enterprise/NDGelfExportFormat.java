/*
 * Offers newline-delimited GELF as an export format, gated on the enterprise license. mimeType
 * names the NDGELF media type. hasError yields no message while the injected license check passes,
 * and yields an explanatory refusal text otherwise.
 */
package org.zennoren.plugins.enterprise;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.MediaType;

import java.util.Optional;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.views.search.export.ExportFormat;
import org.graylog2.rest.MoreMediaTypes;

public class NDGelfExportFormat  implements ExportFormat {
    private final LicenseCheck licenseCheck;

    @Inject
    public NDGelfExportFormat(EnterpriseLicenseCheck licenseCheck) {
        this.licenseCheck = licenseCheck;
    }

    @Override
    public MediaType mimeType() {
        return MoreMediaTypes.APPLICATION_NDGELF_TYPE;
    }

    @Override
    public Optional<String> hasError() {
        // An empty Optional means the export may proceed; a present value is the reason it cannot,
        // and validity is checked afresh each call.
        return licenseCheck.isValid() ? Optional.empty() : Optional.of("Unable to export as newline delimited Gelf - Enterprise license is missing or invalid!");
    }
}

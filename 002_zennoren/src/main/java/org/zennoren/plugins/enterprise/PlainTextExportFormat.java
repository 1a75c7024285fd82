/*
 * Offers plain text, described to the user as a log file, as an export format gated on the
 * enterprise license. mimeType returns text/plain. hasError is empty while the license is valid,
 * and otherwise it carries the refusal message.
 */
package org.zennoren.plugins.enterprise;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.MediaType;

import java.util.Optional;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.views.search.export.ExportFormat;
import org.graylog2.rest.MoreMediaTypes;

public class PlainTextExportFormat implements ExportFormat {
    private final LicenseCheck licenseCheck;

    @Inject
    public PlainTextExportFormat(EnterpriseLicenseCheck licenseCheck) {
        this.licenseCheck = licenseCheck;
    }

    @Override
    public MediaType mimeType() {
        return MoreMediaTypes.TEXT_PLAIN_TYPE;
    }

    @Override
    public Optional<String> hasError() {
        // Asked each time, so the outcome tracks whatever the license check currently reports.
        return licenseCheck.isValid() ? Optional.empty() : Optional.of("Unable to export as log file - Enterprise license is missing or invalid!");
    }
}

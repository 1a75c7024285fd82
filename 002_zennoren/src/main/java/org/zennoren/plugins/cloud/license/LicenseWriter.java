package org.zennoren.plugins.cloud.license;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.license.api.License;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the license from the configured jwt or license file to the license database.
 * Sends an audit event when the license was added.
 *
 * <p>
 * If a license with the same id is already installed, nothing is written. Otherwise existing
 * licenses with the same subject uri are removed before the new one is persisted.
 * </p>
 */
public class LicenseWriter {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseWriter.class);

    private final String licenseJwt;
    private final File licenseFile;
    private final LicenseAuditService licenseAuditService;
    private final LicenseJwtHelper licenseJwtHelper;

    @Inject
    public LicenseWriter(
            @Named("cloud_license") @Nullable String licenseJwt,
            @Named("cloud_license_file") @Nullable File licenseFile,
            LicenseAuditService licenseAuditService,
            LicenseJwtHelper licenseJwtHelper) {
        this.licenseJwt = licenseJwt;
        this.licenseFile = licenseFile;
        this.licenseAuditService = licenseAuditService;
        this.licenseJwtHelper = licenseJwtHelper;
    }

    /**
     * The inline jwt takes precedence; if both are set, the file is ignored and only a warning is
     * logged. With neither set, nothing is written.
     */
    public void write() {
        if (licenseJwt != null) {
            checkDuplicateLicenseParameters();
            write(licenseJwt);
        } else if (licenseFile != null) {
            write(licenseJwtHelper.readJwtFromFile(licenseFile));
        }
    }

    private void write(String jwt) {
        // Parsing and validation run before the already-installed check. A license that is
        // installed but now expired therefore still throws here on later runs.
        License license = licenseJwtHelper.parse(jwt);

        LicenseValidation.checkValidLicense(license);

        final Optional<License> existingLicense = licenseAuditService.findByLicenseId(license.id());
        if(existingLicense.isPresent()) {
            LOG.info("License with id {} is already installed", license.id());
            return;
        }

        // Make sure to delete all existing licenses with the same subject as the new license.
        removeLicensesWithSameSubject(license.subject());

        licenseAuditService.persist(license, jwt);

        LOG.info("Added license with id {} and subject {}", license.id(), license.subject());
    }

    private void removeLicensesWithSameSubject(String licenseSubject) {
        final ImmutableMultimap<String, License> licensesBySubject = licenseAuditService.getLicensesBySubject();
        // Both slash variants are looked up. A variant with no licenses gives an empty collection,
        // so nothing is removed for it.
        toFlexibleUris(licenseSubject).forEach(s -> removeLicenses(licensesBySubject.get(s)));
    }

    private void removeLicenses(ImmutableCollection<License> licenses) {
        licenses.forEach(this::removeLicense);
    }

    private void removeLicense(License license) {
        licenseAuditService.removeLicense(license.id());
        LOG.info("Removed license with id {} and subject {}", license.id(), license.subject());
    }

    private void checkDuplicateLicenseParameters() {
        if(this.licenseFile != null) {
            LOG.warn("Found duplicate license parameters, {} and {} parameters are used!", "cloud_license", "cloud_license_file");
        }
    }

    // Yields two uris: The same uri given and the same uri which also contains
    // the opposite ending: If the given uri ends with slash then a version without slash is created and vice versa.
    // This way we can find all licenses by uris regardless whether there is a trailing slash or not.
    private ImmutableList<String> toFlexibleUris(String string) {
        // For example, "/a/b/" gives ["/a/b", "/a/b/"] and "/a/b" gives ["/a/b", "/a/b/"]; chop
        // drops the last character.
        final ImmutableList.Builder<String> builder = ImmutableList.builder();

        if (string.endsWith("/")) {
            builder.add(StringUtils.chop(string));
            builder.add(string);
        } else {
            builder.add(string);
            builder.add(string + "/");
        }

        return builder.build();
    }
}

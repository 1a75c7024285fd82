package org.zennoren.plugins.securityapp.metrics;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.views.search.db.SearchDbService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves the bundled security metrics search, when a Security license is installed and the search
 * server can hold the metrics data streams. Saving again replaces the search with the same id.
 */
@Singleton
public class SecurityMetricsInstaller {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityMetricsInstaller.class);

    private final SecurityLicenseChecker licenseChecker;
    private final SecurityMetricsSearchVersionChecker versionChecker;
    private final SearchDbService searchDbService;

    @Inject
    public SecurityMetricsInstaller(SecurityLicenseChecker licenseChecker,
                                    SecurityMetricsSearchVersionChecker versionChecker,
                                    SearchDbService searchDbService) {
        this.licenseChecker = licenseChecker;
        this.versionChecker = versionChecker;
        this.searchDbService = searchDbService;
    }

    /** Whether the search was saved. */
    public boolean install() {
        if (!licenseChecker.hasValidLicense()) {
            LOG.debug("A valid Security license is required to install the security metrics search.");
            return false;
        }
        if (!versionChecker.supportsMetrics()) {
            LOG.warn("OpenSearch version 2.0 or greater is required to use the security metrics.");
            return false;
        }
        searchDbService.save(SecurityMetricsSearchInstaller.loadSearch());
        return true;
    }
}

/*
 * Installs a saved search for Security metrics dashboards by reading a JSON definition bundled
 * beside this class and storing it through the search database service. The upgrade checks the
 * license first, then whether the search backend supports metrics, and returns after logging if
 * either check fails. The JSON is turned into a transfer object by the injected mapper, converted
 * to a search and saved. Read or parse failures are logged, not thrown, so the upgrade completes
 * either way.
 */
package org.zennoren.plugins.securityapp.migrations;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URL;
import java.time.ZonedDateTime;

import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.metrics.SecurityMetricsSearchVersionChecker;
import org.zennoren.plugins.views.search.db.SearchDbService;
import org.zennoren.plugins.views.search.rest.SearchDTO;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20240301110000_InstallSecurityAppDashboards extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20240301110000_InstallSecurityAppDashboards.class);

    /**
     * This is a relative resource name, so getResource resolves it inside this class's package
     * directory on the classpath.
     */
    private static final String INVESTIGATIONS_SEARCH_FILE_NAME = "investigations-metrics-search.json";

    private final SecurityLicenseChecker licenseChecker;
    private final SecurityMetricsSearchVersionChecker versionChecker;
    private final SearchDbService searchDbService;
    private final ObjectMapper objectMapper;

    @Inject
    public V20240301110000_InstallSecurityAppDashboards(final SecurityLicenseChecker licenseChecker,
                                                        final SecurityMetricsSearchVersionChecker versionChecker,
                                                        final SearchDbService searchDbService,
                                                        final ObjectMapper objectMapper) {
        this.licenseChecker = licenseChecker;
        this.versionChecker = versionChecker;
        this.searchDbService = searchDbService;
        this.objectMapper = objectMapper;
    }

    @Override
    public ZonedDateTime createdAt() {
        // A fixed instant parsed strictly as ISO-8601 UTC; a malformed string would throw
        // DateTimeParseException when this is called.
        return ZonedDateTime.parse("2024-03-01T11:00:00Z");
    }

    @Override
    public void upgrade() {
        // Do not try to install the dashboards search unless we have a Security license
        if (!licenseChecker.hasValidLicense()) {
            LOG.debug("A valid Security license is required to use Graylog Security metrics.");
            return;
        }

        // do not try to install the dashboards search unless we have a Compatible OpenSearch version
        if (!versionChecker.supportsMetrics()) {
            LOG.warn("OpenSearch version 2.0 or greater is required to use Graylog Security metrics.");
            return;
        }

        final URL searchUrl = this.getClass().getResource(INVESTIGATIONS_SEARCH_FILE_NAME);
        try {
            final SearchDTO search = objectMapper.readValue(searchUrl, SearchDTO.class);
            searchDbService.save(search.toSearch());
        } catch (IOException e) {
            LOG.error("Failed to install Security Dashboards search.", e);
        }
    }
}

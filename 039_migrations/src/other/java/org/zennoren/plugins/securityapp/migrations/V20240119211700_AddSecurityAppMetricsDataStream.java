/*
 * Creates the Security metrics data streams, investigations first and then events, through the
 * data stream creator. The upgrade first needs a valid license and then backend metrics support,
 * and it returns after logging if either is missing. Any exception thrown during creation is
 * logged and swallowed, so a failure there never propagates out of upgrade.
 */
package org.zennoren.plugins.securityapp.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.metrics.MetricsDataStreamCreator;
import org.zennoren.plugins.securityapp.metrics.SecurityMetricsSearchVersionChecker;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20240119211700_AddSecurityAppMetricsDataStream extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20240119211700_AddSecurityAppMetricsDataStream.class);

    private final SecurityMetricsSearchVersionChecker versionChecker;
    private final MetricsDataStreamCreator dataStreamCreator;
    private final SecurityLicenseChecker licenseChecker;

    @Inject
    public V20240119211700_AddSecurityAppMetricsDataStream(final MetricsDataStreamCreator dataStreamCreator,
                                                           final SecurityLicenseChecker licenseChecker,
                                                           final SecurityMetricsSearchVersionChecker versionChecker) {
        this.licenseChecker = licenseChecker;
        this.versionChecker = versionChecker;
        this.dataStreamCreator = dataStreamCreator;
    }

    @Override
    public ZonedDateTime createdAt() {
        // A fixed UTC instant parsed strictly from ISO-8601 text; a malformed string would throw
        // when this is called.
        return ZonedDateTime.parse("2024-01-19T21:17:00Z");
    }

    @Override
    public void upgrade() {
        // Do not try to create investigations data stream unless we have a Security license
        if (!licenseChecker.hasValidLicense()) {
            LOG.debug("A valid Security license is required to use Graylog Security metrics.");
            return;
        }

        // do not try to create data streams unless we have a Compatible OpenSearch version
        if (!versionChecker.supportsMetrics()) {
            LOG.warn("OpenSearch version 2.0 or greater is required to use Graylog Security metrics.");
            return;
        }

        try {
            // Both calls share one try block, so if the investigations stream fails, the events
            // stream is not attempted in this run.
            dataStreamCreator.ensureInvestigationsDataStream();
            dataStreamCreator.ensureEventsDataStream();
        } catch (final Exception ex) {
            LOG.error("Failed to install Security metrics data streams.", ex);
        }
    }
}

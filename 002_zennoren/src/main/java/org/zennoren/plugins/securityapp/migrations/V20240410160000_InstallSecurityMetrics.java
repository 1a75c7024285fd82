package org.zennoren.plugins.securityapp.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.zennoren.plugins.securityapp.metrics.SecurityMetricsInstaller;
import org.graylog2.migrations.Migration;

/**
 * Installs the bundled security metrics search; the installer skips it without a Security license
 * or on a search server that cannot hold the metrics.
 */
public class V20240410160000_InstallSecurityMetrics extends Migration {
    private final SecurityMetricsInstaller installer;

    @Inject
    public V20240410160000_InstallSecurityMetrics(SecurityMetricsInstaller installer) {
        this.installer = installer;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-04-10T16:00:00Z");
    }

    @Override
    public void upgrade() {
        installer.install();
    }
}

package org.zennoren.plugins.securityapp.dashboards;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Installs the views shipped in the Security content pack. Views installed before are removed
 * first, so each run leaves exactly the shipped set.
 */
public class V20220222140000_InitializeSecurityViews extends Migration {
    private final SecurityViewInstallationManager installationManager;

    @Inject
    public V20220222140000_InitializeSecurityViews(SecurityViewInstallationManager installationManager) {
        this.installationManager = installationManager;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2022-02-22T14:00:00Z");
    }

    @Override
    public void upgrade() {
        installationManager.uninstallViews();
        installationManager.installViews();
    }
}

package org.zennoren.plugins.cloud.license;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

public class V20211015134000_AddLicenseMigration extends Migration {
    private final LicenseWriter licenseWriter;

    @Inject
    public V20211015134000_AddLicenseMigration(LicenseWriter licenseWriter) {
        this.licenseWriter = licenseWriter;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2021-10-15T13:40:00Z");
    }

    @Override
    public void upgrade() {
        licenseWriter.write();
    }
}

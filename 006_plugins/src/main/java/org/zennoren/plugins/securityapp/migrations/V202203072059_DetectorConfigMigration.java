/*
 * Hooks detector configuration migration into the platform's migration runner. upgrade hands all
 * the work to DetectorConfigService, and createdAt places this migration in the runner's order.
 */
package org.zennoren.plugins.securityapp.migrations;

import java.time.ZonedDateTime;

import javax.inject.Inject;

import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;
import org.graylog2.migrations.Migration;

public class V202203072059_DetectorConfigMigration extends Migration {

    private final DetectorConfigService configService;

    @Inject
    public V202203072059_DetectorConfigMigration(DetectorConfigService configService) {
        this.configService = configService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2022-03-07T20:59Z");
    }

    @Override
    public void upgrade() {
        configService.migrateDetectorConfiguration();
    }
}

package org.zennoren.plugins.report.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Set;

import org.zennoren.plugins.report.rest.ReportRestPermissions;
import org.graylog2.migrations.Migration;
import org.graylog2.migrations.MigrationHelpers;

/**
 * Adds the built-in role that lets users create reports (and read the dashboards and users they
 * need for that) without managing every report.
 */
public class V20250505175700_AddReportCreatorRole extends Migration {
    private final MigrationHelpers helpers;

    @Inject
    public V20250505175700_AddReportCreatorRole(MigrationHelpers helpers) {
        this.helpers = helpers;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-05-05T17:57:00Z");
    }

    @Override
    public void upgrade() {
        helpers.ensureBuiltinRole(
                "Report Creator",
                "Grants creating reports and read access to dashboards and users (built-in)",
                Set.of(ReportRestPermissions.REPORT_CREATE, "dashboards:read", "users:list"));
    }
}

package org.zennoren.plugins.securityapp.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.List;

import org.graylog2.migrations.Migration;
import org.graylog2.migrations.MigrationHelpers;

/**
 * Removes the built-in roles of the Sigma rule repositories. Their grants (sigma_repository:*)
 * belong to the "Sigma Rule Reader" and "Sigma Rule Manager" roles, which cover rules and
 * repositories together. A role that is not there is skipped.
 */
public class V20230420151000_RemoveRepositoryRoles extends Migration {
    static final List<String> REPOSITORY_ROLES = List.of("Sigma Repository Reader", "Sigma Repository Manager");

    private final MigrationHelpers helpers;

    @Inject
    public V20230420151000_RemoveRepositoryRoles(MigrationHelpers helpers) {
        this.helpers = helpers;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-04-20T15:10:00Z");
    }

    @Override
    public void upgrade() {
        REPOSITORY_ROLES.forEach(helpers::removeBuiltinRole);
    }
}

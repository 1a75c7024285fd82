/*
 * Ensures two built-in roles exist through MigrationHelpers.ensureBuiltinRole. The manager role
 * gets whatever ArchiveRestPermissions.allPermissions returns at run time, and the viewer role
 * gets only archive:read and archivelicense:read. upgrade has no early exit, so both calls are
 * made on every run.
 */
package org.zennoren.plugins.archive.migrations;

import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.zennoren.plugins.archive.rest.ArchiveRestPermissions;
import org.graylog2.migrations.Migration;
import org.graylog2.migrations.MigrationHelpers;

public class V20170328140000_CreateArchiveRoles extends Migration {

    private ArchiveRestPermissions archiveRestPermissions;
    private final MigrationHelpers helpers;

    @Inject
    public V20170328140000_CreateArchiveRoles(ArchiveRestPermissions archiveRestPermissions, MigrationHelpers helpers) {
        this.helpers = helpers;
        this.archiveRestPermissions = archiveRestPermissions;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2017-03-28T14:00:00Z");
    }

    @Override
    public void upgrade() {
        // The manager's permission set is computed when upgrade runs, so it follows the
        // permissions ArchiveRestPermissions reports at that moment.
        helpers.ensureBuiltinRole("Archive Manager",
                "Grants full control over the archive configuration and management (built-in)",
                archiveRestPermissions.allPermissions());

        helpers.ensureBuiltinRole("Archive Viewer",
                "Grants read access to the archive catalog (built-in)",
                ImmutableSet.of(
                        "archive:read",
                        "archivelicense:read"
                ));
    }
}

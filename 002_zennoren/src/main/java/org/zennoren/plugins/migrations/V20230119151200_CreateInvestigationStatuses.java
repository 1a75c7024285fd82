/*
 * Walks DEFAULT_STATUSES in order and looks each one up by its text before saving it, so the check
 * is made per status. If only "Closed" is missing, only "Closed" is saved again and the other two
 * are skipped.
 */
package org.zennoren.plugins.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.List;

import org.zennoren.plugins.securityapp.investigations.model.DBStatusService;
import org.zennoren.plugins.securityapp.investigations.model.Status;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the default investigation statuses. Statuses that already exist are left alone, so the
 * migration can run again without creating duplicates.
 */
public class V20230119151200_CreateInvestigationStatuses extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20230119151200_CreateInvestigationStatuses.class);
    /**
     * Public and immutable; the order of this list is the order in which missing statuses are
     * saved.
     */
    public static final List<String> DEFAULT_STATUSES = List.of("Open", "In Progress", "Closed");

    private final DBStatusService dbStatusService;

    @Inject
    public V20230119151200_CreateInvestigationStatuses(DBStatusService dbStatusService) {
        this.dbStatusService = dbStatusService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-01-19T15:12:00Z");
    }

    @Override
    public void upgrade() {
        for (String status : DEFAULT_STATUSES) {
            // The lookup and the save are two separate calls made for each status in turn. A
            // status that is found is skipped without logging; only statuses actually created are
            // logged, and at debug level.
            if (dbStatusService.getByValue(status).isEmpty()) {
                dbStatusService.save(Status.builder().status(status).build());
                LOG.debug("Created investigation status <{}>", status);
            }
        }
    }
}

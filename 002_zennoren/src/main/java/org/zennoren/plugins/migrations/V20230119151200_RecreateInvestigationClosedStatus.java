package org.zennoren.plugins.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.zennoren.plugins.securityapp.investigations.model.DBStatusService;
import org.zennoren.plugins.securityapp.investigations.model.Status;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings back the "Closed" status when it was deleted: archiving an investigation sets it, and it
 * can be neither renamed nor deleted.
 */
public class V20230119151200_RecreateInvestigationClosedStatus extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20230119151200_RecreateInvestigationClosedStatus.class);
    public static final String CLOSED = "Closed";

    private final DBStatusService dbStatusService;

    @Inject
    public V20230119151200_RecreateInvestigationClosedStatus(DBStatusService dbStatusService) {
        this.dbStatusService = dbStatusService;
    }

    @Override
    public ZonedDateTime createdAt() {
        // One second after the statuses are created, so it runs after them.
        return ZonedDateTime.parse("2023-01-19T15:12:01Z");
    }

    @Override
    public void upgrade() {
        if (dbStatusService.getByValue(CLOSED).isEmpty()) {
            dbStatusService.save(Status.builder().status(CLOSED).build());
            LOG.info("Recreated the investigation status <{}>", CLOSED);
        }
    }
}

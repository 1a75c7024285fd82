/*
 * Hourly leader-only job that enforces archive retention. It reads the retention days from
 * ArchiveConfigProvider and selects catalog entries created before the cutoff. For each entry it
 * resolves the stored backend config into an ArchiveBackend, deletes the archive there, removes
 * its catalog entries, and sends an audit event. A failed entry is logged and audited as a failure
 * without stopping the loop. Entries whose backend config is missing are skipped.
 */
package org.zennoren.plugins.archive.deletion;

import com.google.common.collect.ImmutableMap;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;


import org.zennoren.plugins.archive.audit.ArchiveAuditEventTypes;
import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.backends.ArchiveBackendService;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.plugin.periodical.Periodical;
import org.graylog2.plugin.system.NodeId;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes archives older than the configured retention time (in days), from their backend and from
 * the catalog. A retention time of 0 (RETENTION_TIME_INFINITE) keeps archives forever. Runs on the
 * leader only, once an hour.
 */
public class ArchiveDeletionPeriodical extends Periodical {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiveDeletionPeriodical.class);

    private final ArchiveConfigProvider archiveConfigProvider;
    private final ArchiveMetadataService metadataService;
    private final ArchiveBackendService backendService;
    private final ArchiveBackendFactory backendFactory;
    private final AuditEventSender auditEventSender;
    private final NodeId nodeId;

    @Inject
    public ArchiveDeletionPeriodical(ArchiveConfigProvider archiveConfigProvider,
                                     ArchiveMetadataService metadataService,
                                     ArchiveBackendService backendService,
                                     ArchiveBackendFactory backendFactory,
                                     AuditEventSender auditEventSender,
                                     NodeId nodeId) {
        this.archiveConfigProvider = archiveConfigProvider;
        this.metadataService = metadataService;
        this.backendService = backendService;
        this.backendFactory = backendFactory;
        this.auditEventSender = auditEventSender;
        this.nodeId = nodeId;
    }

    @Override
    public void doRun() {
        final ArchiveConfig config = archiveConfigProvider.get();
        // The comparison is <=, so a negative retention also counts as infinite and deletes
        // nothing.
        if (config.retentionTime() <= ArchiveConfig.RETENTION_TIME_INFINITE) {
            LOG.debug("Archive retention is infinite, not deleting any archives");
            return;
        }
        // The cutoff is in UTC. With a retention of 30, the cutoff is now minus 30 days.
        final DateTime cutoff = DateTime.now(DateTimeZone.UTC).minusDays(config.retentionTime());
        int deleted = 0;
        // Filters.lt is strict, so an entry created exactly at the cutoff is kept until the next
        // run.
        for (final CatalogEntryDTO entry : metadataService.findByQuery(Filters.lt("created_at", cutoff.toDate()))) {
            // A backend that no longer exists leaves its entries alone; they are removed with the
            // backend.
            final ArchiveBackend backend = backendService.get(entry.backendId()).map(backendFactory::create).orElse(null);
            // get also returns empty for an id that is not a valid ObjectId, so such entries are
            // skipped here too.
            if (backend == null) {
                LOG.debug("Skipping archive <{}>: backend <{}> not found", entry.archiveId(), entry.backendId());
                continue;
            }
            try {
                LOG.info("Deleting archive <{}> of index <{}> created at {}: older than {} days",
                        entry.archiveId(), entry.indexName(), entry.createdAt(), config.retentionTime());
                // The backend is deleted before the catalog entry. If the backend deletion throws,
                // the entry stays in the catalog and is picked up again on the next run.
                backend.deleteArchive(entry);
                // This removes every catalog entry with this backend and archive id, not only the
                // entry being iterated.
                metadataService.deleteByBackendAndArchiveId(entry.backendId(), entry.archiveId());
                auditEventSender.success(AuditActor.system(nodeId), ArchiveAuditEventTypes.ARCHIVE_DELETE,
                        ImmutableMap.of("archiveId", entry.archiveId(), "backendId", entry.backendId()));
                deleted++;
            } catch (Exception e) {
                // One failing archive does not stop the run; the remaining entries are still
                // processed.
                LOG.error("Failed to delete archive <{}>", entry.archiveId(), e);
                auditEventSender.failure(AuditActor.system(nodeId), ArchiveAuditEventTypes.ARCHIVE_DELETE,
                        ImmutableMap.of("archiveId", entry.archiveId(), "backendId", entry.backendId()));
            }
        }
        if (deleted > 0) {
            LOG.info("Deleted {} archives older than {}", deleted, cutoff);
        }
    }

    @Override
    public boolean runsForever() {
        // Returning false makes the scheduler run doRun repeatedly at the period below instead of
        // once.
        return false;
    }

    @Override
    public boolean stopOnGracefulShutdown() {
        return true;
    }

    @Override
    public boolean masterOnly() {
        // Runs only on the leader node, so two nodes never delete the same archives at the same
        // time.
        return true;
    }

    @Override
    public boolean startOnThisNode() {
        return true;
    }

    @Override
    public boolean isDaemon() {
        return true;
    }

    @Override
    public int getInitialDelaySeconds() {
        // The first run starts 60 seconds after the node starts.
        return 60;
    }

    @Override
    public int getPeriodSeconds() {
        // Runs every 3600 seconds, so an archive can outlive its retention by up to about an hour.
        return 3600;
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }
}

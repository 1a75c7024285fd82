/*
 * Rebuilds the archive catalog by walking each configured archive backend, loading the JSON
 * metadata of every archive found there, and inserting a database catalog entry for any archive
 * the database lacks. Entries already in the database are only compared, and a mismatch is logged
 * rather than written. run drives the per-backend loop, and doRun does the per-archive work. doRun
 * updates the shared atomic counters and current archive id, which getProgress and
 * getCurrentArchive read from another thread. The instance joins the event bus on construction so
 * a server HALTING event sets the cancel flag. The flag is never reset and run leaves the bus when
 * it ends, so an instance supports a single run.
 */
package org.zennoren.plugins.archive.job;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.backends.ArchiveBackendService;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.db.dto.DtoConverter;
import org.zennoren.plugins.archive.metadata.json.JsonMetadataLoader;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.lifecycles.Lifecycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildCatalogJob {
    private static final Logger LOG = LoggerFactory.getLogger(BuildCatalogJob.class);

    private final EventBus eventBus;
    private final ArchiveMetadataService metadataService;
    private final JsonMetadataLoader.Factory metadataLoaderFactory;
    private final ArchiveBackendService backendService;
    private final ArchiveBackendFactory backendFactory;

    /**
     * Checked before each archive in doRun and never cleared, so once set, every later backend in
     * the same run also stops at its first archive.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean();
    /**
     * Summed across backends as each doRun adds its archive count, so progress is measured against
     * the archives found so far, not a grand total.
     */
    private final AtomicLong totalArchives = new AtomicLong();
    private final AtomicLong processedArchives = new AtomicLong();
    /**
     * Shown in the job info; reads "n/a" until the first archive is reached and keeps the last id
     * after the run ends.
     */
    private final AtomicReference<String> currentArchive = new AtomicReference<>("n/a");

    public String getCurrentArchive() {
        return currentArchive.get();
    }

    public interface Factory {
        BuildCatalogJob create();
    }

    @Inject
    public BuildCatalogJob(final EventBus eventBus,
                           final ArchiveMetadataService metadataService,
                           final JsonMetadataLoader.Factory metadataLoaderFactory,
                           ArchiveBackendFactory backendFactory, final ArchiveBackendService backendService) {
        this.eventBus = eventBus;
        this.metadataService = metadataService;
        this.metadataLoaderFactory = metadataLoaderFactory;
        this.backendFactory = backendFactory;
        this.backendService = backendService;

        // Registering here lets handleServerShutdown receive Lifecycle events while run is
        // working; run removes the registration in its finally block.
        eventBus.register(this);
    }

    @Subscribe
    public void handleServerShutdown(Lifecycle lifecycle) {
        // Every other lifecycle state is ignored.
        if (lifecycle == Lifecycle.HALTING) {
            LOG.warn("Server is shutting down, stopping current catalog rebuild process!");
            cancel();
        }
    }

    public void run() {
        try {
            // Backends are processed one after another; an IOException while reading one is logged
            // inside doRun and the loop continues with the next.
            for (ArchiveBackendConfig config : backendService.getAll()) {
                LOG.info("Rebuilding backend <{}>", config.title());

                doRun(backendFactory.create(config));
            }
        } finally {
            // Unregisters even if a backend throws, so the finished job no longer receives
            // shutdown events.
            eventBus.unregister(this);
        }
    }

    private void doRun(ArchiveBackend backend) {
        try {
            final JsonMetadataLoader jsonMetadataLoader = metadataLoaderFactory.create(backend);

            Collection<IndexArchiveMetadata> metadataCollection = jsonMetadataLoader.loadAll();
            // Added before any archive is handled so getProgress has a denominator; the debug line
            // below prints this running total across backends, not this backend's count alone.
            totalArchives.addAndGet(metadataCollection.size());

            LOG.debug("Syncing {} archives' metadata from {} to database", totalArchives, backend.outputRootPath());
            for (final IndexArchiveMetadata indexArchiveMetadata : metadataCollection) {
                try {
                    // Returning here still runs the finally below, so the archive that saw the
                    // cancellation is counted as processed.
                    if (cancelRequested.get()) {
                        return;
                    }
                    currentArchive.set(indexArchiveMetadata.archiveId());
                    final CatalogEntryDTO diskEntry = DtoConverter.toDbDto(indexArchiveMetadata, backend.id());
                    // Looked up by the pair of backend id and archive id, so the same archive id
                    // under another backend is a separate entry.
                    final Optional<CatalogEntryDTO> optionalEntry = metadataService.findByBackendAndArchiveId(backend.id(), indexArchiveMetadata.archiveId());

                    if (optionalEntry.isPresent()) {
                        final CatalogEntryDTO catalogEntry = optionalEntry.get();
                        // The stored entry is stripped of its id before comparing, so only the
                        // metadata fields decide whether the two differ.
                        if (!diskEntry.equals(catalogEntry.withoutId())) {
                            // TODO this is an odd branch: maybe we should still save this thing, replacing the archive with the one on disk?
                            LOG.warn("Archive metadata differs between existing catalog and archive on disk for archive {}",
                                    diskEntry.archiveId());
                        }
                    } else {
                        try {
                            // A failed save is logged and skipped so one bad entry does not stop
                            // the scan.
                            metadataService.save(diskEntry);
                        } catch (Exception e) {
                            LOG.error("Unable to save new archive catalog entry!", e);
                        }
                    }
                } finally {
                    // Counted whether the archive was inserted, matched, found to differ, or
                    // failed to save.
                    processedArchives.incrementAndGet();
                }
            }
        } catch (IOException e) {
            // A read failure abandons this backend only; run moves on to the next one.
            LOG.error("Unable to read archive directory.", e);
        }
    }

    // TODO: We may want to interrupt reading archive from disk in case cancel() is called.
    void cancel() {
        // Only sets the flag: a metadata load already in progress still completes, and the loop
        // stops before its next archive.
        cancelRequested.set(true);
    }

    int getProgress() {
        // Both counters grow as backends are scanned, so the value can drop: 10 of 10 done on
        // backend A gives 100, then backend B adding 5 archives gives 10 of 15, about 67.
        return Tools.percentageOfRounded(totalArchives.get(), processedArchives.get());
    }
}

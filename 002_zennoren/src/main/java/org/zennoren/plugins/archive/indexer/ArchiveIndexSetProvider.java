/*
 * Turns the stored restored-archive config into a read-only index set, or yields empty when no
 * config is stored.
 */
package org.zennoren.plugins.archive.indexer;

import jakarta.inject.Inject;

import java.util.Optional;

import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.MongoIndexSet;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The index set that restored archives are written to, built from its cluster config. Empty while
 * there is no such config yet (it is created by a migration).
 */
public class ArchiveIndexSetProvider {
    /**
     * Restored indices take the restore template provider's type, which extends the message index
     * template provider, so they are created with message index mappings.
     */
    static final String INDEX_TEMPLATE_TYPE = RestoreIndexTemplateProvider.RESTORE_TEMPLATE_TYPE;

    private final ArchiveIndexSetService archiveIndexSetService;
    private final MongoIndexSet.Factory indexSetFactory;

    @Inject
    public ArchiveIndexSetProvider(ArchiveIndexSetService archiveIndexSetService, MongoIndexSet.Factory indexSetFactory) {
        this.archiveIndexSetService = archiveIndexSetService;
        this.indexSetFactory = indexSetFactory;
    }

    public Optional<IndexSet> get() {
        // Builds a fresh index set on each call from the current config, using only its prefix,
        // shards, replicas and analyzer. The set is marked not writable, and its creation date is
        // the time of the call, so two calls give sets with different creation dates.
        return archiveIndexSetService.getArchiveIndexSetConfig().map(config -> indexSetFactory.create(IndexSetConfig.builder()
                .title("Restored Archives")
                .description("Indices of restored archives")
                .indexPrefix(config.indexPrefix())
                .shards(config.shards())
                .replicas(config.replicas())
                .indexAnalyzer(config.indexAnalyzer())
                .indexTemplateType(INDEX_TEMPLATE_TYPE)
                .isWritable(false)
                .creationDate(DateTime.now(DateTimeZone.UTC))
                .build()));
    }
}

/*
 * Writes asset history entries to the history stream's index in bulk requests. index and
 * batchIndex check the license, then split the incoming assets into sets of at most
 * indexBatchSize. Each set goes to bulkIndex, which builds entries through AssetHistoryFactory and
 * sends them to the stream's write alias. The stream ID is read lazily from cluster config, so
 * HistoryIndexStreamCreator must have stored it before the first write.
 */
package org.zennoren.plugins.securityapp.asset.history;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.graylog2.database.NotFoundException;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.messages.IndexingRequest;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.messages.MessagesAdapter;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.streams.StreamService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class IndexedAssetHistoryService {
    private static final Logger LOG = LoggerFactory.getLogger(IndexedAssetHistoryService.class);
    /**
     * Memoized, so cluster config is read on first use and the ID is then kept for the life of the
     * service.
     */
    private final Supplier<String> streamId;
    private final StreamService streamService;
    private final MessagesAdapter messagesAdapter;
    private final AssetHistoryFactory assetHistoryFactory;
    private final SecurityLicenseChecker licenseChecker;
    private final Integer indexBatchSize;

    @Inject
    public IndexedAssetHistoryService(final ClusterConfigService clusterConfigService,
                                      final StreamService streamService,
                                      final MessagesAdapter messagesAdapter,
                                      final AssetHistoryFactory assetHistoryFactory,
                                      final SecurityLicenseChecker licenseChecker,
                                      @Named("assets_history_index_batch_size") final Integer indexBatchSize) {
        this.streamId = Suppliers.memoize(() -> {
            final AssetHistoryStreamConfig assetHistoryStreamConfig = clusterConfigService.get(AssetHistoryStreamConfig.class);
            return assetHistoryStreamConfig.streamId();
        });
        this.streamService = streamService;
        this.messagesAdapter = messagesAdapter;
        this.assetHistoryFactory = assetHistoryFactory;
        this.licenseChecker = licenseChecker;
        this.indexBatchSize = indexBatchSize;
    }

    public void index(AssetDto asset, HistoryAction action, HistorySource source) {
        batchIndex(Stream.of(asset), action, source);
    }

    /**
     * With a batch size of 100 and 250 distinct assets, the loop sends two full batches and the
     * final check sends the last 50. Because the batch is a HashSet, equal DTOs count once. A size
     * of zero never matches, so everything goes in the final flush, and a negative size makes the
     * HashSet constructor throw.
     */
    public void batchIndex(final Stream<AssetDto> assets, HistoryAction action, HistorySource source) {
        if (!licenseChecker.hasValidLicense()) {
            LOG.warn("Asset History entries were not written due to missing Security License.");
            return;
        }
        LOG.debug("Batch indexing assets for [{}/{}].", action, source);
        // The try-with-resources block closes the caller's stream once it has been consumed, even
        // if indexing throws.
        try (assets) {
            Set<AssetDto> batch = new HashSet<>(indexBatchSize);
            assets.forEach(asset -> {
                batch.add(asset);
                if (batch.size() == indexBatchSize) {
                    bulkIndex(batch, action, source);
                    batch.clear();
                }
            });
            if (!batch.isEmpty()) {
                bulkIndex(batch, action, source);
            }
        }
    }

    private void bulkIndex(final Set<AssetDto> assets, final HistoryAction action, final HistorySource source) {
        LOG.debug("Bulk indexing [{}] assets.", assets.size());
        // Entries that compare equal, which means the same id and timestamp, collapse in this set.
        var messagesToIndex = assets.stream()
                .map(assetDto -> assetHistoryFactory.create(assetDto, streamId.get(), action, source))
                .collect(Collectors.toSet());

        // These IDs are used only in the log messages below.
        var assetIds = assets.stream().map(AssetDto::id).collect(Collectors.toSet());

        try {
            final IndexSet indexSet;
            try {
                // The stream is loaded for every batch. A missing stream becomes a JAX-RS
                // NotFoundException, and the outer catch logs it.
                indexSet = streamService.load(streamId.get()).getIndexSet();
            } catch (NotFoundException e) {
                throw new jakarta.ws.rs.NotFoundException("Unable to find asset history stream.");
            }
            final List<IndexingRequest> requestList = messagesToIndex.stream().map(d -> {
                // Writing through the write alias sends documents to whichever index is currently
                // active in the index set.
                return IndexingRequest.create(indexSet.getWriteIndexAlias(), d);
            }).toList();
            final IndexingResults results = messagesAdapter.bulkIndex(requestList);
            // Per-document failures come back in the results rather than as an exception, so they
            // are logged here and not thrown.
            if (!results.errors().isEmpty()) {
                LOG.error(f("A problem occurred indexing asset history for [%s]. Errors: %s.", assetIds, results.errors()));
            }
        } catch (Exception e) {
            LOG.error(f("A problem occurred indexing asset history for [%s].", assetIds), e);
        }
    }
}

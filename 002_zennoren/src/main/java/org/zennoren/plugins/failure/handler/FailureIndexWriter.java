/*
 * Each call to write looks up the failure index set by the prefix taken from the module
 * configuration. It turns each failure into a FailureDocument with a random UUID and a field map,
 * and sends all of them in one bulk request to the set's write alias. The prefix is read once, in
 * the constructor, but the index set is looked up on every write, so a set created after startup
 * is still found. The three enterprise failure handlers share this one singleton.
 */
package org.zennoren.plugins.failure.handler;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.zennoren.failure.Failure;
import org.zennoren.plugins.failure.EnterpriseFailureHandlerModuleConfig;
import org.zennoren.plugins.failure.config.EnterpriseFailureHandlerConfig;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.indexer.indexset.MongoIndexSet;
import org.graylog2.indexer.messages.Indexable;
import org.graylog2.indexer.messages.IndexingRequest;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.messages.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes failures as documents into the failure index set (the one whose prefix is
 * enterprise_failure_handler_index_prefix), through its write alias. The failed message's own fields
 * go along only when the configuration says to persist failed messages.
 */
@Singleton
public class FailureIndexWriter {
    private static final Logger LOG = LoggerFactory.getLogger(FailureIndexWriter.class);

    private final IndexSetService indexSetService;
    private final MongoIndexSet.Factory indexSetFactory;
    private final Messages messages;
    private final String indexPrefix;

    @Inject
    public FailureIndexWriter(IndexSetService indexSetService,
                              MongoIndexSet.Factory indexSetFactory,
                              Messages messages,
                              EnterpriseFailureHandlerModuleConfig moduleConfig) {
        this.indexSetService = indexSetService;
        this.indexSetFactory = indexSetFactory;
        this.messages = messages;
        this.indexPrefix = moduleConfig.getIndexPrefix();
    }

    /** The results of the bulk request; empty when the failure index set does not exist. */
    public IndexingResults write(List<Failure> failures, EnterpriseFailureHandlerConfig config) {
        // Queries the index sets by their "index_prefix" field and wraps a match in a
        // MongoIndexSet.
        final Optional<IndexSet> indexSet = indexSetService.findOne(Filters.eq("index_prefix", indexPrefix)).map(indexSetFactory::create);
        // Without a matching set nothing is sent. The warning gives the number of failures lost,
        // and empty results go back to the caller.
        if (indexSet.isEmpty()) {
            LOG.warn("No failure index set with prefix <{}>: {} failures are not stored", indexPrefix, failures.size());
            return IndexingResults.empty();
        }
        // Writing through the write alias sends the documents to whichever index it currently
        // points at.
        final String index = indexSet.get().getWriteIndexAlias();
        // Each document gets a fresh random id, so two failures of the same message become two
        // separate documents. The ids do not come from the message.
        final List<IndexingRequest> requests = failures.stream()
                .map(failure -> IndexingRequest.create(index, new FailureDocument(UUID.randomUUID().toString(), fields(failure, config))))
                .toList();
        final IndexingResults results = messages.bulkIndexRequests(requests, true);
        // Only the first error's message is logged, together with the error count. Nothing is
        // retried here, and the full results go to the caller.
        if (!results.errors().isEmpty()) {
            LOG.warn("{} of {} failures couldn't be written to <{}>: {}", results.errors().size(), failures.size(), index,
                    results.errors().getFirst().error().errorMessage());
        }
        return results;
    }

    /**
     * Builds a new HashMap for each failure, so field order is not kept. failure_cause,
     * failure_details, message, timestamp and source_message_id are always put, even when null.
     */
    static Map<String, Object> fields(Failure failure, EnterpriseFailureHandlerConfig config) {
        final Map<String, Object> fields = new HashMap<>();
        // The English locale makes lowercasing independent of the server's locale. For example,
        // INDEXING always becomes "indexing".
        fields.put("failure_type", failure.failureType().name().toLowerCase(java.util.Locale.ENGLISH));
        fields.put("failure_cause", failure.failureCause());
        fields.put("failure_details", failure.failureDetails());
        fields.put("message", failure.message());
        fields.put("timestamp", failure.failureTimestamp());
        fields.put("source_message_id", failure.messageId());
        // target_index is added only when the failure names one. Otherwise the key is absent
        // rather than null.
        if (failure.targetIndex() != null) {
            fields.put("target_index", failure.targetIndex());
        }
        // The failed message is included only when both the configuration allows it and the
        // failure carries one.
        if (config.persistFailedMessage() && failure.failedMessage() != null) {
            fields.put("failed_message", failure.failedMessage());
        }
        return fields;
    }

    /** One failure as a document of the failure index. */
    public record FailureDocument(String id, Map<String, Object> fields) implements Indexable {
        @Override
        public String getId() {
            return id;
        }
    }
}

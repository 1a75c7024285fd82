/*
 * Creates or reuses the index sets and streams kept for internal use. setupNonDeletableIndexSet
 * and setupSystemIndexSet differ only in the scope string they pass to setupIndexSet.
 * setupIndexSet first looks up a config by index prefix and only when none exists builds,
 * validates and saves a new one. Either way the config is wrapped through MongoIndexSet.Factory.
 * createSystemStream then binds an immutable-scope stream to such an index set, so the index set
 * must be set up first and its config must carry an id.
 */
package org.zennoren.plugins.securityapp.util;

import com.mongodb.client.model.Filters;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Objects;
import java.util.Optional;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetConfigFactory;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.indexer.indexset.MongoIndexSet;
import org.graylog2.indexer.indexset.validation.IndexSetValidator;
import org.graylog2.plugin.database.ValidationException;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.streams.StreamImpl;
import org.graylog2.streams.StreamService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamCreationUtils {
    private static final Logger LOG = LoggerFactory.getLogger(StreamCreationUtils.class);

    private final MongoIndexSet.Factory mongoIndexSetFactory;
    private final IndexSetService indexSetService;
    private final IndexSetValidator indexSetValidator;
    private final StreamService streamService;
    private final IndexSetConfigFactory indexSetConfigFactory;

    @Inject
    public StreamCreationUtils(
            MongoIndexSet.Factory mongoIndexSetFactory,
            IndexSetService indexSetService,
            IndexSetValidator indexSetValidator,
            StreamService streamService,
            IndexSetConfigFactory indexSetConfigFactory
    ) {
        this.mongoIndexSetFactory = mongoIndexSetFactory;
        this.indexSetService = indexSetService;
        this.indexSetValidator = indexSetValidator;
        this.streamService = streamService;
        this.indexSetConfigFactory = indexSetConfigFactory;
    }

    /**
     * The match is on the index_prefix field alone, so the prefix serves as the identity of these
     * index sets; an empty Optional means no config has that prefix.
     */
    public Optional<IndexSetConfig> getIndexSetConfig(String indexPrefix) {
        final Bson query = Filters.eq("index_prefix", indexPrefix);
        return indexSetService.findOne(query);
    }

    public IndexSet setupNonDeletableIndexSet(String indexSetTitle, String indexSetDescription, String indexPrefix, String indexTemplateType) {
        return setupIndexSet(indexSetTitle, indexSetDescription, indexPrefix, indexTemplateType, "GRAYLOG_NONDELETEABLE_SCOPE");
    }

    public IndexSet setupSystemIndexSet(String indexSetTitle, String indexSetDescription, String indexPrefix, String indexTemplateType) {
        return setupIndexSet(indexSetTitle, indexSetDescription, indexPrefix, indexTemplateType, "GRAYLOG_IMMUTABLE_SCOPE");
    }

    private IndexSet setupIndexSet(String indexSetTitle,
                                   String indexSetDescription,
                                   String indexPrefix,
                                   String indexTemplateType,
                                   String scope) {
        // When a config with this prefix already exists it is reused as is, so the title,
        // description, template type and scope passed in have no effect on later calls.
        final Optional<IndexSetConfig> optionalIndexSetConfig = getIndexSetConfig(indexPrefix);
        if (optionalIndexSetConfig.isPresent()) {
            return mongoIndexSetFactory.create(optionalIndexSetConfig.get());
        }

        // Starts from the factory defaults and overrides the identity fields. The template name is
        // derived from the prefix, e.g. prefix "foo" gives "foo-template".
        final IndexSetConfig.Builder indexSetConfigBuilder =
                indexSetConfigFactory.createDefault()
                        .scope(scope)
                        .title(indexSetTitle)
                        .description(indexSetDescription)
                        .isWritable(true)
                        .isRegular(false)
                        .indexPrefix(indexPrefix)
                        .indexTemplateName(indexPrefix + "-template");

        // A null template type keeps whatever createDefault() set.
        if (indexTemplateType != null) {
            indexSetConfigBuilder.indexTemplateType(indexTemplateType);
        }

        final IndexSetConfig indexSetConfig = indexSetConfigBuilder.build();
        // Validation runs before save, so an invalid config throws an unchecked RuntimeException
        // carrying the violation message and nothing is persisted.
        final Optional<IndexSetValidator.Violation> violation = indexSetValidator.validate(indexSetConfig);
        if (violation.isPresent()) {
            throw new RuntimeException(violation.get().message());
        }
        // The config returned by save, not the one built above, is logged and wrapped.
        final IndexSetConfig savedIndexSet = indexSetService.save(indexSetConfig);
        LOG.info("Successfully created index-set <{}/{}>", savedIndexSet.id(), savedIndexSet.title());
        return mongoIndexSetFactory.create(savedIndexSet);
    }

    @Nonnull
    public Stream createSystemStream(String streamTitle, String streamDescription, @Nonnull IndexSet indexSet) {
        // The id is generated up front, so it is available for the error log even when save fails.
        final String id = new ObjectId().toHexString();

        // Builds an enabled, non-default stream in the immutable scope, created by "admin" with a
        // UTC timestamp and routed to the given index set. requireNonNull throws
        // NullPointerException with the given message when the index set's config has no id.
        final Stream stream = StreamImpl.builder()
                .id(id)
                .scope("GRAYLOG_IMMUTABLE_SCOPE")
                .title(streamTitle)
                .description(streamDescription)
                .disabled(false)
                .createdAt(DateTime.now(DateTimeZone.UTC))
                .creatorUserId("admin")
                .matchingType(Stream.MatchingType.DEFAULT)
                .removeMatchesFromDefaultStream(true)
                .indexSetId(Objects.requireNonNull(indexSet.getConfig().id(), "index set ID cannot be null"))
                .isDefault(false)
                .indexSet(indexSet)
                .build();

        // A ValidationException is only logged. The built stream is returned either way, so a
        // returned Stream does not prove it was persisted.
        try {
            streamService.save(stream);
            LOG.info("Successfully created stream <{}/{}>", stream.getId(), stream.getTitle());
        } catch (ValidationException e) {
            LOG.error("Couldn't create stream <{}/{}>! This is a bug!", id, streamTitle, e);
        }
        return stream;
    }
}

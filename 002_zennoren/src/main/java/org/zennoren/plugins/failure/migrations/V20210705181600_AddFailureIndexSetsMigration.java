/*
 * On upgrade, looks up an index set whose index_prefix equals the failure prefix read from the
 * module configuration and, when none matches, saves a new default index set configuration with
 * that prefix, the failures template type, writable and not regular. Because of that check, a
 * second run does nothing, and so does a set a user made with the same prefix. The prefix is read
 * once in the constructor, so a changed module configuration only counts for a new instance.
 */
package org.zennoren.plugins.failure.migrations;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.zennoren.plugins.failure.EnterpriseFailureHandlerModuleConfig;
import org.zennoren.plugins.failure.index.FailureIndexTemplateProvider;
import org.graylog2.indexer.indexset.IndexSetConfigFactory;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the index set that the failure handlers write to, with the configured prefix and the
 * "failures" template type. It takes no regular messages. An index set with that prefix that
 * exists already is kept.
 */
public class V20210705181600_AddFailureIndexSetsMigration extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20210705181600_AddFailureIndexSetsMigration.class);

    private final IndexSetService indexSetService;
    private final IndexSetConfigFactory indexSetConfigFactory;
    private final String indexPrefix;

    @Inject
    public V20210705181600_AddFailureIndexSetsMigration(IndexSetService indexSetService,
                                                        IndexSetConfigFactory indexSetConfigFactory,
                                                        EnterpriseFailureHandlerModuleConfig moduleConfig) {
        this.indexSetService = indexSetService;
        this.indexSetConfigFactory = indexSetConfigFactory;
        this.indexPrefix = moduleConfig.getIndexPrefix();
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2021-07-05T18:16:00Z");
    }

    @Override
    public void upgrade() {
        // Matching on index_prefix alone means any existing set with this prefix counts as the
        // failure index set, whatever its title or template type; it is neither created again nor
        // updated.
        if (indexSetService.findOne(Filters.eq("index_prefix", indexPrefix)).isPresent()) {
            return;
        }
        // createDefault supplies every setting not listed here; the builder calls only override
        // title, description, prefix, template type and the writable and regular flags.
        indexSetService.save(indexSetConfigFactory.createDefault()
                .title("Processing and Indexing Failures")
                .description("Stores the messages that failed processing or indexing")
                .indexPrefix(indexPrefix)
                .indexTemplateType(FailureIndexTemplateProvider.FAILURE_TEMPLATE_TYPE)
                .isWritable(true)
                .isRegular(false)
                .build());
        LOG.info("Created the failure index set with prefix <{}>", indexPrefix);
    }
}

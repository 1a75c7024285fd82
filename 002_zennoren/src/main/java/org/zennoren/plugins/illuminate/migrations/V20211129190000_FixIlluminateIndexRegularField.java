/*
 * Walks every stored index set and, for each whose template type is the Illuminate one but whose
 * regular flag is off, saves a copy with the flag turned on and logs its prefix. It writes no
 * completion record, and sets that are already regular are skipped, so another run changes
 * nothing.
 */
package org.zennoren.plugins.illuminate.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Illuminate index sets (template type "illuminate_content") hold regular messages and are created
 * as regular index sets. Sets that older installations stored without that flag get it.
 */
public class V20211129190000_FixIlluminateIndexRegularField extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20211129190000_FixIlluminateIndexRegularField.class);
    /**
     * The later template-fixing migration in this package also reads this constant and gives index
     * sets this type, so a change here affects both migrations.
     */
    static final String ILLUMINATE_TEMPLATE_TYPE = "illuminate_content";

    private final IndexSetService indexSetService;

    @Inject
    public V20211129190000_FixIlluminateIndexRegularField(IndexSetService indexSetService) {
        this.indexSetService = indexSetService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2021-11-29T19:00:00Z");
    }

    @Override
    public void upgrade() {
        for (IndexSetConfig config : indexSetService.findAll()) {
            // An index set with no template type yields an empty optional, which fails the filter,
            // so such sets are never changed here.
            if (config.indexTemplateType().filter(ILLUMINATE_TEMPLATE_TYPE::equals).isPresent() && !config.isRegular()) {
                indexSetService.save(config.toBuilder().isRegular(true).build());
                LOG.info("Marked Illuminate index set <{}> as regular", config.indexPrefix());
            }
        }
    }
}

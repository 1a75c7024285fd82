package org.zennoren.plugins.securityapp.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.registry.IndexSetRegistry;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security events carry risk scores and associated assets, which the events index template maps.
 * An index keeps the mapping it was created with, so each events index set starts a new write index
 * to take the current template. A set that cannot be cycled is logged and left as it is.
 */
public class V20240130141000_UpdateEventsIndexMapping extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20240130141000_UpdateEventsIndexMapping.class);
    static final String EVENTS_TEMPLATE_TYPE = "events";

    private final IndexSetRegistry indexSetRegistry;

    @Inject
    public V20240130141000_UpdateEventsIndexMapping(IndexSetRegistry indexSetRegistry) {
        this.indexSetRegistry = indexSetRegistry;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-01-30T14:10:00Z");
    }

    @Override
    public void upgrade() {
        for (IndexSet indexSet : indexSetRegistry.getAll()) {
            if (!indexSet.getConfig().indexTemplateType().map(EVENTS_TEMPLATE_TYPE::equals).orElse(false)) {
                continue;
            }
            try {
                indexSet.cycle();
                LOG.info("Cycled events index set <{}> to apply the current events mapping", indexSet.getIndexPrefix());
            } catch (RuntimeException e) {
                LOG.warn("Could not cycle events index set <{}>: {}", indexSet.getIndexPrefix(), e.getMessage());
            }
        }
    }
}

package org.zennoren.plugins.securityapp.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.asset.history.HistoryIndexStreamCreator;

/**
 * Sets up the asset history index set and stream. Without a Security license nothing is set up
 * here; HistoryIndexStreamCreator does it when a license is installed.
 */
public class V20250617151500_AddAssetHistoryIndexSetsAndStreams extends Migration {
    private final HistoryIndexStreamCreator historyIndexStreamCreator;

    @Inject
    public V20250617151500_AddAssetHistoryIndexSetsAndStreams(HistoryIndexStreamCreator historyIndexStreamCreator) {
        this.historyIndexStreamCreator = historyIndexStreamCreator;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-06-17T15:15:00Z");
    }

    @Override
    public void upgrade() {
        historyIndexStreamCreator.ensureExists();
    }
}

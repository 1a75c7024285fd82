/*
 * Turns a set of asset ids into a stream of stored assets and hands it to the indexed history
 * service as one batch tagged RISK_SCORE_SET with the caller's source. Each id is looked up on its
 * own through DBAssetService.get, and ids with no stored asset drop out through Optional::stream,
 * so the batch may be shorter than the id set.
 */
package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.securityapp.asset.history.HistoryAction;
import org.zennoren.plugins.securityapp.asset.history.HistorySource;
import org.zennoren.plugins.securityapp.asset.history.IndexedAssetHistoryService;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;

/**
 * Writes an asset history entry for each asset whose risk score was just stored. Assets deleted in
 * the meantime are skipped.
 */
public class AssetRiskHistoryWriter {
    private final DBAssetService dbAssetService;
    private final IndexedAssetHistoryService indexedAssetHistoryService;

    @Inject
    public AssetRiskHistoryWriter(DBAssetService dbAssetService, IndexedAssetHistoryService indexedAssetHistoryService) {
        this.dbAssetService = dbAssetService;
        this.indexedAssetHistoryService = indexedAssetHistoryService;
    }

    public void writeHistoryEntries(Set<String> assetIds, HistorySource source) {
        // An empty set returns here, so batchIndex is never called with nothing to index.
        if (assetIds.isEmpty()) {
            return;
        }
        indexedAssetHistoryService.batchIndex(
                assetIds.stream().map(dbAssetService::get).flatMap(Optional::stream),
                HistoryAction.RISK_SCORE_SET,
                source);
    }
}

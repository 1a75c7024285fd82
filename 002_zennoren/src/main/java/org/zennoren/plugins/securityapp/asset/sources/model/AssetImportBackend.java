package org.zennoren.plugins.securityapp.asset.sources.model;

import org.zennoren.plugins.securityapp.asset.history.HistorySource;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResult;

/**
 * Fetches the assets of one import from its source. Nothing is stored here; the import service
 * merges and saves what it returns.
 */
public interface AssetImportBackend {
    AssetImportResult fetchAssetImport();

    /**
     * What the asset history names as the origin of the assets this backend imports.
     */
    HistorySource getHistorySource();

    interface Factory<T extends AssetImportBackend> {
        T create(AssetImportBackendDto importBackendDto, AssetSourceBackendDto sourceBackendDto);
    }
}

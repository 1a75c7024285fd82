package org.zennoren.plugins.securityapp.asset.sources.model;

/**
 * Holds the source and the import that an import backend works for.
 */
public abstract class AbstractAssetImportBackend implements AssetImportBackend {
    protected final AssetSourceBackendDto sourceBackendDto;
    protected final AssetImportBackendDto importBackendDto;

    protected AbstractAssetImportBackend(AssetSourceBackendDto sourceBackendDto, AssetImportBackendDto importBackendDto) {
        this.sourceBackendDto = sourceBackendDto;
        this.importBackendDto = importBackendDto;
    }
}

package org.zennoren.plugins.securityapp.asset.sources.model;

/**
 * A configured asset source that can be reached: the import backends of the source fetch their
 * assets through the same connection.
 */
public interface AssetSourceBackend {
    /**
     * Connects and signs in to the source; fails with the reason when that does not work.
     */
    void testConnection() throws Exception;

    interface Factory<T extends AssetSourceBackend> {
        T create(AssetSourceBackendDto sourceBackendDto);
    }
}

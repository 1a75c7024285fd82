package org.zennoren.plugins.securityapp.asset.scheduling;

/**
 * Something that syncs on a schedule of its own (an asset import, a vulnerability scanner).
 */
public interface AssetSyncEntity {
    String id();

    String title();

    ScheduledImportConfig scheduledConfig();

    default boolean scheduleEnabled() {
        return scheduledConfig().enabled();
    }
}

/*
 * Declares the storage operations for BundleRecord. They cover reading one or all bundles, looking
 * one up by version, saving and deleting, and counting. They also cover switching bundle-level
 * flags and changing per-pack flags or ids inside one bundle. The filtering and grouping queries
 * over pack fields are declared here as well.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.github.zafarkhaja.semver.Version;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.zennoren.plugins.illuminate.rest.PackFilterOptions;

public interface BundleService {
    long delete(String bundleId);

    Stream<BundleRecord> streamUnusedBundles();

    Stream<BundleRecord> streamAll();

    List<Version> readAllVersions();

    Optional<BundleRecord> readOne(String id);

    BundleRecord save(BundleRecord bundleRecord);

    Optional<BundleRecord> readOneByVersion(String version);

    boolean versionExists(String version);

    Optional<BundleRecord> getActiveBundle();

    Optional<BundleRecord> getCachedBundle();

    Optional<BundleRecord> getPreviousBundle();

    boolean hasActiveBundle();

    void setCached(String bundleId);

    void disableActiveBundle();

    void enableBundle(String bundleId);

    void clearPreviousFlagOnAll();

    void markPrevious(String bundleId);

    /**
     * The two id sets choose processing packs and spotlight packs separately within the single
     * bundle named by bundleId.
     */
    void markPacksAsEnabled(String bundleId, Set<String> processingPackIds, Set<String> spotlightPackIds);

    void markPacksAsDisabled(String bundleId, Set<String> processingPackIds, Set<String> spotlightPackIds);

    void setContentPackIdForSpotlightPack(String bundleId, String spotlightPackId, String contentPackId);

    void markIndexUpdateAsExecuted(String bundleId, String migrationFileId);

    long countBundlesByVersion(String version);

    long countTotalBundles();

    PackFilterOptions distinctPackFieldValues(List<String> fields);

    Map<String, List<String>> getEnabledPacksByType();
}

package org.zennoren.plugins.illuminate.bundle.dao;

import com.github.zafarkhaja.semver.Version;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Storage for bundle records. Apart from save and delete, records are addressed by version, which
 * BundleManagementService keeps unique. At most one bundle is expected to be enabled, so
 * disableActiveBundle must run before enableBundle. Pack updates change only the listed packs and
 * are silent when the version or a pack id is not found.
 */
public interface BundleDao {

    /**
     * Reads a record by bundleId.
     *
     * @param bundleId to read
     * @return the record or empty object if not found
     */
    Optional<BundleRecord> readOne(String bundleId);

    /**
     * Save a new or existing record.
     *
     * @param record to save
     * @return the saved object, with id populated
     */
    BundleRecord save(BundleRecord record);

    /**
     * Delete an existing record.
     *
     * @param id of existing record
     * @return number of deleted elements
     */
    int delete(String id);

    /**
     * @return all existing bundle records
     */
    List<BundleRecord> readAll();

    /**
     * Read a single Bundle by its version.
     *
     * @param bundleVersion of Bundle to read
     * @return an Optional of BundleRecord, empty if not found
     */
    Optional<BundleRecord> readOneByVersion(String bundleVersion);


    /**
     * Return single active bundle.
     *
     * @return optional single active bundle.
     */
    Optional<BundleRecord> getActiveBundle();

    boolean hasActiveBundle();

    List<Version> readAllVersions();

    /**
     * Disable active bundle and all packs inside.
     */
    void disableActiveBundle();

    /**
     * Set enabled flag to the whole bundle (don't care about individual packs)
     * @param bundleVersion to set the enabled flag
     */
    void enableBundle(String bundleVersion);


    /**
     * Set enabled flag for packIds provided, doesn't affect any other packs (doesn't care nor
     * checks if other packs are enabled or not).
     * @param bundleVersion to affect.
     * @param processingPackIds to enable
     * @param spotlightPackIds to enable
     */
    void markPacksAsEnabled(String bundleVersion, Set<String> processingPackIds, Set<String> spotlightPackIds);

    /**
     * This method is providing the same functionality as {@link BundleDao#markPacksAsEnabled(String, Set, Set)} but
     * for disabling the packs.
     * @param bundleVersion to affect
     * @param processingPackIds to disable
     * @param spotlightPackIds to disable
     */
    void markPacksAsDisabled(String bundleVersion, Set<String> processingPackIds, Set<String> spotlightPackIds);

    void setContentPackIdForSpotlightPack(String bundleVersion, String spotlightPackId, String contentPackId);

    void markIndexUpdateAsExecuted(String bundleVersion, String indexUpdateId);

    /**
     * Fast count for duplicate detection
     *
     * @param bundleVersion to search for
     * @return count of all bundles with the provided version
     */
    long countBundlesByVersion(String bundleVersion);

    /**
     * @return Number of bundles available in the system.
     */
    long countTotalBundles();
}

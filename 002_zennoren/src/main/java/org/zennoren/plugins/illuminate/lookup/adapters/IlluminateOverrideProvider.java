package org.zennoren.plugins.illuminate.lookup.adapters;

import java.util.Map;
import java.util.Optional;

/**
 * Stores the values that replace entries of the Illuminate CSV data adapters, per data adapter id
 * and key.
 */
public interface IlluminateOverrideProvider {
    Optional<IlluminateCSVFileOverrideEntry> getByAdapterIdAndKey(String adapterId, String key);

    /**
     * All overrides of the adapter as key to value.
     */
    Map<String, String> getByAdapterId(String adapterId);

    void deleteAllByAdapterId(String adapterId);

    /**
     * Stores the overrides under the adapter's id and the id of the adapter it is mapped to; with
     * case-insensitive lookup the keys are stored in lower case.
     */
    void insertOverridesForAdapterId(String dataAdapterId, String mappedDataAdapterId, boolean caseInsensitiveLookup, Map<String, String> overrides);
}

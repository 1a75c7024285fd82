package org.zennoren.plugins.illuminate.processing;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.illuminate.lookup.DBLookupEntityMappingService;
import org.zennoren.plugins.illuminate.lookup.LookupEntityMapping;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateCSVFileDataAdapter;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateOverrideProvider;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.dto.DataAdapterDto;

/**
 * The override values of the CSV data adapters that Illuminate installed. An adapter is named by
 * the id of its stored data adapter; its overrides are kept under the adapter's Illuminate id and
 * that stored id, so they move with the adapter when a bundle installs it again.
 */
public class CSVFileDataAdapterOverrideService {
    private final DBLookupEntityMappingService mappingService;
    private final DBDataAdapterService dataAdapterService;
    private final IlluminateOverrideProvider overrideProvider;

    @Inject
    public CSVFileDataAdapterOverrideService(DBLookupEntityMappingService mappingService,
                                             DBDataAdapterService dataAdapterService,
                                             IlluminateOverrideProvider overrideProvider) {
        this.mappingService = mappingService;
        this.dataAdapterService = dataAdapterService;
        this.overrideProvider = overrideProvider;
    }

    /**
     * The installed Illuminate CSV data adapters.
     */
    public Set<DataAdapterDto> getInstalledDataAdapters() {
        final Set<String> adapterIds;
        try (var mappings = mappingService.streamAll()) {
            adapterIds = mappings.map(LookupEntityMapping::dataAdapterObjectId).collect(Collectors.toSet());
        }
        try (var adapters = dataAdapterService.streamByIds(adapterIds)) {
            return adapters.filter(IlluminateLookupTableServiceFactory::isIlluminateCsvAdapter).collect(Collectors.toSet());
        }
    }

    public Map<String, String> getOverridesForAdapter(String dataAdapterId) {
        return overrideProvider.getByAdapterId(dataAdapterId);
    }

    /**
     * Replaces all overrides of the adapter. The keys are stored in lower case when the adapter
     * looks keys up case-insensitively.
     *
     * @throws IllegalArgumentException if no installed Illuminate adapter has the id
     */
    public void setOverridesForDataAdapter(String dataAdapterId, Map<String, String> overrides) {
        final LookupEntityMapping mapping = findMapping(dataAdapterId)
                .orElseThrow(() -> new IllegalArgumentException("No Illuminate data adapter with id " + dataAdapterId));
        final boolean caseInsensitiveLookup = dataAdapterService.get(mapping.dataAdapterObjectId())
                .map(DataAdapterDto::config)
                .filter(IlluminateCSVFileDataAdapter.Config.class::isInstance)
                .map(config -> ((IlluminateCSVFileDataAdapter.Config) config).caseInsensitiveLookup().orElse(false))
                .orElse(false);

        overrideProvider.deleteAllByAdapterId(mapping.dataAdapterId());
        if (!overrides.isEmpty()) {
            overrideProvider.insertOverridesForAdapterId(mapping.dataAdapterId(), mapping.dataAdapterObjectId(), caseInsensitiveLookup, overrides);
        }
    }

    private Optional<LookupEntityMapping> findMapping(String dataAdapterId) {
        try (var mappings = mappingService.streamAll()) {
            return mappings.filter(m -> dataAdapterId.equals(m.dataAdapterObjectId()) || dataAdapterId.equals(m.dataAdapterId()))
                    .findFirst();
        }
    }
}

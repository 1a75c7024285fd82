/*
 * Reports one built-in data lake entry and lists the filterable fields of that lake when asked by
 * its id. The entry is marked active according to whether the backend service is enabled. Field
 * listings come from the data lake service's filterable-field descriptions, each mapped into a
 * FieldInfo whose filtering support is in-memory or database. Any other lake id yields an empty
 * list.
 */
package org.zennoren.plugins.datalake.iceberg.info;

import jakarta.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeService;
import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeFieldsProvider;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfo;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfoProvider;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeType;
import org.zennoren.plugins.datalake.externaldatalake.api.info.FieldInfo;
import org.zennoren.plugins.datalake.externaldatalake.api.info.FilteringSupport;

public class InternalDataLakeInfoProvider implements DataLakeInfoProvider, DataLakeFieldsProvider {
    public static final String INTERNAL_DATA_LAKE_ID = "__internal_data_lake__";
    public static final String INTERNAL_DATA_LAKE_TITLE = "Data Lake";

    private final DataLakeBackendService backendService;
    private final DataLakeService dataLakeService;

    @Inject
    public InternalDataLakeInfoProvider(final DataLakeBackendService backendService, final DataLakeService dataLakeService) {
        this.backendService = backendService;
        this.dataLakeService = dataLakeService;
    }

    @Override
    public List<DataLakeInfo> getDataLakesInfo() {
        // Always a one-element list. The enabled flag is read on each call, so the active state
        // follows the backend at query time.
        return List.of(getInternalDataLakeInfo(backendService.isEnabled()));
    }

    @Override
    public List<FieldInfo> getFields(final String dataLakeId, final String tableId) {
        if (INTERNAL_DATA_LAKE_ID.equals(dataLakeId)) {
            // The table id is ignored, so every table of the internal lake gets the same field
            // set. A field flagged for in-memory filtering maps to IN_MEMORY and any other maps to
            // DB.
            return dataLakeService.getFilterableFields().stream().map(filterTypeInfo ->
                new FieldInfo(
                    filterTypeInfo.fieldName(),
                    filterTypeInfo.clazz(),
                    filterTypeInfo.inMemoryFilter() ? FilteringSupport.IN_MEMORY : FilteringSupport.DB)
            ).collect(Collectors.toList());
        }
        return List.of();
    }

    private DataLakeInfo getInternalDataLakeInfo(final boolean active) {
        return new DataLakeInfo(INTERNAL_DATA_LAKE_ID, DataLakeType.INTERNAL, INTERNAL_DATA_LAKE_TITLE, active, DataLakeStorageType.ICEBERG, null);
    }
}

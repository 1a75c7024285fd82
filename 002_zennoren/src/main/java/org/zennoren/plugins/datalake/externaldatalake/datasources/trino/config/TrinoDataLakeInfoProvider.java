/*
 * Reports exactly one data lake: the fixed Trino entry, registered as an external lake with TRINO
 * storage.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.trino.config;

import java.util.List;

import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfo;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfoProvider;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeType;

public class TrinoDataLakeInfoProvider implements DataLakeInfoProvider {

    @Override
    public List<DataLakeInfo> getDataLakesInfo() {
        // The list comes from List.of, so it cannot be modified and always holds this one entry.
        return List.of(hardcodedExternalTrinoConnectionInfo());
    }


    /**
     * Hardcoded Trino connection placeholder.
     */
    private DataLakeInfo hardcodedExternalTrinoConnectionInfo() {
        // The id must equal the one TrinoConnectionProvider accepts; otherwise, connection
        // requests for this lake fail with SQLException.
        return new DataLakeInfo(HardcodedTrinoConstants.HARDCODED_TRINO_DATA_LAKE_ID,
                DataLakeType.EXTERNAL,
                HardcodedTrinoConstants.HARDCODED_TRINO_DATA_LAKE_TITLE, true,
                DataLakeStorageType.TRINO,
                null
        );
    }
}

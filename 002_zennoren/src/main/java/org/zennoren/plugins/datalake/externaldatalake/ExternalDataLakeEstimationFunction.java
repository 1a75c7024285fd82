/*
 * Size estimation for external data lakes that returns the same fixed SizeEstimate on every call,
 * ignoring the data lake id, the stream id and the filter.
 */
package org.zennoren.plugins.datalake.externaldatalake;

import org.zennoren.plugins.datalake.DataLakeEstimationFunction;
import org.zennoren.plugins.datalake.archive.SizeEstimate;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilter;

public class ExternalDataLakeEstimationFunction implements DataLakeEstimationFunction {

    @Override
    public SizeEstimate estimateSizeForStream(String dataLakeId, String streamId, DataLakeFilter dataLakeFilter) {
        // TODO: External data lake - size estimation need implementation
        return new SizeEstimate("TODO: needs implementation", null, 0L, 0L, 0);
    }
}

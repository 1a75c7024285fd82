/*
 * Contract for computing one stream's size estimate within a data lake, under a given filter.
 */
package org.zennoren.plugins.datalake;

import org.zennoren.plugins.datalake.archive.SizeEstimate;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilter;

public interface DataLakeEstimationFunction {
    SizeEstimate estimateSizeForStream(String dataLakeId, String streamId, DataLakeFilter dataLakeFilter);
}

/*
 * Contract for estimating sizes for several streams of one data lake under a shared filter.
 */
package org.zennoren.plugins.datalake;

import java.util.Set;

import org.zennoren.plugins.datalake.archive.SizeEstimatesOverview;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilter;

public interface DataLakeEstimationService {
    SizeEstimatesOverview estimateSize(String dataLakeId, Set<String> streamIds, DataLakeFilter dataLakeFilter);
}

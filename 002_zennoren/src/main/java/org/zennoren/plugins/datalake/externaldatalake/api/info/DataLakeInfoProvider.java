/*
 * Supplies data lake descriptions; the mapper factory searches every injected provider by id.
 */
package org.zennoren.plugins.datalake.externaldatalake.api.info;

import java.util.List;

public interface DataLakeInfoProvider {
    List<DataLakeInfo> getDataLakesInfo();
}

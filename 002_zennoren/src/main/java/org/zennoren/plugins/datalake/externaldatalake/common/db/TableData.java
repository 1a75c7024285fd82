/*
 * One table's name and its column list, stored inside ExternalDataLakeDatabase.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.db;

import java.util.List;

import org.zennoren.plugins.datalake.externaldatalake.api.schema.Column;

public record TableData(
        String tableName,
        List<Column> columns
) {
}

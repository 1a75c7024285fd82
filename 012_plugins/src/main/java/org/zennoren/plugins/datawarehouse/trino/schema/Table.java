/*
 * Record pairing a table's catalog, schema and name with its list of columns.
 */
package org.zennoren.plugins.datawarehouse.trino.schema;

import java.util.List;

public record Table(String catalog, String schema, String tableName, List<Column> columns) {
}

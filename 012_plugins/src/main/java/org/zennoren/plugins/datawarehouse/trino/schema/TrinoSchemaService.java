/*
 * Contract for listing Trino catalogs, schemas, tables and columns. Both implementations reuse its
 * default method for expanding row-typed columns.
 */
package org.zennoren.plugins.datawarehouse.trino.schema;

import java.sql.SQLException;
import java.util.List;

public interface TrinoSchemaService {

    String[] showCatalogs() throws SQLException;

    String[] showSchemas(String catalog) throws SQLException;

    List<Table> showTables(String catalog, String schema) throws SQLException;

    List<Column> showColumns(String catalog, String schema, String table) throws SQLException;

    List<Column> showColumns(Table table) throws SQLException;

    /**
     * Each column is replaced, in order, by the list that parse returns for its name and type, so
     * one ROW column may become several entries or none. The result is unmodifiable.
     */
    default List<Column> columnsWithExpandedRowTypeFields(List<Column> originalColumns, RowColumnTypeParser rowColumnTypeParser) {
        return originalColumns
                .stream()
                .flatMap(column -> rowColumnTypeParser.parse(column.column(), column.type()).stream())
                .toList();
    }
}

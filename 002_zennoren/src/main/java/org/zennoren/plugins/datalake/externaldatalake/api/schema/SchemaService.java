/*
 * Browses a data lake's structure level by level: catalogs, then schemas in a catalog, then tables
 * in a schema, then columns of a table. Every lookup can throw SchemaFetchException. The retrieval
 * operation calls showColumns with the three parts of a table id.
 */
package org.zennoren.plugins.datalake.externaldatalake.api.schema;

import java.util.List;

import org.zennoren.plugins.datalake.externaldatalake.common.schema.ComplexColumnTypeParser;

public interface SchemaService {

    List<String> showCatalogs(String dataLakeId) throws SchemaFetchException;

    String[] showSchemas(String dataLakeId, String catalog) throws SchemaFetchException;

    List<Table> showTables(String dataLakeId, String catalogName, String schemaName, boolean takeViews) throws SchemaFetchException;

    List<Column> showColumns(String dataLakeId, String catalog, String schema, String table) throws SchemaFetchException;

    /**
     * Replaces each column with the collection the parser returns for its name and type, keeping
     * input order, so one complex column can turn into several entries in a flat list.
     */
    default List<Column> columnsWithExpandedComplexTypeFields(List<Column> originalColumns, ComplexColumnTypeParser complexColumnTypeParser) {
        return originalColumns.stream()
                .flatMap(column -> complexColumnTypeParser.parse(column.column(), column.type()).stream())
                .toList();
    }
}

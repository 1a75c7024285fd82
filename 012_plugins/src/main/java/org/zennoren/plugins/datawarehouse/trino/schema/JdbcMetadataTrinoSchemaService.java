/*
 * Lists Trino catalogs, schemas, tables and columns through standard JDBC DatabaseMetaData. Each
 * public call gets its own connection from TrinoConnectionProvider and closes it before returning.
 * showTables calls showColumns once per table, so a schema with N tables opens N+1 connections,
 * and the inner ones open while the outer one is still held. Column lists pass through the
 * interface's columnsWithExpandedRowTypeFields, where RowColumnTypeParser may turn one column into
 * several. Because metadata arguments are LIKE patterns, rows are filtered again by exact name
 * after they are read.
 */
package org.zennoren.plugins.datawarehouse.trino.schema;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.zennoren.plugins.datawarehouse.trino.connection.TrinoConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcMetadataTrinoSchemaService implements TrinoSchemaService {

    private static final Logger LOG = LoggerFactory.getLogger(JdbcMetadataTrinoSchemaService.class);

    private final TrinoConnectionProvider trinoConnectionProvider;
    private final RowColumnTypeParser rowColumnTypeParser;

    @Inject
    public JdbcMetadataTrinoSchemaService(TrinoConnectionProvider trinoConnectionProvider,
                                          RowColumnTypeParser rowColumnTypeParser) {
        this.trinoConnectionProvider = trinoConnectionProvider;
        this.rowColumnTypeParser = rowColumnTypeParser;
    }

    @Override
    public String[] showCatalogs() throws SQLException {
        try (Connection connection = trinoConnectionProvider.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet resultSet = metaData.getCatalogs()) {
                List<String> catalogs = new ArrayList<>();
                while (resultSet.next()) {
                    catalogs.add(resultSet.getString("TABLE_CAT"));
                }
                return catalogs.toArray(new String[0]);
            }
        }
    }

    @Override
    public String[] showSchemas(String catalog) throws SQLException {
        try (Connection connection = trinoConnectionProvider.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            // The null schema pattern leaves schema names unfiltered, so every schema of the
            // catalog is returned. Under JDBC rules, a null catalog means the catalog is not used
            // to narrow the search.
            try (ResultSet resultSet = metaData.getSchemas(catalog, null)) {
                List<String> schemas = new ArrayList<>();
                while (resultSet.next()) {
                    schemas.add(resultSet.getString("TABLE_SCHEM"));
                }
                return schemas.toArray(new String[0]);
            }
        }
    }

    @Override
    public List<Table> showTables(String catalog, String schema) throws SQLException {
        try (Connection connection = trinoConnectionProvider.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            // Null table-name pattern and null types list every table of every type. The schema
            // and table arguments are LIKE patterns, as above; tables of other schemas that the
            // schema pattern matches are skipped below.
            try (ResultSet resultSet = metaData.getTables(catalog, schema, null, null)) {
                List<Table> tables = new ArrayList<>();
                while (resultSet.next()) {
                    // With schema "a_b", the LIKE pattern also matches a schema "axb". That row's
                    // schema differs, so it is dropped. A null schema keeps every row, but each
                    // Table is still built with null as its schema.
                    if (schema != null && !schema.equals(resultSet.getString("TABLE_SCHEM"))) {
                        continue;
                    }
                    String tableName = resultSet.getString("TABLE_NAME");
                    // The Table records the requested catalog and schema rather than the values
                    // read from the row. Its columns come from a separate showColumns call with
                    // its own connection, and an SQLException there ends the whole listing.
                    tables.add(new Table(catalog, schema, tableName, showColumns(catalog, schema, tableName)));
                }
                return tables;
            }
        }
    }

    @Override
    public List<Column> showColumns(Table table) throws SQLException {
        // Delegates straight to the three-argument overload.
        return showColumns(table.catalog(), table.schema(), table.tableName());
    }

    @Override
    public List<Column> showColumns(String catalog, String schema, String table) throws SQLException {
        try (Connection connection = trinoConnectionProvider.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            // The schema and table arguments are LIKE patterns too, so a name containing "_" can
            // also match other schemas or tables; their columns are skipped below.
            try (ResultSet resultSet = metaData.getColumns(catalog, schema, table, null)) {
                List<Column> columns = new ArrayList<>();
                while (resultSet.next()) {
                    // && binds tighter than ||, so a row is skipped when either its table name or
                    // its schema differs from the argument. A null argument disables that half of
                    // the check.
                    if (table != null && !table.equals(resultSet.getString("TABLE_NAME"))
                            || schema != null && !schema.equals(resultSet.getString("TABLE_SCHEM"))) {
                        continue;
                    }
                    String columnName = resultSet.getString("COLUMN_NAME");
                    // TYPE_NAME is the driver's type text, which is what RowColumnTypeParser
                    // receives for expansion.
                    String datatype = resultSet.getString("TYPE_NAME");
                    columns.add(new Column(
                            columnName,
                            datatype
                    ));
                }

                // The list returned here comes from Stream.toList(), so callers cannot modify it.
                return columnsWithExpandedRowTypeFields(columns, rowColumnTypeParser);
            }
        }
    }
}

/*
 * Reads catalogs, schemas, tables and columns of an external data lake through standard JDBC
 * DatabaseMetaData. Each call opens its own connection from ConnectionProvider, and
 * try-with-resources closes the result set before the connection. Any failure, including one from
 * getting the connection, is rethrown as SchemaFetchException. Because the metadata calls take
 * name patterns, showTables and showColumns drop rows whose schema or table name differs from the
 * one asked for. The subclass supplies nothing shown here beyond its construction.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.schema;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.zennoren.plugins.datalake.externaldatalake.api.schema.Column;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaFetchException;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaService;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.Table;
import org.zennoren.plugins.datalake.externaldatalake.common.connection.ConnectionProvider;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.schema.RowColumnTypeParser;

public abstract class JdbcMetadataSchemaService implements SchemaService {

    private final ConnectionProvider connectionProvider;
    private final RowColumnTypeParser rowColumnTypeParser;

    public JdbcMetadataSchemaService(ConnectionProvider connectionProvider, RowColumnTypeParser rowColumnTypeParser) {
        this.connectionProvider = connectionProvider;
        this.rowColumnTypeParser = rowColumnTypeParser;
    }

    @Override
    public List<String> showCatalogs(String dataLakeId) throws SchemaFetchException {
        try (Connection connection = connectionProvider.getConnection(dataLakeId)) {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet resultSet = metaData.getCatalogs()) {
                List<String> catalogs = new ArrayList<>();
                while (resultSet.next()) {
                    // TABLE_CAT is the catalog name column that JDBC defines for the getCatalogs
                    // result.
                    catalogs.add(resultSet.getString("TABLE_CAT"));
                }
                return catalogs;
            }
        } catch (Exception ex) {
            throw new SchemaFetchException(ex);
        }
    }

    @Override
    public String[] showSchemas(String dataLakeId, String catalog) throws SchemaFetchException {
        try (Connection connection = connectionProvider.getConnection(dataLakeId)) {
            DatabaseMetaData metaData = connection.getMetaData();
            // A null schema pattern lists all schemas of the given catalog without filtering by
            // name.
            try (ResultSet resultSet = metaData.getSchemas(catalog, null)) {
                List<String> schemas = new ArrayList<>();
                while (resultSet.next()) {
                    schemas.add(resultSet.getString("TABLE_SCHEM"));
                }
                // The names are copied into an array in the order the driver returned them.
                return schemas.toArray(new String[0]);
            }
        } catch (Exception ex) {
            throw new SchemaFetchException(ex);
        }
    }

    @Override
    public List<Table> showTables(String dataLakeId, String catalog, String schema, boolean withColumns) throws SchemaFetchException {
        try (Connection connection = connectionProvider.getConnection(dataLakeId)) {
            DatabaseMetaData metaData = connection.getMetaData();
            // Null types means tables of every type are returned. The schema is a JDBC pattern
            // too; tables of other schemas that it matches are skipped below.
            try (ResultSet resultSet = metaData.getTables(catalog, schema, null, null)) {
                List<Table> tables = new ArrayList<>();
                while (resultSet.next()) {
                    // A null schema means no filter, and each table is then created with a null
                    // schema, since the requested value is used rather than the row's.
                    if (schema != null && !schema.equals(resultSet.getString("TABLE_SCHEM"))) {
                        continue;
                    }
                    final String tableName = resultSet.getString("TABLE_NAME");
                    // With columns, each table triggers showColumns, which opens a second
                    // connection while this one is still open. A failure there aborts the whole
                    // listing.
                    tables.add(new Table(catalog, schema, tableName, withColumns ? showColumns(dataLakeId, catalog, schema, tableName) : List.of()));
                }
                return tables;
            }
        } catch (Exception ex) {
            throw new SchemaFetchException(ex);
        }
    }

    @Override
    public List<Column> showColumns(String dataLakeId, String catalog, String schema, String table) throws SchemaFetchException {
        try (Connection connection = connectionProvider.getConnection(dataLakeId)) {
            DatabaseMetaData metaData = connection.getMetaData();
            // The schema and table names are passed as JDBC patterns, so '_' and '%' in them act
            // as wildcards; rows of other schemas or tables that they match are skipped below.
            try (ResultSet resultSet = metaData.getColumns(catalog, schema, table, null)) {
                List<Column> columns = new ArrayList<>();
                while (resultSet.next()) {
                    // Because && binds tighter than ||, a row is skipped when either its table
                    // name or its schema differs from a non-null value that was asked for.
                    if (table != null && !table.equals(resultSet.getString("TABLE_NAME"))
                            || schema != null && !schema.equals(resultSet.getString("TABLE_SCHEM"))) {
                        continue;
                    }
                    String columnName = resultSet.getString("COLUMN_NAME");
                    String datatype = resultSet.getString("TYPE_NAME");
                    // The type is kept as the driver's TYPE_NAME text, so complex types arrive
                    // here as unparsed strings.
                    columns.add(new Column(columnName, datatype));
                }

                // The list returned is what columnsWithExpandedComplexTypeFields makes of the raw
                // name and type pairs, given the row type parser, not the pairs themselves.
                return columnsWithExpandedComplexTypeFields(columns, this.rowColumnTypeParser);
            }
        } catch (Exception ex) {
            throw new SchemaFetchException(ex);
        }
    }
}

/*
 * Lists catalogs, schemas, tables and columns by running Trino SHOW statements over a fresh
 * connection per call and reading the named result columns. Catalog, schema and table names are
 * checked against a word-character pattern before they are concatenated into the statement text.
 * showTables can call showColumns for each table, and showColumns passes its raw columns through
 * columnsWithExpandedComplexTypeFields with the row type parser. Failures are reported as
 * SchemaFetchException: validation failures directly, and connection or SQL errors wrapped.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.trino.schema;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.zennoren.plugins.datalake.externaldatalake.api.schema.Column;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaFetchException;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaService;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.Table;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.connection.TrinoConnectionProvider;
import org.jooq.DSLContext;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class SqlTrinoSchemaService implements SchemaService {

    private final static Logger LOG = LoggerFactory.getLogger(SqlTrinoSchemaService.class);

    /**
     * matches() requires the whole string to be one or more letters, digits or underscores. For
     * example, my_catalog passes, while a.b, an empty string or anything containing a space or
     * semicolon is rejected.
     */
    private final Pattern identifierPattern = Pattern.compile("\\w+");

    private final TrinoConnectionProvider trinoConnectionProvider;
    private final RowColumnTypeParser rowColumnTypeParser;

    @Inject
    public SqlTrinoSchemaService(TrinoConnectionProvider trinoConnectionProvider, RowColumnTypeParser rowColumnTypeParser) {
        this.trinoConnectionProvider = trinoConnectionProvider;
        this.rowColumnTypeParser = rowColumnTypeParser;
    }

    @Override
    public List<String> showCatalogs(String dataLakeId) throws SchemaFetchException {
        try (Connection connection = trinoConnectionProvider.getConnection(dataLakeId)) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            // Reads the result column named Catalog. Arrays.asList gives a fixed-size list.
            return Arrays.asList(create.fetch("SHOW CATALOGS").intoArray("Catalog", String.class));
        } catch (Exception ex) {
            throw new SchemaFetchException(ex);
        }
    }

    @Override
    public String[] showSchemas(String dataLakeId, String catalog) throws SchemaFetchException {
        // Validation runs before a connection is opened, so a bad name fails without contacting
        // Trino.
        validateIdentifier(catalog);
        try (Connection connection = trinoConnectionProvider.getConnection(dataLakeId)) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            return create.fetch("SHOW SCHEMAS FROM " + catalog).intoArray("Schema", String.class);
        } catch (Exception ex) {
            throw new SchemaFetchException(ex);
        }
    }

    @Override
    public List<Table> showTables(String dataLakeId, String catalog, String schema, boolean withColumns) throws SchemaFetchException {
        validateIdentifier(catalog);
        validateIdentifier(schema);
        try (Connection connection = trinoConnectionProvider.getConnection(dataLakeId)) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            // The catalog and schema are joined as catalog.schema, which is safe to concatenate
            // only because both passed validation above.
            String[] tables = create.fetch("SHOW TABLES FROM " + catalog + "." + schema).intoArray("Table", String.class);
            return Arrays.stream(tables).map(tableName -> {
                try {
                    // With withColumns set, each table calls showColumns, which opens its own
                    // connection while this one stays open. Ten tables mean eleven connections.
                    return new Table(catalog, schema, tableName, withColumns ? this.showColumns(dataLakeId, catalog, schema, tableName) : List.of());
                } catch (Exception ex) {
                    // A column lookup failure does not fail the whole listing. The table is still
                    // returned, with an empty column list.
                    LOG.error("Failed to fetch columns for table : " + tableName, ex);
                    return new Table(catalog, schema, tableName, List.of());
                }

            }).collect(Collectors.toList());
        } catch (Exception ex) {
            // Errors from the catalog-level SHOW TABLES, or from opening the connection, still
            // fail the call.
            throw new SchemaFetchException(ex);
        }
    }

    @Override
    public List<Column> showColumns(String dataLakeId, String catalog, String schema, String table) throws SchemaFetchException {
        validateIdentifier(catalog);
        validateIdentifier(schema);
        validateIdentifier(table);
        try (Connection connection = trinoConnectionProvider.getConnection(dataLakeId)) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            // The table name is fully qualified as catalog.schema.table, using the three validated
            // identifiers.
            Result<org.jooq.Record> rows = create.fetch("SHOW COLUMNS FROM " + catalog + "." + schema + "." + table);
            // Each row becomes a Column built from the Column and Type result fields, with the
            // type kept as the raw Trino type string.
            List<Column> columns = rows.stream().map(record -> new Column(record.getValue("Column", String.class),
                    record.getValue("Type", String.class))).collect(Collectors.toList());
            // Row-typed columns are expanded by the row parser, so nested fields appear as columns
            // of their own.
            return columnsWithExpandedComplexTypeFields(columns, rowColumnTypeParser);
        } catch (Exception ex) {
            throw new SchemaFetchException(ex);
        }
    }

    private void validateIdentifier(String identifier) throws SchemaFetchException {
        Matcher matcher = identifierPattern.matcher(identifier);
        // The exception names the rejected identifier. It is thrown before any query runs.
        if (!matcher.matches()) {
            throw new SchemaFetchException("Invalid identifier : " + identifier);
        }
    }
}

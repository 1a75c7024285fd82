/*
 * Answers the same catalog, schema, table and column queries by running Trino SHOW statements
 * through jOOQ and reading the named result columns, with a new connection per call. Catalog,
 * schema and table names are concatenated into the SQL text, so each one is first checked against
 * a word-character pattern and rejected with SQLException otherwise. showTables fetches columns
 * through showColumns for each table. A failure there is logged, and that table gets an empty
 * column list instead of failing the whole call.
 */
package org.zennoren.plugins.datawarehouse.trino.schema;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.zennoren.plugins.datawarehouse.trino.connection.TrinoConnectionProvider;
import org.jooq.DSLContext;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class SqlTrinoSchemaService implements TrinoSchemaService {

    private static final Logger LOG = LoggerFactory.getLogger(SqlTrinoSchemaService.class);
    private final Pattern identifierPattern;

    private final TrinoConnectionProvider trinoConnectionProvider;
    private final RowColumnTypeParser rowColumnTypeParser;

    @Inject
    public SqlTrinoSchemaService(TrinoConnectionProvider trinoConnectionProvider,
                                 RowColumnTypeParser rowColumnTypeParser) {
        // matches() requires the entire name to be \w+, which by default means ASCII letters,
        // digits and underscore only. So "my_schema" passes, while "my-schema", "a.b", quoted
        // names and the empty string are rejected.
        this.identifierPattern = Pattern.compile("\\w+");
        this.trinoConnectionProvider = trinoConnectionProvider;
        this.rowColumnTypeParser = rowColumnTypeParser;
    }

    @Override
    public String[] showCatalogs() throws SQLException {
        try (Connection connection = trinoConnectionProvider.getConnection()) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            // intoArray picks the "Catalog" column of the SHOW CATALOGS result by name. If that
            // column is absent, jOOQ fails instead of returning an empty array.
            return create.fetch("SHOW CATALOGS").intoArray("Catalog", String.class);
        }
    }

    @Override
    public String[] showSchemas(String catalog) throws SQLException {
        validateIdentifier(catalog);
        try (Connection connection = trinoConnectionProvider.getConnection()) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            // The catalog is inserted unquoted, which is safe to do only because
            // validateIdentifier has run above. It is also why names that need quoting cannot be
            // listed.
            return create.fetch("SHOW SCHEMAS FROM " + catalog).intoArray("Schema", String.class);
        }
    }

    @Override
    public List<Table> showTables(String catalog, String schema) throws SQLException {
        validateIdentifier(catalog);
        validateIdentifier(schema);
        try (Connection connection = trinoConnectionProvider.getConnection()) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            // The two names are joined with "." into one qualified schema reference, and the
            // "Table" column is read from the result.
            String[] tables = create.fetch("SHOW TABLES FROM " + catalog + "." + schema).intoArray("Table", String.class);
            return Arrays.stream(tables)
                    .map(tableName -> {
                        try {
                            // showColumns validates the names again and opens a further connection
                            // while this one is still open.
                            return new Table(catalog, schema, tableName, showColumns(catalog, schema, tableName));
                        } catch (SQLException ex) {
                            LOG.error("Failed to fetch columns for table : " + tableName, ex);
                            // The error is logged, and the table is kept with no columns, so a
                            // single unreadable table does not hide the others.
                            return new Table(catalog, schema, tableName, List.of());
                        }
                    }).collect(Collectors.toList());
        }
    }

    @Override
    public List<Column> showColumns(Table table) throws SQLException {
        // The delegate repeats these checks, so this pre-validation only makes the failure happen
        // before the call.
        validateIdentifier(table.catalog());
        validateIdentifier(table.schema());
        validateIdentifier(table.tableName());
        return showColumns(table.catalog(), table.schema(), table.tableName());
    }

    @Override
    public List<Column> showColumns(String catalog, String schema, String table) throws SQLException {
        validateIdentifier(catalog);
        validateIdentifier(schema);
        validateIdentifier(table);

        try (Connection connection = trinoConnectionProvider.getConnection()) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            // Each result row supplies "Column" and "Type", which map in order to Column's name
            // and type.
            Result<org.jooq.Record> rows = create.fetch("SHOW COLUMNS FROM " + catalog + "." + schema + "." + table);
            List<Column> columns = rows.stream()
                    .map(r -> new Column(r.getValue("Column", String.class), r.getValue("Type", String.class)))
                    .collect(Collectors.toList());
            return columnsWithExpandedRowTypeFields(columns, rowColumnTypeParser);
        }
    }

    private void validateIdentifier(String identifier) throws SQLException {
        // A null identifier is not turned into SQLException, because Pattern.matcher throws
        // NullPointerException for null input.
        Matcher matcher = identifierPattern.matcher(identifier);
        if (!matcher.matches()) {
            throw new SQLException("Invalid identifier : " + identifier);
        }
    }
}

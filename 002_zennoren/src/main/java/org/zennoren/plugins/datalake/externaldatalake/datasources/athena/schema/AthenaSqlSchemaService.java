/*
 * Answers schema questions for an Athena data lake. Catalog names come from the SDK catalog
 * listing. Schemas, tables and columns come from SQL metadata statements run through the query
 * executor, and each caller-supplied name is checked against a word-character pattern before it is
 * joined into the statement text. A callback collects the result rows into a local list, and the
 * first cell of each row is read. For DESCRIBE output, each line is split into a column name and
 * type, and struct types are then expanded by the parser. Query timeouts are rethrown as
 * SchemaFetchException.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.athena.schema;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.zennoren.plugins.datalake.common.timeout.QueryTimer;
import org.zennoren.plugins.datalake.common.timeout.exceptions.QueryTimeoutException;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.Column;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaFetchException;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaService;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.Table;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.AthenaAwsSdkSqlQueryExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.athena.model.Datum;
import software.amazon.awssdk.services.athena.model.Row;

public class AthenaSqlSchemaService implements SchemaService {
    private static final Logger LOG = LoggerFactory.getLogger(AthenaSqlSchemaService.class);
    public static final String ATHENA_SCHEMA_SERVICE = "athena_schema_service";

    /**
     * Only letters, digits and underscore match, so names such as my-db or a.b are rejected before
     * any SQL is built.
     */
    private final Pattern identifierPattern = Pattern.compile("\\w+");
    private final StructColumnTypeParser complexColumnTypeParser;
    private final AthenaAwsSdkSqlQueryExecutor sqlExecutor;
    private final AthenaAwsSdkCatalogsObtainer catalogsObtainer;

    @Inject
    public AthenaSqlSchemaService(StructColumnTypeParser complexColumnTypeParser, AthenaAwsSdkSqlQueryExecutor sqlExecutor,
                                  AthenaAwsSdkCatalogsObtainer catalogsObtainer) {
        this.complexColumnTypeParser = complexColumnTypeParser;
        this.sqlExecutor = sqlExecutor;
        this.catalogsObtainer = catalogsObtainer;
    }

    @Override
    public List<String> showCatalogs(String dataLakeId) throws SchemaFetchException {
        return catalogsObtainer.listCatalogs(dataLakeId);
    }

    @Override
    public String[] showSchemas(String dataLakeId, String catalog) throws SchemaFetchException {
        validateIdentifier(catalog);
        try {
            final var rows = new ArrayList<Row>();
            // Rows from every result set passed to the callback are appended to the same list.
            sqlExecutor.execute(dataLakeId, catalog, "SHOW SCHEMAS", new QueryTimer(null), resultSet -> rows.addAll(resultSet.rows()));
            // The schema name is taken from the first cell of each row.
            return rows.stream()
                    .map(row -> row.data().getFirst().varCharValue())
                    .toArray(String[]::new);
        } catch (QueryTimeoutException qte) {
            throw new SchemaFetchException(qte);
        }
    }

    @Override
    public List<Table> showTables(String dataLakeId, String catalog, String schema, boolean withColumns) throws SchemaFetchException {
        validateIdentifier(catalog);
        validateIdentifier(schema);
        try {
            final var rows = new ArrayList<Row>();
            // This concatenation relies on the checks above, which limit catalog and schema to
            // word characters.
            sqlExecutor.execute(dataLakeId, catalog, "SHOW TABLES IN " + catalog + "." + schema, new QueryTimer(null), resultSet -> rows.addAll(resultSet.rows()));
            return rows.stream()
                    .map(row -> {
                        List<Datum> allData = row.data();
                        return allData.getFirst().varCharValue();
                    })
                    .map(tableName -> {
                        try {
                            // When withColumns is true, each table runs its own DESCRIBE query, so
                            // listing N tables issues N extra queries.
                            List<Column> columns = withColumns ? showColumns(dataLakeId, catalog, schema, tableName) : List.of();
                            return new Table(catalog, schema, tableName, columns);
                        } catch (Exception ex) {
                            LOG.error("Fetching table with empty column info because of exception.", ex);
                            return new Table(catalog, schema, tableName, List.of());
                        }
                    })
                    .collect(Collectors.toList());
        } catch (QueryTimeoutException qte) {
            throw new SchemaFetchException(qte);
        }
    }

    @Override
    public List<Column> showColumns(String dataLakeId, String catalog, String schema, String table) throws SchemaFetchException {
        validateIdentifier(catalog);
        validateIdentifier(schema);
        validateIdentifier(table);
        try {
            final var rows = new ArrayList<Row>();
            // Uses three-part catalog.schema.table naming, with all three parts validated above.
            sqlExecutor.execute(dataLakeId, catalog, "DESCRIBE " + catalog + "." + schema + "." + table, new QueryTimer(null), resultSet -> rows.addAll(resultSet.rows()));
            final List<Column> columns = processRow(rows);
            // The parsed columns and the struct parser are passed to
            // columnsWithExpandedComplexTypeFields, and its result is returned.
            return columnsWithExpandedComplexTypeFields(columns, complexColumnTypeParser);
        } catch (QueryTimeoutException qte) {
            throw new SchemaFetchException(qte);
        }
    }

    // Reads column name and type from DESCRIBE rows, stopping at the partition section.
    private List<Column> processRow(List<Row> rows) {
        final List<Column> columns = new ArrayList<>();
        for (Row row : rows) {
            // Only the first cell of each row is read; it is treated as the full tab-separated
            // line.
            Datum datum = row.data().getFirst();
            final var line = datum.varCharValue();
            // Everything from the first line starting with "# Partition" onward is ignored.
            if (line.startsWith("# Partition")) {
                break;
            } else if (line.startsWith("# ")) {
                continue;
            }
            // Fields are tab-separated; the first two are name and type.
            final String[] team = line.split("\t");
            // Lines with fewer than two fields, such as an empty line (which splits to one empty
            // field), are dropped. For example, "id\tbigint\tnote" gives Column("id", "bigint").
            if (team.length >= 2) {
                columns.add(new Column(team[0], team[1]));
            }
        }
        return columns;
    }

    private void validateIdentifier(String identifier) throws SchemaFetchException {
        // matches() requires the whole string to fit, so "a b" fails even though its prefix "a"
        // would match.
        final var matcher = identifierPattern.matcher(identifier);
        if (!matcher.matches()) {
            throw new SchemaFetchException("Invalid identifier : " + identifier);
        }
    }
}

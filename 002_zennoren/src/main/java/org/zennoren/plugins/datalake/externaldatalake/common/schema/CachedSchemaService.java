/*
 * Wraps another SchemaService and keeps its table and column listings in a stored record for each
 * data lake, catalog and schema, read and written through ExternalDataLakeDatabaseService.
 * Catalogs and schemas always go straight to the wrapped service. showTables and showColumns
 * answer from the stored record when one exists and was updated within the last ten minutes.
 * Otherwise they fetch every table of the schema with its columns from the wrapped service, save
 * that as the new record and answer from the fresh result.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.schema;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.zennoren.plugins.datalake.externaldatalake.api.schema.Column;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaFetchException;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaService;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.Table;
import org.zennoren.plugins.datalake.externaldatalake.common.db.ExternalDataLakeDatabase;
import org.zennoren.plugins.datalake.externaldatalake.common.db.ExternalDataLakeDatabaseService;
import org.zennoren.plugins.datalake.externaldatalake.common.db.TableData;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class CachedSchemaService implements SchemaService {
    /**
     * Maximum age of a stored record in milliseconds: ten minutes, which is 600000.
     */
    final static long CACHE_TIMEOUT = Duration.standardMinutes(10).getMillis();
    private final SchemaService wrappedSchemaService;
    private final ExternalDataLakeDatabaseService externalDataLakeDatabaseService;

    public CachedSchemaService(SchemaService wrappedSchemaService, ExternalDataLakeDatabaseService externalDataLakeDatabaseService) {
        this.wrappedSchemaService = wrappedSchemaService;
        this.externalDataLakeDatabaseService = externalDataLakeDatabaseService;
    }

    @Override
    public List<String> showCatalogs(String dataLakeId) throws SchemaFetchException {
        return wrappedSchemaService.showCatalogs(dataLakeId);
    }

    @Override
    public String[] showSchemas(String dataLakeId, String catalog) throws SchemaFetchException {
        return wrappedSchemaService.showSchemas(dataLakeId, catalog);
    }

    @Override
    public List<Table> showTables(String dataLakeId, String catalog, String schema, boolean withColumns) throws SchemaFetchException {
        final Optional<ExternalDataLakeDatabase> externalDataLakeDatabase = externalDataLakeDatabaseService.get(dataLakeId, catalog, schema);
        if (externalDataLakeDatabase.isEmpty()) {
            // With no record yet, the tables are fetched and saved with a null id.
            return reFetchAndUpdateCache(null, dataLakeId, catalog, schema, withColumns);
        }

        if (isStale(externalDataLakeDatabase.get())) {
            // The stale record's id is passed so that the save carries it, instead of null as for
            // a missing record.
            return reFetchAndUpdateCache(externalDataLakeDatabase.get().id(), dataLakeId, catalog, schema, withColumns);
        }

        // From a fresh record, each stored TableData becomes a Table with the record's catalog and
        // schema. When columns are not wanted, a copy with an empty column list is used, so the
        // stored data stays unchanged.
        return externalDataLakeDatabase
                .map(x -> x.tables().stream().map(tableData -> Table.createFrom(x.catalog(), x.schema(), withColumns ? tableData : new TableData(tableData.tableName(), List.of())))
                .collect(Collectors.toList())).get();
    }


    @Override
    public List<Column> showColumns(String dataLakeId, String catalog, String schema, String table) throws SchemaFetchException {
        final Optional<ExternalDataLakeDatabase> externalDataLakeDatabase = externalDataLakeDatabaseService.get(dataLakeId, catalog, schema);
        if (externalDataLakeDatabase.isEmpty()) {
            // no data in cache. We need to fetch all
            List<Table> tables = reFetchAndUpdateCache(null, dataLakeId, catalog, schema, true);
            return pickProperColumnsFrom(table, tables);
        }
        if (isStale(externalDataLakeDatabase.get())) {
            // stale data in cache. We need to re fetch all
            List<Table> tables = reFetchAndUpdateCache(externalDataLakeDatabase.get().id(), dataLakeId, catalog, schema, true);
            return pickProperColumnsFrom(table, tables);
        }
        // Only the first table whose name matches exactly is used. An unknown table gives an empty
        // list, not an error.
        return externalDataLakeDatabase.get().tables().stream()
                .filter(tab -> tab.tableName().equals(table)).map(TableData::columns)
                .findFirst().orElse(List.of());
    }

    private List<Column> pickProperColumnsFrom(String relevantTable, List<Table> allTables) {
        return allTables.stream().filter(table -> table.tableName().equals(relevantTable))
                .findFirst().map(Table::columns).orElse(List.of());
    }

    private boolean isStale(ExternalDataLakeDatabase externalDataLakeDatabase) {
        // The comparison is strict: a record updated exactly ten minutes ago is still fresh. One
        // updated ten minutes and one millisecond ago is stale, because updatedAt plus 600000 ms
        // then lies before now.
        return externalDataLakeDatabase.updatedAt().plus(CACHE_TIMEOUT).isBefore(DateTime.now(DateTimeZone.UTC));
    }

    private List<Table> reFetchAndUpdateCache(String cacheId,
                                              String dataLakeId,
                                              String catalog,
                                              String schema,
                                              boolean columnsInResponse) throws SchemaFetchException {
        // Columns are always fetched, whatever the caller asked for, so the saved record can serve
        // later showColumns calls and showTables calls with columns.
        final List<Table> tables = wrappedSchemaService.showTables(dataLakeId, catalog, schema, true);
        externalDataLakeDatabaseService.save(
                new ExternalDataLakeDatabase(cacheId, dataLakeId, catalog, schema,
                        tables.stream().map(table -> new TableData(table.tableName(), table.columns())).collect(Collectors.toList()),
                        DateTime.now(DateTimeZone.UTC))
        );
        // Columns are removed only from the returned copies; the record saved above keeps them.
        if (!columnsInResponse) {
            return tables.stream().map(t -> new Table(t.catalog(), t.schema(), t.tableName(), List.of())).collect(Collectors.toList());
        }
        return tables;
    }
}

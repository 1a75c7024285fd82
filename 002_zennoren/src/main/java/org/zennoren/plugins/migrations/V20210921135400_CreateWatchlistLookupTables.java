/*
 * Migration that makes sure a lookup table named WatchlistService.WATCHLIST exists. It checks the
 * table first, then reuses or creates the adapter with the same name, and only then saves the
 * table pointing at that adapter's id, because the table cannot be saved before that id is known.
 */
package org.zennoren.plugins.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.zennoren.plugins.lookup.adapters.MongoDBDataAdapter;
import org.zennoren.plugins.watchlist.WatchlistService;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.db.DBLookupTableService;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the "watchlist" lookup table that WatchlistService reads and writes, backed by a MongoDB
 * data adapter of the same name. An adapter or table that already exists is kept as it is.
 */
public class V20210921135400_CreateWatchlistLookupTables extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20210921135400_CreateWatchlistLookupTables.class);

    private final DBDataAdapterService dbDataAdapterService;
    private final DBLookupTableService dbLookupTableService;

    @Inject
    public V20210921135400_CreateWatchlistLookupTables(DBDataAdapterService dbDataAdapterService,
                                                       DBLookupTableService dbLookupTableService) {
        this.dbDataAdapterService = dbDataAdapterService;
        this.dbLookupTableService = dbLookupTableService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2021-09-21T13:54:00Z");
    }

    @Override
    public void upgrade() {
        // An existing table ends the run before any adapter is looked up, so a table that points
        // at some other adapter is left unchanged and no adapter is created for it.
        if (dbLookupTableService.get(WatchlistService.WATCHLIST).isPresent()) {
            return;
        }
        // The DTO returned by save is the one used, because the DTO built here has a null id and
        // the table below needs adapter.id(); an adapter that already exists is reused with its
        // configuration untouched.
        final DataAdapterDto adapter = dbDataAdapterService.get(WatchlistService.WATCHLIST)
                .orElseGet(() -> dbDataAdapterService.save(new DataAdapterDto(null,
                        "Watchlist",
                        "Values on the watchlist, by watchlist type",
                        WatchlistService.WATCHLIST,
                        new MongoDBDataAdapter.Descriptor().defaultConfiguration())));
        // Name, title and description match the adapter's, and the table is linked to the adapter
        // only through adapter.id().
        dbLookupTableService.save(new LookupTableDto(null,
                "Watchlist",
                "Values on the watchlist, by watchlist type",
                WatchlistService.WATCHLIST,
                null,
                adapter.id()));
        LOG.info("Created the watchlist lookup table");
    }
}

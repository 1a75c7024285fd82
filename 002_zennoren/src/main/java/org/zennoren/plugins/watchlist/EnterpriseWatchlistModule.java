/*
 * Registers the watchlist feature with the plugin host. It registers the REST resource and the
 * class that declares its audit event types. It also registers three pipeline functions, each
 * under its own NAME constant, and one migration class. configure only declares these bindings; it
 * does no work itself.
 */
package org.zennoren.plugins.watchlist;

import org.zennoren.plugins.migrations.V20210921135400_CreateWatchlistLookupTables;
import org.zennoren.plugins.pipelineprocessor.functions.ProcessorFunctionsModule;
import org.zennoren.plugins.pipelineprocessor.functions.watchlist.WatchlistAdd;
import org.zennoren.plugins.pipelineprocessor.functions.watchlist.WatchlistContains;
import org.zennoren.plugins.pipelineprocessor.functions.watchlist.WatchlistRemove;

public class EnterpriseWatchlistModule extends ProcessorFunctionsModule {
    @Override
    protected void configure() {
        addRestResource(WatchlistResource.class);
        addAuditEventTypes(WatchlistAuditEventTypes.class);
        // Each function is registered under its NAME constant, so a pipeline rule refers to it by
        // that string.
        addMessageProcessorFunction(WatchlistAdd.NAME, WatchlistAdd.class);
        addMessageProcessorFunction(WatchlistRemove.NAME, WatchlistRemove.class);
        addMessageProcessorFunction(WatchlistContains.NAME, WatchlistContains.class);

        addMigration(V20210921135400_CreateWatchlistLookupTables.class);
    }
}

package org.zennoren.plugins.searchfilters;

import com.google.inject.multibindings.Multibinder;

import org.zennoren.plugins.searchfilters.audit.SearchFiltersAuditEventTypes;
import org.zennoren.plugins.searchfilters.db.PreDeleteFilterHook;
import org.zennoren.plugins.searchfilters.db.ReferencedSearchFiltersReFetcher;
import org.zennoren.plugins.searchfilters.db.SearchFiltersUsageRetriever;
import org.zennoren.plugins.searchfilters.db.SearchFiltersUsageRetrieverImpl;
import org.zennoren.plugins.searchfilters.db.hooks.PreDeleteFilterHookImpl;
import org.zennoren.plugins.searchfilters.rest.SearchFiltersResource;
import org.zennoren.plugins.searchfilters.rest.SearchFiltersUsageResource;
import org.zennoren.plugins.views.search.searchfilters.db.SearchFiltersReFetcher;
import org.graylog2.plugin.PluginModule;

/**
 * Stored search filters: their REST resources and audit event types, where their usages are
 * found, what happens to the usages when a filter is deleted, and the re-fetching of referenced
 * filters into stored searches.
 */
public class SearchFiltersModule extends PluginModule {
    @Override
    protected void configure() {
        addRestResource(SearchFiltersResource.class);
        addRestResource(SearchFiltersUsageResource.class);
        addAuditEventTypes(SearchFiltersAuditEventTypes.class);

        bind(SearchFiltersUsageRetriever.class).to(SearchFiltersUsageRetrieverImpl.class);
        bind(SearchFiltersReFetcher.class).to(ReferencedSearchFiltersReFetcher.class);
        Multibinder.newSetBinder(binder(), PreDeleteFilterHook.class).addBinding().to(PreDeleteFilterHookImpl.class);
    }
}

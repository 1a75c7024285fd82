/*
 * Picks which PaginatedRuleService the injector hands out. With development mode on it is
 * PaginatedOnDiskRuleService, which pages over rules from the config-directory manager; otherwise
 * it is the MongoDB-backed service.
 */
package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import javax.inject.Provider;

import org.zennoren.plugins.pipelineprocessor.db.PaginatedRuleService;
import org.zennoren.plugins.pipelineprocessor.db.mongodb.PaginatedMongoDbRuleService;

public class PaginatedRuleServiceProvider implements Provider<PaginatedRuleService> {
    private final boolean developmentModeEnabled;
    private final Provider<PaginatedMongoDbRuleService> mongoDbPaginatedRuleServiceProvider;
    private final Provider<PaginatedOnDiskRuleService> onDiskPaginatedRuleServiceProvider;

    @Inject
    public PaginatedRuleServiceProvider(@Named("illuminate_development_mode_enabled") boolean developmentModeEnabled,
                                   Provider<PaginatedMongoDbRuleService> mongoDbPaginatedRuleServiceProvider,
                                   Provider<PaginatedOnDiskRuleService> onDiskPaginatedRuleServiceProvider) {
        this.developmentModeEnabled = developmentModeEnabled;
        this.mongoDbPaginatedRuleServiceProvider = mongoDbPaginatedRuleServiceProvider;
        this.onDiskPaginatedRuleServiceProvider = onDiskPaginatedRuleServiceProvider;
    }

    @Override
    public PaginatedRuleService get() {
        // Each get asks the chosen Provider anew, so whether callers share one instance depends on
        // how that implementation is scoped in the bindings.
        if (developmentModeEnabled) {
            return onDiskPaginatedRuleServiceProvider.get();
        }
        return mongoDbPaginatedRuleServiceProvider.get();
    }
}

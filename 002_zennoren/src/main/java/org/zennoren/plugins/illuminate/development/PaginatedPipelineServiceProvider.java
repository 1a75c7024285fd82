/*
 * Chooses the paginated pipeline service at injection time: development mode yields the on-disk
 * implementation, otherwise the MongoDB one. Both arrive as Providers, so only the chosen
 * implementation is requested and the other is never asked for.
 */
package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import javax.inject.Provider;

import org.zennoren.plugins.pipelineprocessor.db.PaginatedPipelineService;
import org.zennoren.plugins.pipelineprocessor.db.mongodb.PaginatedMongoDbPipelineService;

public class PaginatedPipelineServiceProvider implements Provider<PaginatedPipelineService> {
    /**
     * Read once at construction, so the choice made in get stays fixed for the life of this
     * provider.
     */
    private final boolean developmentModeEnabled;
    private final Provider<PaginatedMongoDbPipelineService> mongoDbPaginatedPipelineServiceProvider;
    private final Provider<PaginatedOnDiskPipelineService> onDiskPaginatedPipelineServiceProvider;

    @Inject
    public PaginatedPipelineServiceProvider(@Named("illuminate_development_mode_enabled") boolean developmentModeEnabled,
                                   Provider<PaginatedMongoDbPipelineService> mongoDbPaginatedPipelineServiceProvider,
                                   Provider<PaginatedOnDiskPipelineService> onDiskPaginatedPipelineServiceProvider) {
        this.developmentModeEnabled = developmentModeEnabled;
        this.mongoDbPaginatedPipelineServiceProvider = mongoDbPaginatedPipelineServiceProvider;
        this.onDiskPaginatedPipelineServiceProvider = onDiskPaginatedPipelineServiceProvider;
    }

    @Override
    public PaginatedPipelineService get() {
        if (developmentModeEnabled) {
            return onDiskPaginatedPipelineServiceProvider.get();
        }
        return mongoDbPaginatedPipelineServiceProvider.get();
    }
}

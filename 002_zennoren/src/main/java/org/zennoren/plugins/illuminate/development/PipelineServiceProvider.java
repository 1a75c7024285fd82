/*
 * Routes PipelineService injection by the development-mode flag. When the flag is true, callers
 * get OnDiskPipelineService, whose reads and writes go to the config directory manager; otherwise
 * they get MongoDbPipelineService. Neither implementation is requested until get decides, since
 * both arrive as Providers.
 */
package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import javax.inject.Provider;

import org.zennoren.plugins.pipelineprocessor.db.PipelineService;
import org.zennoren.plugins.pipelineprocessor.db.mongodb.MongoDbPipelineService;

public class PipelineServiceProvider implements Provider<PipelineService> {
    private final boolean developmentModeEnabled;
    private final Provider<MongoDbPipelineService> mongoDbPipelineServiceProvider;
    private final Provider<OnDiskPipelineService> onDiskPipelineServiceProvider;

    @Inject
    public PipelineServiceProvider(@Named("illuminate_development_mode_enabled") boolean developmentModeEnabled,
                                   Provider<MongoDbPipelineService> mongoDbPipelineServiceProvider,
                                   Provider<OnDiskPipelineService> onDiskPipelineServiceProvider) {
        this.developmentModeEnabled = developmentModeEnabled;
        this.mongoDbPipelineServiceProvider = mongoDbPipelineServiceProvider;
        this.onDiskPipelineServiceProvider = onDiskPipelineServiceProvider;
    }

    @Override
    public PipelineService get() {
        // The flag is a constructor value, so the choice is fixed for the life of this provider.
        if (developmentModeEnabled) {
            return onDiskPipelineServiceProvider.get();
        }
        return mongoDbPipelineServiceProvider.get();
    }
}

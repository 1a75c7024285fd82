/*
 * Supplies the RuleService binding. With development mode on, get returns OnDiskRuleService, which
 * reads rules from the config directory manager and filters them in memory; otherwise it returns
 * MongoDbRuleService. The flag comes from the named illuminate_development_mode_enabled value.
 */
package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import javax.inject.Provider;

import org.zennoren.plugins.pipelineprocessor.db.RuleService;
import org.zennoren.plugins.pipelineprocessor.db.mongodb.MongoDbRuleService;

public class RuleServiceProvider implements Provider<RuleService> {
    private final boolean developmentModeEnabled;
    private final Provider<MongoDbRuleService> mongoDbRuleServiceProvider;
    private final Provider<OnDiskRuleService> onDiskRuleServiceProvider;

    @Inject
    public RuleServiceProvider(@Named("illuminate_development_mode_enabled") boolean developmentModeEnabled,
                               Provider<MongoDbRuleService> mongoDbRuleServiceProvider,
                               Provider<OnDiskRuleService> onDiskRuleServiceProvider) {
        this.developmentModeEnabled = developmentModeEnabled;
        this.mongoDbRuleServiceProvider = mongoDbRuleServiceProvider;
        this.onDiskRuleServiceProvider = onDiskRuleServiceProvider;
    }

    @Override
    public RuleService get() {
        // The same named flag steers PipelineServiceProvider, so rules and pipelines come from the
        // same backend.
        if (developmentModeEnabled) {
            return onDiskRuleServiceProvider.get();
        }
        return mongoDbRuleServiceProvider.get();
    }
}

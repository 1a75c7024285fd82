package org.zennoren.plugins.securityapp.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Map;

import org.zennoren.plugins.securityapp.investigations.ai.config.AIClusterConfig;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;

/**
 * The AI cluster config was stored under its record component name "aiEnabled"; it is read as
 * "ai_enabled" now. A stored config with the old name is written again under the new one.
 */
public class V20260313000000_RenameAIClusterConfigField extends Migration {
    static final String OLD_FIELD = "aiEnabled";
    static final String NEW_FIELD = "ai_enabled";

    private final ClusterConfigService clusterConfigService;

    @Inject
    public V20260313000000_RenameAIClusterConfigField(ClusterConfigService clusterConfigService) {
        this.clusterConfigService = clusterConfigService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2026-03-13T00:00:00Z");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void upgrade() {
        final String key = AIClusterConfig.class.getCanonicalName();
        final Map<String, Object> stored = clusterConfigService.get(key, Map.class);
        if (stored == null || stored.containsKey(NEW_FIELD) || !stored.containsKey(OLD_FIELD)) {
            return;
        }
        clusterConfigService.write(key, new AIClusterConfig(Boolean.TRUE.equals(stored.get(OLD_FIELD))));
    }
}

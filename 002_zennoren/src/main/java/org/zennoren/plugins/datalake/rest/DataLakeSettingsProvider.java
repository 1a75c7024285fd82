package org.zennoren.plugins.datalake.rest;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeConfig;
import org.graylog2.web.PluginUISettingsProvider;

/**
 * Tells the web interface whether the Data Lake is set up: whether it is enabled and which backend
 * is active.
 */
public class DataLakeSettingsProvider implements PluginUISettingsProvider<Map<String, Object>> {
    private final DataLakeBackendService backendService;

    @Inject
    public DataLakeSettingsProvider(DataLakeBackendService backendService) {
        this.backendService = backendService;
    }

    @Override
    public Map<String, Object> pluginSettings() {
        final DataLakeConfig config = backendService.getConfig();
        // A HashMap, because the active backend may be null.
        final Map<String, Object> settings = new HashMap<>();
        settings.put("enabled", backendService.isEnabled(config));
        settings.put("active_backend", config.activeBackend());
        return settings;
    }
}

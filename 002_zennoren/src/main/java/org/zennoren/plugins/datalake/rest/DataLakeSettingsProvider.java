package org.zennoren.plugins.datalake.rest;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;

import org.graylog2.web.PluginUISettingsProvider;

/**
 * Hands the data_lake_enabled startup flag to the web interface as plugin settings; the value
 * is fixed when this provider is constructed.
 */
public class DataLakeSettingsProvider implements PluginUISettingsProvider<Map<String, Boolean>> {

    private final boolean dataLakeEnabled;

    @Inject
    public DataLakeSettingsProvider(@Named("data_lake_enabled") boolean dataLakeEnabled) {
        this.dataLakeEnabled = dataLakeEnabled;
    }

    @Override
    public Map<String, Boolean> pluginSettings() {
        return Map.of("enabled", dataLakeEnabled);
    }
}

package org.zennoren.plugins.datawarehouse.rest;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.graylog2.web.PluginUISettingsProvider;

/**
 * Hands the data_warehouse_enabled startup flag to the web interface as plugin settings; the value
 * is fixed when this provider is constructed.
 */
public class DataWarehouseSettingsProvider implements PluginUISettingsProvider<DataWarehouseSettings> {

    private final boolean dataWarehouseEnabled;

    @Inject
    public DataWarehouseSettingsProvider(@Named("data_warehouse_enabled") boolean dataWarehouseEnabled) {
        this.dataWarehouseEnabled = dataWarehouseEnabled;
    }

    @Override
    public DataWarehouseSettings pluginSettings() {
        return new DataWarehouseSettings(dataWarehouseEnabled);
    }
}

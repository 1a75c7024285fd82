package org.zennoren.plugins.illuminate.processing;

import jakarta.inject.Singleton;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether the processing configuration of the installed Illuminate bundle is loaded on this node.
 * One instance is shared by the configuration manager that sets it and the processing that reads it.
 */
@Singleton
public class ConfigurationStatus {
    private final AtomicBoolean configAvailable = new AtomicBoolean(false);

    public void setConfigIsAvailable() {
        configAvailable.set(true);
    }

    public void setConfigNotAvailable() {
        configAvailable.set(false);
    }

    public boolean isConfigAvailable() {
        return configAvailable.get();
    }
}

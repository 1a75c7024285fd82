/*
 * Resolves the backend to use. The archive configuration's backend id is looked up through the
 * backend service to get a stored config, and that config's settings type then selects an injected
 * factory that builds the instance.
 */
package org.zennoren.plugins.archive.backends;

import com.google.common.base.Strings;

import jakarta.inject.Inject;

import java.util.Map;

import org.zennoren.plugins.archive.config.ArchiveConfig;

public class ArchiveBackendFactory {
    private final Map<String, ArchiveBackend.Factory<?>> factoryMap;

    @Inject
    public ArchiveBackendFactory(Map<String, ArchiveBackend.Factory<?>> config) {
        this.factoryMap = config;
    }

    /**
     * A null or empty backend id fails with IllegalStateException, while an id with no stored
     * config fails with IllegalArgumentException.
     */
    public ArchiveBackend create(ArchiveBackendService backendService, ArchiveConfig config) {
        if (Strings.isNullOrEmpty(config.backendId())) {
            throw new IllegalStateException("No backend configured yet!");
        }
        final ArchiveBackendConfig backendConfig = backendService.get(config.backendId()).orElseThrow(() -> new IllegalArgumentException("Backend config <" + config.backendId() + "> does not exist"));
        return create(backendConfig);
    }

    public ArchiveBackend create(ArchiveBackendConfig config) {
        // The settings type is the map key; for example, a type missing from the injected map
        // fails with IllegalArgumentException instead of returning null.
        final String type = config.settings().type();
        final ArchiveBackend.Factory<?> factory = factoryMap.get(type);
        if (factory == null) {
            throw new IllegalArgumentException("Unknown archive backend type <" + type + ">");
        }
        return factory.create(config);
    }
}

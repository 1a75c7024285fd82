/*
 * Plugin entry point for OpenSearch 3 support: it reports the shared enterprise metadata and
 * returns one EnterpriseOS3Module per version in SUPPORTED_OS_VERSIONS.
 */
package org.zennoren.plugins.enterprise.os3;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.PluginModule;
import org.graylog2.storage.SearchVersion;
import org.zennoren.plugins.enterprise.EnterpriseMetaData;

/**
 * The enterprise adapters for OpenSearch 3: one EnterpriseOS3Module per supported version.
 */
public class EnterpriseOS3Plugin implements Plugin {
    /**
     * Holds only 3.0.0, so modules() yields a single module keyed by that version.
     */
    public static final Set<SearchVersion> SUPPORTED_OS_VERSIONS = Set.of(SearchVersion.opensearch(3, 0, 0));

    @Override
    public PluginMetaData metadata() {
        return new EnterpriseMetaData();
    }

    @Override
    public Collection<PluginModule> modules() {
        return SUPPORTED_OS_VERSIONS.stream().map(EnterpriseOS3Module::new).collect(Collectors.toSet());
    }
}

/*
 * Registers a Graylog plugin that supplies its metadata and one module for each supported search
 * backend version, Elasticsearch 7 and OpenSearch 1.
 */
package org.zennoren.plugins.enterprise.es7;

import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.PluginModule;
import org.graylog2.storage.SearchVersion;

public class EnterpriseES7Plugin implements Plugin {
    /**
     * Adding a version to this immutable set adds a matching module in modules().
     */
    public static final Set<SearchVersion> SUPPORTED_ES_VERSIONS = ImmutableSet.of(
            SearchVersion.elasticsearch(7, 0, 0),
            SearchVersion.create(SearchVersion.Distribution.OPENSEARCH, Version.forIntegers(1, 0, 0))
    );

    @Override
    public PluginMetaData metadata() {
        return new EnterpriseES7Metadata();
    }

    @Override
    public Collection<PluginModule> modules() {
        // Passes each version to the module constructor, so the modules are built per version.
        return SUPPORTED_ES_VERSIONS.stream().map(EnterpriseES7Module::new).collect(Collectors.toSet());
    }
}

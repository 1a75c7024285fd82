package org.zennoren.plugins.securityapp.anomaly.contentpack;

import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.graylog2.contentpacks.model.constraints.Constraint;
import org.graylog2.contentpacks.model.constraints.PluginVersionConstraint;
import org.graylog2.plugin.PluginMetaData;

@Singleton
public class VersionConstraintService {

    private final Set<PluginMetaData> pluginMetaData;

    @Inject
    public VersionConstraintService(Set<PluginMetaData> pluginMetaData) {
        this.pluginMetaData = pluginMetaData;
    }

    /**
     * Returns a version constraint for each plugin whose metadata class sits in a package that is
     * a string prefix of clazz's package. For example, "org.zennoren.plugins" matches
     * "org.zennoren.plugins.securityapp.anomaly". If no plugin matches, the result is an empty set.
     */
    public Set<Constraint> findVersionConstraints(Class<?> clazz) {
        String packageName = clazz.getPackage().getName();

        return pluginMetaData.stream()
                .filter(metaData -> packageName.startsWith(metaData.getClass().getPackage().getName()))
                .map(PluginVersionConstraint::of)
                .collect(Collectors.toSet());
    }
}

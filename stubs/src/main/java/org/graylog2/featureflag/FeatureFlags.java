// Stand-in for the host server's feature flags: the server that loads the plug-ins is not part of this project.
package org.graylog2.featureflag;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** The feature flags that are switched on; every other flag is off. */
public class FeatureFlags {
    private final Set<String> flagsOn;

    public FeatureFlags(Set<String> flagsOn) {
        this.flagsOn = Set.copyOf(flagsOn);
    }

    /** Flags from settings of the form "name" -> "on"/"true". */
    public static FeatureFlags fromSettings(Map<String, String> settings) {
        return new FeatureFlags(settings.entrySet().stream()
                .filter(e -> "on".equalsIgnoreCase(e.getValue()) || "true".equalsIgnoreCase(e.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet()));
    }

    public boolean isOn(String feature) {
        return flagsOn.contains(feature);
    }
}

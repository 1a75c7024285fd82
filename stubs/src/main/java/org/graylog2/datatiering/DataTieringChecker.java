// Stand-in for the host server's data tiering: the server that loads the plug-ins is not part of this project.
package org.graylog2.datatiering;

import org.graylog2.Configuration;
import org.graylog2.featureflag.FeatureFlags;

/** Whether data tiering is offered: always on a server of one's own, on the cloud only with its feature flag. */
public class DataTieringChecker {
    public static final String CLOUD_DATA_TIERING_FEATURE = "data_tiering_cloud";

    private final FeatureFlags featureFlags;
    private final Configuration configuration;

    public DataTieringChecker(FeatureFlags featureFlags, Configuration configuration) {
        this.featureFlags = featureFlags;
        this.configuration = configuration;
    }

    public boolean isEnabled() {
        return !configuration.isCloud() || featureFlags.isOn(CLOUD_DATA_TIERING_FEATURE);
    }
}

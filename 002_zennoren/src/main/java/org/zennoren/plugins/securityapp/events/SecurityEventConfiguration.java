/*
 * Declares one plugin setting, security_event_max_asset_event_results, an integer that
 * getMaxAssetEventResults returns.
 */
package org.zennoren.plugins.securityapp.events;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;

import org.graylog2.configuration.PathConfiguration;
import org.graylog2.plugin.PluginConfigBean;

public class SecurityEventConfiguration extends PathConfiguration implements PluginConfigBean {

    public static final String PREFIX = "security_event_";
    public static final String MAX_ASSET_EVENT_RESULTS = PREFIX + "max_asset_event_results";

    @Documentation("tbd")
    @Parameter(value = MAX_ASSET_EVENT_RESULTS, validators = PositiveIntegerValidator.class)
    private int maxAssetEventResults = 500;

    public int getMaxAssetEventResults() {
        return this.maxAssetEventResults;
    }
}

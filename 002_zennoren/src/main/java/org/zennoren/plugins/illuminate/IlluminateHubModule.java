/*
 * Registers the hub feature with the plugin framework: a REST resource, a Jersey exception mapper,
 * a binding of the hub client interface to its implementation, and a periodical for new-version
 * checks.
 */
package org.zennoren.plugins.illuminate;

import org.zennoren.plugins.illuminate.illuminatehub.IlluminateHubClient;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateHubClientImpl;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateHubFreeLicenseExceptionMapper;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateHubNewVersionCheckPeriodical;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateHubResource;
import org.graylog2.plugin.PluginModule;

public class IlluminateHubModule extends PluginModule {

    @Override
    protected void configure() {
        addRestResource(IlluminateHubResource.class);
        // Jersey uses the mapper to turn the matching exception, thrown during request handling,
        // into a response.
        addJerseyExceptionMapper(IlluminateHubFreeLicenseExceptionMapper.class);

        // Bind IlluminateHubClient
        bind(IlluminateHubClient.class).to(IlluminateHubClientImpl.class);

        // Register the new version checker
        addPeriodical(IlluminateHubNewVersionCheckPeriodical.class);

    }
}

/*
 * Serves the complete anomaly configuration reshaped into the Cynomaly payload format, keyed by
 * each configuration's id. It reads the full configuration list from the shared
 * AnomalyConfigurationService and asks that same service to convert each entry, so the output
 * depends entirely on the service. Access needs authentication and a valid security license.
 */
package org.zennoren.plugins.securityapp.anomaly.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.anomaly.config.AnomalyConfiguration;
import org.zennoren.plugins.securityapp.anomaly.config.AnomalyConfigurationService;
import org.zennoren.plugins.securityapp.anomaly.config.cynomaly.CynomalyConfiguration;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Api(value = "SecurityApp/Anomaly/CynomalyConfig", description = "Cynomaly Payload Configuration")
@Path("/anomaly/configuration/cynomaly")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CynomalyConfigurationResource extends RestResource implements PluginRestResource {

    private final AnomalyConfigurationService configService;

    @Inject
    public CynomalyConfigurationResource(AnomalyConfigurationService configService) {
        this.configService = configService;
    }

    @GET
    @ApiOperation("Retrieve the current configuration settings for Anomaly Detection in Cynomaly JSON format")
    @RequiresLicense(
            message = "Could not retrieve Anomaly Detection configuration. A valid Security license was not found.",
            subject = "/license/security"
    )
    public Map<String, CynomalyConfiguration> getCurrentConfiguration() {
        // Each AnomalyConfiguration becomes one map entry from id to converted payload; e.g.
        // entries with ids 'a' and 'b' give {a: convert(a), b: convert(b)}. Collectors.toMap
        // throws IllegalStateException if two entries share an id and NullPointerException if a
        // conversion returns null, and the map promises no key order.
        return configService.getFullConfiguration().stream().collect(Collectors.toMap(
                AnomalyConfiguration::id,
                configService::convertToCynomalyConfig
        ));
    }
}

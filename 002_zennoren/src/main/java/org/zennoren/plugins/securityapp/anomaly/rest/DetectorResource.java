/*
 * Serves one read-only JSON endpoint, GET detectors/config, which returns the anomaly detector
 * configurations supplied by the injected configuration service. A caller must be authenticated,
 * hold the anomaly_configuration:read permission and pass the security license check before the
 * method runs. A database failure while reading is reported as an HTTP 500.
 */
package org.zennoren.plugins.securityapp.anomaly.rest;

import com.mongodb.MongoException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;

@PublicCloudAPI
@Tag(name = "SecurityApp/AnomalyDetector", description = "Read-only resource for legacy OpenSearch Anomaly Detectors (retired in 7.1)")
@Path("detectors")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@RequiresLicense(message = "Could not retrieve Anomaly Detection configuration. A valid Security license was not found.", subject = "/license/security")
public class DetectorResource extends RestResource implements PluginRestResource {

    private final DetectorConfigService configService;

    @Inject
    public DetectorResource(DetectorConfigService configService) {
        this.configService = configService;
    }

    @GET()
    @Path("/config")
    @Operation(summary = "Get all Anomaly Detector Configurations.")
    @RequiresPermissions("anomaly_configuration:read")
    public List<DetectorConfig> getAnomalyDetectorConfig() {

        try {
            return configService.getConfigurations();
        } catch (MongoException e) {
            // The MongoException is not attached as the cause, so the client gets only this
            // generic message with status 500. Exceptions of any other type leave the method
            // unchanged.
            throw new ServerErrorException("Error reading detector configuration database", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

}

/*
 * Exposes anomaly detection settings over a JSON REST endpoint as a thin layer over
 * AnomalyConfigurationService. A GET returns the service's list of configuration DTOs unchanged. A
 * PUT forwards one update request to the service and turns its failures into HTTP errors. Every
 * call must be authenticated, and each handler also checks for a license on the security subject.
 * Only the update is recorded as an audit event.
 */
package org.zennoren.plugins.securityapp.anomaly.rest;

import com.mongodb.MongoException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.anomaly.config.AnomalyConfigurationResponse;
import org.zennoren.plugins.securityapp.anomaly.config.AnomalyConfigurationService;
import org.zennoren.plugins.securityapp.anomaly.config.AnomalyUpdateRequest;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "SecurityApp/Anomaly/Config", description = "Anomaly Detection Configuration")
@Path("/anomaly/configuration")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AnomalyConfigurationResource extends RestResource implements PluginRestResource {
    private static final Logger LOG = LoggerFactory.getLogger(AnomalyConfigurationResource.class);

    /**
     * Shared by both handlers; the resource keeps no state of its own, so every read and write
     * goes through this service.
     */
    private final AnomalyConfigurationService configService;

    @Inject
    public AnomalyConfigurationResource(AnomalyConfigurationService configService) {
        this.configService = configService;
    }

    @GET
    @ApiOperation("Retrieve the current configuration settings for Anomaly Detection")
    @RequiresLicense(
            message = "Could not retrieve Anomaly Detection configuration. A valid Security license was not found.",
            subject = "/license/security"
    )
    public List<AnomalyConfigurationResponse> getConfiguration() {
        return configService.getConfigurationDto();
    }

    @PUT
    @ApiOperation("Update a single configuration setting for Anomaly Detection")
    @ApiResponses(value = {
            @ApiResponse(code = 500, message = "Unable to update configuration")
    })
    @RequiresLicense(
            message = "Could not update Anomaly Detection configuration. A valid Security license was not found.",
            subject = "/license/security"
    )
    @AuditEvent(type = "graylog_security:anomaly_config:update")
    public Response updateOneConfiguration(@ApiParam(name = "update") AnomalyUpdateRequest request) {
        try {
            // Success yields an empty 200 response and does not echo the new setting back, so a
            // client that wants the updated value has to read it again with GET.
            configService.updateConfiguration(request);
            return Response.ok().build();
        } catch (final IllegalArgumentException e) {
            // An IllegalArgumentException from the service is reported as a 404 naming the
            // request's id, e.g. id 'x1' gives "Anomaly with ID 'x1' not found."; Locale.ENGLISH
            // keeps the formatting independent of the server's default locale.
            final String msg = String.format(Locale.ENGLISH, "Anomaly with ID '%s' not found.", request.id());
            throw new NotFoundException(msg);
        } catch (final MongoException e) {
            // Database failures are logged with only the exception's toString and then rethrown as
            // a 500 that keeps the cause; other runtime exceptions are not caught here and
            // propagate unchanged.
            LOG.error("Error updating Anomaly configurations {}", e.toString());
            throw new InternalServerErrorException("Unable to update configuration", e);
        }
    }
}

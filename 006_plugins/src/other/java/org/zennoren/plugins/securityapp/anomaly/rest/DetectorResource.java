/*
 * REST endpoints under ad/detectors that read OpenSearch detector profiles and the stored detector
 * configurations, and turn a detector on or off. Enabling first settles which OpenSearch detector
 * id to use: it creates the detector, recovers a lost id by name, or takes the stored id. It then
 * starts the detector and saves the state OpenSearch reports for it. Disabling stops the
 * OpenSearch detector, deletes it, and marks the stored configuration NOT CREATED. OpenSearch
 * failures are returned as HTTP 500 responses, carrying the root-cause reason when the client
 * exception holds an ApiError.
 */
package org.zennoren.plugins.securityapp.anomaly.rest;

import com.mongodb.MongoException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.anomaly.AnomalyDetectorStatus;
import org.zennoren.plugins.securityapp.anomaly.OpenSearchClient;
import org.zennoren.plugins.securityapp.anomaly.OpenSearchClientException;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;
import org.zennoren.plugins.securityapp.anomaly.model.AnomalyDetector;
import org.zennoren.plugins.securityapp.anomaly.model.ApiError;
import org.zennoren.plugins.securityapp.anomaly.model.DeleteDetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorProfile;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorStatusResponse;
import org.zennoren.plugins.securityapp.anomaly.model.SearchHit;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication, the license check and the read permission are declared on the class, so they
 * apply to every endpoint. The update endpoint also requires the edit permission.
 */
@Api(value = "SecurityApp/AnomalyDetector", description = "Resource for OpenSearch Anomaly Detectors")
@Path("ad/detectors")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@RequiresLicense(message = "Could not retrieve Anomaly Detection configuration. A valid Security license was not found.", subject = "/license/security")
@RequiresPermissions("anomaly_configuration:read")
public class DetectorResource extends RestResource implements PluginRestResource {
    private static final Logger LOG = LoggerFactory.getLogger(DetectorResource.class);

    private final OpenSearchClient openSearchClient;
    private final DetectorConfigService configService;

    @Inject
    public DetectorResource(DetectorConfigService detectorConfigService, OpenSearchClient openSearchClient) {
        this.openSearchClient = openSearchClient;
        this.configService = detectorConfigService;
    }

    @GET
    @Path("/{detectorId}/profile")
    @ApiOperation("Get the Anomaly Detector Profile for the given detector ID.")
    public DetectorProfile getDetectorProfile(@ApiParam("detectorId")
                                              @PathParam("detectorId") String detectorId) {
        try {
            DetectorProfile profile = openSearchClient.getDetectorProfile(detectorId, true);
            return profile;
        } catch (OpenSearchClientException e) {
            // The root-cause reason from OpenSearch is preferred for the response text. A message
            // naming the requested id is used only when no ApiError was parsed.
            Optional<ApiError> opt = e.getApiError();
            String msg;
            if (opt.isPresent()) {
                msg = opt.get().getRootCauseReason();
            } else {
                msg = String.format(Locale.ENGLISH,
                        "Unexpected error occurred while getting detector profile for '%s'", detectorId);
            }
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException(msg, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("/config")
    @ApiOperation("Get all Anomaly Detector Configurations.  Use to get the configuration for the current state of detectors.")
    public List<DetectorConfig> getAnomalyDetectorConfig() {
        try {
            List<DetectorConfig> list = configService.getConfigurations();
            return list;
        } catch (MongoException e) {
            // The Mongo exception is neither logged nor attached, so the response carries only
            // this fixed text.
            throw new ServerErrorException("Error reading detector configuration database",
                    Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @PUT
    @Path("/update")
    @ApiOperation("Update Detector Status")
    @AuditEvent(type = "graylog_security:anomaly_config:update")
    @RequiresPermissions("anomaly_configuration:edit")
    public DetectorConfigResponse updateDetectorStatus(@ApiParam("update") DetectorConfigUpdateRequest request) {
        // The lookup uses the stored configuration id, not the OpenSearch detector id.
        Optional<DetectorConfig> optConf = configService.getConfigurationById(request.id());
        if (!optConf.isPresent()) {
            String error = String.format(Locale.ENGLISH, "Anomaly Detector '%s' not found.", request.id());
            throw new NotFoundException(error);
        }
        // The requested enabled flag is applied to a built copy. The stored record changes only
        // through the service calls made by startDetector or stopDetector.
        DetectorConfig config = optConf.get().toBuilder().enabled(request.enabled()).build();
        DetectorConfigResponse response;
        if (request.enabled()) {
            response = startDetector(config);
        } else {
            response = stopDetector(config);
        }
        return response;
    }

    private DetectorConfigResponse startDetector(DetectorConfig config) {
        try {
            String detectorId;

            // The three branches are: marked created but with a blank OpenSearch id, which goes to
            // recovery; never created, which creates the detector now; and created with an id,
            // which reuses that id.
            if (config.wasCreated() && StringUtils.isBlank(config.openSearchId())) {
                // try to lookup if detector has already been created but wasn't updated
                detectorId = tryToFixDetectorConfigBadState(config);
            } else if (!config.wasCreated()) {
                // detector was not created, so create it in OpenSearch
                DetectorConfig created = createDetector(config);
                detectorId = created.openSearchId();
            } else {
                detectorId = config.openSearchId();
            }

            // start the detector
            DetectorStatusResponse statusResponse = openSearchClient.startDetector(detectorId);
            // An error in the start response is rethrown as IllegalStateException so that the
            // handler below returns its reason as a 500.
            if (statusResponse.error() != null) {
                ApiError.Error error = statusResponse.error();
                throw new IllegalStateException(error.reason());
            }
            // read the current detector state, falling back to INIT if the profile is unavailable
            String currentState = tryToGetCurrentState(detectorId);
            // This runs only after a start without an error in the response, so the stored status
            // reflects a detector that OpenSearch accepted.
            DetectorConfig updatedWithInitStatus = configService.updateCurrentStatus(config, currentState, "");

            // return detector record
            DetectorConfigResponse response = mapConfigToResponse(updatedWithInitStatus);
            return response;
        } catch (OpenSearchClientException e) {
            LOG.error(e.getMessage());
            Optional<ApiError> opt = e.getApiError();
            if (opt.isPresent()) {
                ApiError error = opt.get();
                throw new ServerErrorException(error.getRootCauseReason(), Response.Status.INTERNAL_SERVER_ERROR);
            }
            throw new ServerErrorException(e.getMessage(), Response.Status.INTERNAL_SERVER_ERROR);
        } catch (IllegalStateException e) {
            LOG.error(e.getMessage());
            throw new ServerErrorException(e.getMessage(), Response.Status.INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException("Unknown error starting detector", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The profile is read as a best effort. If it fails, the start is still reported as
     * successful, with state INIT.
     */
    private String tryToGetCurrentState(String detectorId) {
        try {
            DetectorProfile profile = openSearchClient.getDetectorProfile(detectorId, false);
            return profile.state();
        } catch (OpenSearchClientException ignore) {
            return AnomalyDetectorStatus.INIT.name();
        }
    }

    private String tryToFixDetectorConfigBadState(DetectorConfig config) {
        // A detector already created under the same name is reused and its id is written back to
        // the configuration. Only when no match exists is a new detector created.
        Optional<SearchHit> optHit = openSearchClient.findDetectorByName(config.name());
        String detectorId;
        if (optHit.isPresent()) {
            detectorId = optHit.get().id();
            configService.updateOpenSearchId(config, detectorId);
        } else {
            DetectorConfig created = createDetector(config);
            detectorId = created.openSearchId();
        }
        return detectorId;
    }

    /**
     * The detector is stopped before it is deleted. The stored status changes only when both steps
     * succeed. IllegalStateException thrown by the checks below is not caught by this method's
     * handler.
     */
    private DetectorConfigResponse stopDetector(DetectorConfig config) {
        try {
            // stop the detector
            DetectorStatusResponse statusResponse = openSearchClient.stopDetector(config.openSearchId());
            if (statusResponse.error() != null) {
                ApiError.Error error = statusResponse.error();
                LOG.error("Unable to stop detector. {}", error.reason());
                throw new IllegalStateException(error.reason());
            }
            // delete the detector from OpenSearch backend
            DeleteDetectorResponse deleteResponse = openSearchClient.deleteDetectorById(config.openSearchId());
            // Any result other than the exact string "deleted" counts as failure and leaves the
            // stored configuration unchanged.
            if (!deleteResponse.result().equals("deleted")) {
                LOG.error("Unable to stop detector");
                throw new IllegalStateException("Unable to stop detector");
            }

            // set status for the detector as "NOT CREATED"
            DetectorConfig updatedConfig = configService.updateCurrentStatus(config, "NOT CREATED", "");
            DetectorConfigResponse response = mapConfigToResponse(updatedConfig);
            return response;
        } catch (OpenSearchClientException e) {
            Optional<ApiError> error = e.getApiError();
            String errorMsg;
            if (error.isPresent()) {
                errorMsg = error.get().getRootCauseReason();
            } else {
                errorMsg = e.getMessage();
            }
            LOG.error(errorMsg, e);
            throw new ServerErrorException(errorMsg, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The detector definition is loaded by configuration name and sent to OpenSearch, and the id
     * that OpenSearch returns is recorded through the config service. A null result from that
     * update means the status could not be saved, so an exception is thrown instead of returning
     * an incomplete configuration.
     */
    private DetectorConfig createDetector(DetectorConfig detectorConfig) {
        AnomalyDetector request = configService.loadAnomalyDetector(detectorConfig.name());
        DetectorResponse response = openSearchClient.createAnomalyDetector(request);
        DetectorConfig updated = configService.updateCreatedStatus(detectorConfig, response.id());
        if (updated == null) {
            String error = String.format(Locale.ENGLISH, "Unable to update configuration status for '%s'",
                    detectorConfig.name());
            throw new IllegalStateException(error);
        }
        return updated;
    }

    /**
     * The response name comes from fullName rather than name, and the status is whatever
     * currentStatus holds after the update above.
     */
    private static DetectorConfigResponse mapConfigToResponse(DetectorConfig config) {
        return DetectorConfigResponse.Builder.builder()
                .id(config.id())
                .name(config.fullName())
                .description(config.description())
                .status(config.currentStatus())
                .enabled(config.enabled())
                .build();
    }
}

/*
 * Serves one forwarder input looked up by its own id alone, without a profile id. The caller needs
 * the forwarderinputs:read right on that id. The input is then fetched, its passwords are masked
 * using the caller's isPermitted check, and it is returned.
 */
package org.zennoren.plugins.forwarder.rest.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputService;
import org.zennoren.plugins.forwarder.rest.service.impl.ForwarderInputMasking;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;

@PublicCloudAPI
@Tag(name = "Cloud/Forwarder/ForwarderInput", description = "Retrieve Forwarder Inputs")
@Path("/forwarder/input")
@RequiresAuthentication
@Produces("application/json")
@Consumes("application/json")
public class ForwarderInputResource extends RestResource implements PluginRestResource {

    private final ForwarderInputService forwarderInputService;
    private final ForwarderInputMasking forwarderInputMasking;

    @Inject
    public ForwarderInputResource(final ForwarderInputService forwarderInputService,
                                  final ForwarderInputMasking forwarderInputMasking) {
        this.forwarderInputService = forwarderInputService;
        this.forwarderInputMasking = forwarderInputMasking;
    }

    @GET
    @Path("/{inputId}")
    @Operation(summary = "Get Forwarder Input by Id")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Returns the input", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = Constants.FORWARDER_INPUT_NOT_FOUND)
    })
    public ForwarderInputDto getById(@Parameter(name = "inputId", required = true)
                                      @PathParam("inputId") final String inputId) {
        // The right is checked before the lookup, so the caller's rights on the id are tested
        // before any search is made.
        checkPermission("forwarderinputs:read", inputId);
        // The service returns an Optional. A found input is masked, and an empty result becomes a
        // NotFoundException, giving a 404, whose message names the requested id.
        return this.forwarderInputService.get(inputId)
                .map(inputDto -> forwarderInputMasking.maskPasswords(inputDto, this::isPermitted))
                .orElseThrow(() -> new NotFoundException("Unable to find forwarder input with id <" + inputId + ">."));
    }
}
